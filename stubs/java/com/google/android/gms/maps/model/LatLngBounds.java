// Stand-in for Google Play services (a device service, not rebuilt): a latitude/longitude rectangle, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng p) {
        double w = southwest.longitude, e = northeast.longitude;
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && (w <= e ? p.longitude >= w && p.longitude <= e : p.longitude >= w || p.longitude <= e);
    }
}
