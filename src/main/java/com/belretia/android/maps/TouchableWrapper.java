/*
 * Wraps the map in a FrameLayout and sees every touch event before passing it on unchanged, so the
 * map keeps its own gestures. A press sets the touching flag and calls the listener. A release or
 * cancel clears that flag and sets the touched flag, which stays set until a caller resets it with
 * setMapTouched.
 */
package com.belretia.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map and records whether the user is touching it (finger down) and whether a touch
 * has ended since the flag was last cleared.
 */
public class TouchableWrapper extends FrameLayout {

    public interface ITouchableWrapperListener {
        void onTouch();
    }

    /**
     * Public and null by default; with no listener, a press is still recorded and only the
     * callback is skipped.
     */
    public ITouchableWrapperListener listener;
    private boolean mMapIsTouching;
    private boolean mapTouched;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Uses the masked action, so an extra finger going down or up (ACTION_POINTER_DOWN or
        // ACTION_POINTER_UP) matches neither case and leaves both flags alone.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMapIsTouching = true;
                if (listener != null) listener.onTouch();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMapIsTouching = false;
                mapTouched = true;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean ismMapIsTouching() {
        return mMapIsTouching;
    }

    public boolean isMapTouched() {
        return mapTouched;
    }

    public void setMapTouched(boolean mapTouched) {
        this.mapTouched = mapTouched;
    }
}
