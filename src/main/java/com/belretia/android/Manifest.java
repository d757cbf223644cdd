/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.belretia.android;

public final class Manifest {

    public Manifest() {}

    public static final class permission {

        public static final String C2D_MESSAGE="com.belretia.rou.android.permission.C2D_MESSAGE";
    }
}
