package com.garledor.NativeMapView;

import android.location.Location;

// Distance between two points, as shown on the map after "Distance: "
public class NativeMapDistance {

    public String getDistanceBetweenTwoPoint(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return String.format("%.2f km", results[0] / 1000);
    }
}
