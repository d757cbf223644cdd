// Stand-in for Google Play services (a device service, not rebuilt): a buffer of results; release() empties it.
package com.google.android.gms.common.data;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.List;

public class DataBuffer<T> implements Result {
    private final Status status;
    final List<T> items;

    protected DataBuffer(Status status, List<T> items) {
        this.status = status;
        this.items = items;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public T get(int i) {
        return items.get(i);
    }

    public void release() {
        items.clear();
    }
}
