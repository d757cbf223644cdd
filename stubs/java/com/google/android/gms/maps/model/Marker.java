// Stand-in for Google Play services (a device service, not rebuilt): a marker on a GoogleMap; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private float alpha;
    /** The image given when the marker was added. */
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        alpha = options.alpha;
        icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void remove() {
        map.remove(this);
    }
}
