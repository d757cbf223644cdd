// Stand-in for Google Play services (a device service, not rebuilt): a map that draws nothing but keeps its camera, markers,
// UI settings and listeners. Camera moves apply at once; their listeners run later on the main Looper.
// The my-location layer reads the device's LocationManager (GPS, then network).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final List<Marker> shown = new ArrayList<>();
    /** The markers on the map, in the order they were added. */
    public final List<Marker> markers = Collections.unmodifiableList(shown);
    private final LocationManager locationManager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /**
     * Stored but never called here, since no my-location button is drawn; the real map calls it
     * when the user taps that button.
     */
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;
    private final LocationListener locationUpdates = location -> {
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private Animation animation;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (!enabled) {
            locationManager.removeUpdates(locationUpdates);
            return;
        }
        for (String p : PROVIDERS) {
            if (locationManager.getAllProviders().contains(p)) {
                locationManager.requestLocationUpdates(p, 0, 0, locationUpdates, Looper.getMainLooper());
            }
        }
    }

    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        for (String p : PROVIDERS) {
            Location l = locationManager.getLastKnownLocation(p);
            if (l != null) return l;
        }
        return null;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** A running animation is cancelled first; its callback then gets onCancel. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        stopAnimation();
        camera = update.position;
        animation = new Animation(callback);
        main.post(animation);
    }

    /**
     * The camera already sits at the animation's target, so stopping leaves it there, and onCancel
     * reaches the callback only when the posted run happens; the real map halts the camera part
     * way through the move.
     */
    public void stopAnimation() {
        if (animation != null) {
            animation.cancelled = true;
            animation = null;
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shown);
        shown.add(marker);
        return marker;
    }

    public void clear() {
        shown.clear();
    }

    private final class Animation implements Runnable {
        final CancelableCallback callback;
        boolean cancelled;

        Animation(CancelableCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (animation == this) animation = null;
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            if (callback == null) return;
            if (cancelled) callback.onCancel();
            else callback.onFinish();
        }
    }
}
