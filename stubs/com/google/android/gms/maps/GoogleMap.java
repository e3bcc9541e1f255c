/*
 * Stand-in for the Google Maps Android API's GoogleMap (no map renderer or Play services backend
 * runs here): keeps what it is given, and calls its listeners when its MapView loads or is clicked.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;

    GoogleMap(GoogleMapOptions options) {
        cameraPosition = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The flag is only stored in this stub; the real map throws a SecurityException when location
     * permission has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        postLoaded();
    }

    void onLoaded() {
        if (!loaded) {
            loaded = true;
            postLoaded();
        }
    }

    /**
     * A click always reports the camera target here, whereas the real map reports the point that
     * was touched.
     */
    void onClick() {
        if (clickListener != null) {
            clickListener.onMapClick(cameraPosition.target);
        }
    }

    private void postLoaded() {
        if (loaded && loadedCallback != null) {
            new Handler(Looper.getMainLooper()).post(loadedCallback::onMapLoaded);
        }
    }
}
