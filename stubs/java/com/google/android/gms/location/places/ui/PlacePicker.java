// Stand-in for Google Play services (a device service, not rebuilt): the place picker screen. No picker activity exists:
// build() makes an Intent for ACTION_PICK_PLACE, and a result Intent carries the place's fields
// as extras (make one with resultFor).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static final class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    public static Intent resultFor(Place place) {
        return new Intent().putExtra("id", place.getId()).putExtra("name", place.getName())
                .putExtra("address", place.getAddress()).putExtra("lat", place.getLatLng().latitude)
                .putExtra("lng", place.getLatLng().longitude);
    }

    public static Place getPlace(Intent data, Context context) {
        return new Place(data.getStringExtra("id"), data.getCharSequenceExtra("name"), data.getCharSequenceExtra("address"),
                new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
    }
}
