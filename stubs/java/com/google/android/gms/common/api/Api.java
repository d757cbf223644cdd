// Stand-in for Google Play services (a device service, not rebuilt): names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
