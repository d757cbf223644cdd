/*
 * Supplies a blank placeholder page for each pager position. The position is stored in the
 * arguments, which survive fragment recreation, but onCreateView does not read it.
 */
package com.belretia.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Empty tab page; the tabs only select the car class.
 */
public class DummyFragment extends Fragment {

    public static DummyFragment newInstance(int position) {
        DummyFragment fragment = new DummyFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getContext());
    }
}
