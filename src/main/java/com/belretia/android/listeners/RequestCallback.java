/*
 * A callback pair that reports whether a request succeeded or failed, carrying no data.
 */
package com.belretia.android.listeners;

public interface RequestCallback {
    public void success();
    public void error();
}
