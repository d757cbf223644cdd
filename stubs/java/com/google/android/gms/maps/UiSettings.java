// Stand-in for Google Play services (a device service, not rebuilt): map UI switches; kept so tests can read them (all on by default).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButton = true, compass = true, gestures = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }

    /** Set by setAllGesturesEnabled. */
    public boolean isScrollGesturesEnabled() {
        return gestures;
    }
}
