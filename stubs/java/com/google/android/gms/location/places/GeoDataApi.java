// Stand-in for Google Play services (a device service, not rebuilt): the Places geo-data API. It answers from the places
// a run has put into `places` instead of from Google's servers.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GeoDataApi {
    /** The known places; add to it (and clear it) to set what the API finds. */
    public final List<Place> places = new CopyOnWriteArrayList<>();

    GeoDataApi() {
    }

    /** Places whose description holds every word of the query (ignoring case), inside bounds if given. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        String[] words = query.toLowerCase().trim().split("\\s+");
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Place p : places) {
            AutocompletePrediction prediction = new AutocompletePrediction(p);
            String description = prediction.getDescription().toLowerCase();
            boolean match = bounds == null || bounds.contains(p.getLatLng());
            for (String w : words) match &= description.contains(w);
            if (match) found.add(prediction);
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(found));
    }

    /** Fails (status code 13) when no such place is known. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String id) {
        List<Place> found = new ArrayList<>();
        for (Place p : places) if (p.getId().equals(id)) found.add(p);
        return new PendingResult<>(new PlaceBuffer(new Status(found.isEmpty() ? 13 : 0), found));
    }
}
