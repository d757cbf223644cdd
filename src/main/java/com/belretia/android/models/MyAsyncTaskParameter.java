package com.belretia.android.models;

import android.content.Context;

import com.belretia.android.listeners.RequestCallback;

/**
 * What GetLocationAsyncTask needs: the point to look up and whom to tell.
 */
public class MyAsyncTaskParameter {
    public double lat;
    public double lon;
    public Context context;
    public RequestCallback callback;

    public MyAsyncTaskParameter(double lat, double lon, Context context, RequestCallback callback) {
        this.lat = lat;
        this.lon = lon;
        this.context = context;
        this.callback = callback;
    }
}
