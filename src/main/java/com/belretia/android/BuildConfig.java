package com.belretia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belretia.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "autoway";
  public static final int VERSION_CODE = 335;
  public static final String VERSION_NAME = "3.3.5";
}
