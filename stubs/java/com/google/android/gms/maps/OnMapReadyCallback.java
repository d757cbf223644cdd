// Stand-in for Google Play services (a device service, not rebuilt): receives the map of a SupportMapFragment.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
