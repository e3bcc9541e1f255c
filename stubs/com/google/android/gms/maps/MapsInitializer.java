/*
 * Stand-in for the Google Maps Android API's MapsInitializer: the stand-in map needs no setup.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
