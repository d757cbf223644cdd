// Stand-in for Google Play services (a device service, not rebuilt): one autocomplete match, described as "name, address".
package com.google.android.gms.location.places;

public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getDescription() {
        return place.getName() + ", " + place.getAddress();
    }

    public String getPlaceId() {
        return place.getId();
    }
}
