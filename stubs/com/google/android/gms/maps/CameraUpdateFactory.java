/*
 * Stand-in for the Google Maps Android API's CameraUpdateFactory. The stand-in renders no map, so
 * a bounds update moves the camera to the bounds' centre and the padding is not used.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
