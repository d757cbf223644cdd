// Stand-in for Google Play services (a device service, not rebuilt): the result of a place lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;
import java.util.List;

public final class PlaceBuffer extends DataBuffer<Place> {
    PlaceBuffer(Status status, List<Place> items) {
        super(status, items);
    }
}
