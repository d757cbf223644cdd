// Stand-in for Google Play services (a device service, not rebuilt): a result that is already computed; callbacks get it on the main Looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.TimeUnit;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
