/*
 * Strategy subclass that only passes its activity to the parent constructor.
 */
package com.belretia.android.ui;

import android.support.v7.app.AppCompatActivity;

public class NewOrderFragmentStrategy extends Strategy {

    public NewOrderFragmentStrategy(AppCompatActivity activity) {
        super(activity);
    }
}
