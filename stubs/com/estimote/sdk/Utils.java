/*
 * Stand-in for the Estimote SDK's Utils: the distance to a beacon from its signal.
 */
package com.estimote.sdk;

public final class Utils {
    private Utils() {
    }

    /** Metres, by a log-distance path-loss estimate from the RSSI and the measured power at 1 m. */
    public static double computeAccuracy(Beacon beacon) {
        return Math.pow(10d, (beacon.measuredPower - beacon.rssi) / 20d);
    }
}
