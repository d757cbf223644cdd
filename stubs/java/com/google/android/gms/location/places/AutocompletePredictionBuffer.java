// Stand-in for Google Play services (a device service, not rebuilt): the result of an autocomplete query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;
import java.util.List;

public final class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> {
    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(new Status(0), items);
    }
}
