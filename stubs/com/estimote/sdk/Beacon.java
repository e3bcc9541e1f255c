/*
 * Stand-in for the Estimote SDK's Beacon: one iBeacon as seen in a Bluetooth LE scan.
 */
package com.estimote.sdk;

import java.util.UUID;

public class Beacon {
    final UUID proximityUUID;
    private final int major;
    private final int minor;
    final int measuredPower;
    final int rssi;

    Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
