/*
 * Robolectric tests that drive the beacon plugin through its Cordova actions. Each test opens the
 * plugin on a started activity and starts ranging with a one-region config. It then feeds
 * synthetic beacon adverts to every registered scan callback and advances the main looper one
 * second per round. The plugin's replies pile up in one list in the order they arrive, so the
 * assertions index that list by the round that produced each reply. The tests cover stamping,
 * out-of-region reports, choosing the nearest beacon, and stopping, including a stop that arrives
 * before the start's setup has run.
 */
package com.garledor.AppsmeBeacon;

import static com.garledor.PluginHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.garledor.PluginHost;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsmeBeaconTest {
    private static final UUID REGION_UUID = UUID.fromString("b9407f30-f5f8-466e-aff8-25556b57fe6d");
    /**
     * One region whose only listed beacon is major 1, minor 2. The single quotes are accepted by
     * org.json's lenient parser.
     */
    private static final String CONFIG = "[{'regions_array':[{'uuid':'" + REGION_UUID + "','beaconsDetails':[{'major':1,'minor':2}],"
            + "'android_distance':200,'android_out_distance':500,'is_nearable':false,'accuracy_beacon':1,'accuracy_nearable':1}]}]";

    private Activity activity;
    private CordovaPlugin plugin;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.startActivity();
        plugin = PluginHost.open(AppsmeBeacon.class.getName(), activity);
        // This is the shadowed default adapter, the same one the plugin uses, so the scan
        // callbacks the plugin registers can be reached through it.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** One advert per beacon, then the one-second round. Measured power is -59, so RSSI -59 is 1 m. */
    private void round(int... majorMinorRssi) {
        // The arguments come in triples of major, minor and RSSI. A call with no arguments still
        // runs a round, just with no adverts.
        for (int i = 0; i < majorMinorRssi.length; i += 3) {
            // 30 bytes: the 9 header bytes, the 16-byte region UUID, a 2-byte major, a 2-byte
            // minor and a 1-byte measured power.
            ByteBuffer b = ByteBuffer.allocate(30);
            b.put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
            b.putLong(REGION_UUID.getMostSignificantBits()).putLong(REGION_UUID.getLeastSignificantBits());
            b.putShort((short) majorMinorRssi[i]).putShort((short) majorMinorRssi[i + 1]).put((byte) -59);
            // The triple's index picks the device address, so each beacon in a round appears as a
            // separate device. i is 0, 3, 6 and so on, and i % 10 keeps the address to one hex
            // digit.
            ScanResult r = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:0" + i % 10),
                    ScanRecord.parseFromBytes(b.array()), majorMinorRssi[i + 2], System.nanoTime());
            for (ScanCallback c : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        // Idling the main looper for a second lets the plugin's one-second round run and send its
        // replies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Every ranging update must be OK and keep the callback open, because ranging keeps reporting
     * on the same callback.
     */
    private static JSONObject json(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK, result.getStatus());
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void rangingStampsAListedNearBeaconOnceAndClearsItOutOfRegion() throws Exception {
        // With the adapter not enabled, the first reply is a bluetooth_status of 1. Later indexes
        // are filled by the rounds below.
        List<PluginResult> results = call(plugin, "startRangingBeacons", new JSONArray(CONFIG));
        assertEquals(1, json(results.get(0)).getInt("bluetooth_status"));

        round();
        assertEquals("beacons_not_found", json(results.get(1)).getString("beacon_in_region"));

        // An RSSI of -59 equals the measured power, so the beacon is 1 m away. The round replies
        // beacons_found, then add_stamp, and the device vibrates for 500 ms.
        round(1, 2, -59);
        assertEquals("beacons_found", json(results.get(2)).getString("beacon_in_region"));
        assertEquals("true", json(results.get(3)).getString("add_stamp"));
        Vibrator vibrator = (Vibrator) activity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        round(1, 2, -59);
        // A second near round leaves exactly five replies, so the stamp is not given again.
        assertEquals(5, results.size());

        // At -79 the signal is 20 dB weaker than at 1 m. The round is expected to reply
        // out_of_region false and then out_of_region true.
        round(1, 2, -79);
        assertEquals("false", json(results.get(5)).getString("out_of_region"));
        assertEquals("true", json(results.get(6)).getString("out_of_region"));

        // Coming near again after leaving the region gives a new stamp.
        round(1, 2, -59);
        assertEquals("true", json(results.get(8)).getString("add_stamp"));
    }

    @Test
    public void onlyTheNearestBeaconCountsAndOnlyWhenListedAndNearEnough() throws Exception {
        // With Bluetooth already enabled no status reply is sent, so the list starts empty.
        shadowOf(adapter).setEnabled(true);
        List<PluginResult> results = call(plugin, "startRangingBeacons", new JSONArray(CONFIG));
        assertTrue(results.isEmpty());

        // In the first round the nearest beacon is the unlisted 7/7 at -50, so the listed 1/2 at
        // -58 is not stamped. In the second round 1/2 is alone but too far away at -69. Each round
        // replies once with beacons_found and neither one stamps.
        round(1, 2, -58, 7, 7, -50);
        round(1, 2, -69);
        assertEquals(2, results.size());
        for (PluginResult result : results) {
            assertEquals("beacons_found", json(result).getString("beacon_in_region"));
            assertEquals("false", json(result).getString("add_stamp"));
        }
    }

    @Test
    public void stopRangingStopsTheScanAndEndsTheCallback() throws Exception {
        // Stopping before any start replies nothing.
        assertTrue(call(plugin, "stopRangingBeacons", new JSONArray()).isEmpty());

        List<PluginResult> ranging = call(plugin, "startRangingBeacons", new JSONArray(CONFIG));
        call(plugin, "startRangingBeacons", new JSONArray(CONFIG));
        // Starting twice must still leave only one scan callback registered.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        List<PluginResult> stop = call(plugin, "stopRangingBeacons", new JSONArray());
        assertEquals(1, stop.size());
        assertEquals("Manager Stop Ranging Beacons", stop.get(0).getMessage());
        // The stop reply does not keep its callback, and stopping also unregisters the scan
        // callback.
        assertFalse(stop.get(0).getKeepCallback());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        round(1, 2, -59);
        // The only reply ever sent to the ranging call is the first status reply, so the near
        // round after the stop adds nothing.
        assertEquals(1, ranging.size());
    }

    /** Cordova calls execute off the UI thread, so a quick stop can come before the start's setup has run. */
    @Test
    public void aStopBeforeTheSetupHasRunStillStopsRanging() throws Exception {
        List<PluginResult> stop = new ArrayList<>();
        // Both calls run on one background thread and finish before the main looper runs. The
        // start's UI-thread setup is therefore still queued when the stop executes.
        Executors.newSingleThreadExecutor().submit(() -> {
            plugin.execute("startRangingBeacons", new JSONArray(CONFIG), new CallbackContext("start", result -> { }));
            return plugin.execute("stopRangingBeacons", new JSONArray(), new CallbackContext("stop", stop::add));
        }).get();
        // Running the queued setup afterwards must not bring back a scan callback once the stop
        // has come.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Manager Stop Ranging Beacons", stop.get(0).getMessage());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
