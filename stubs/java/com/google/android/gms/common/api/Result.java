// Stand-in for Google Play services (a device service, not rebuilt): a result carrying a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
