/*
 * Stand-in for the Google Maps Android API's MapView: an empty FrameLayout that holds a GoogleMap.
 * The map counts as loaded once the view is resumed; a click on the view is a click on the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(options);
        setOnClickListener(view -> map.onClick());
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        map.onLoaded();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public GoogleMap getMap() {
        return map;
    }
}
