/*
 * Holds the activity it is built with and hands it back through getActivity.
 */
package com.belretia.android.ui;

import android.support.v7.app.AppCompatActivity;

public class Strategy {

    private AppCompatActivity activity;

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Strategy(AppCompatActivity activity) {
        this.activity = activity;
    }
}
