/*
 * Stand-in for the Estimote SDK's BeaconManager (no registry here serves the SDK): ranges iBeacons
 * with Android's Bluetooth LE scanner and hands the listener one round a second, nearest first.
 */
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconManager {
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final long ROUND_MILLIS = 1000;

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ErrorListener {
        void onError(Integer errorId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private RangingListener rangingListener;
    private ErrorListener errorListener;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private Runnable round;

    /**
     * The context is not used in this stub, unlike the SDK's manager, which binds its ranging
     * service through the context it is given.
     */
    public BeaconManager(Context context) {
    }

    public void connect(final ServiceReadyCallback callback) {
        handler.post(callback::onServiceReady);
    }

    /** Drops a service-ready callback that has not run yet, and any ranging round still queued. */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void startRanging(final Region region) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            reportError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Beacon beacon = parse(result);
                if (beacon != null && region.contains(beacon)) {
                    seen.put(beacon.proximityUUID + ":" + beacon.getMajor() + ":" + beacon.getMinor(), beacon);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                reportError(errorCode);
            }
        };
        scanner.startScan(scanCallback);
        round = new Runnable() {
            @Override
            public void run() {
                List<Beacon> beacons = new ArrayList<>(seen.values());
                seen.clear();
                beacons.sort(Comparator.comparingDouble(Utils::computeAccuracy));
                if (rangingListener != null) {
                    rangingListener.onBeaconsDiscovered(region, beacons);
                }
                handler.postDelayed(this, ROUND_MILLIS);
            }
        };
        handler.postDelayed(round, ROUND_MILLIS);
    }

    /**
     * The region argument is ignored here: this stops whatever scan and round the fields hold,
     * whereas the SDK stops ranging only for the region passed in.
     */
    public void stopRanging(Region region) {
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        handler.removeCallbacks(round);
        scanCallback = null;
        seen.clear();
    }

    private void reportError(int errorId) {
        if (errorListener != null) {
            errorListener.onError(errorId);
        }
    }

    /** The iBeacon frame: 0x02 0x15, a 16-byte UUID, major, minor and a signed measured power. */
    private static Beacon parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(frame.getLong(), frame.getLong());
        int major = frame.getShort() & 0xFFFF;
        int minor = frame.getShort() & 0xFFFF;
        return new Beacon(uuid, major, minor, frame.get(), result.getRssi());
    }
}
