// Stand-in for Google Play services (a device service, not rebuilt): copies a buffer's items out and releases it.
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> list = new ArrayList<>(buffer.items);
        buffer.release();
        return list;
    }
}
