/*
 * Exposes beacon ranging to a Cordova web app. execute dispatches startRangingBeacons and
 * stopRangingBeacons; the start path builds an Estimote BeaconManager on the UI thread, ranges one
 * UUID region, and passes every ranging round through a listener. That listener keeps a stamp
 * state in hasBeenStamped, stampedMajor and stampedMinor: a close enough beacon that is listed in
 * the config gets stamped, and the stamp clears once it moves past the out distance. All status
 * goes back as JSON on the one kept callback; stopping resets the state and closes the callback.
 */
package com.garledor.AppsmeBeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsmeBeacon extends CordovaPlugin {

    //Estimote variables
    private BeaconManager beaconManager;
    private Region beaconRegion;
    /**
     * Major and minor of the stamped beacon; they are written before validation, so they can hold
     * a candidate while hasBeenStamped is still false.
     */
    int stampedMajor;
    int stampedMinor;
    boolean hasBeenStamped;

    /**
     * Only the most recently sent result; each send method overwrites it.
     */
    PluginResult callbackResult;

    //Vibrator
    Vibrator vib;
    JSONArray beaconsArray;


    /**
     * An unknown action returns false, so Cordova answers it as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d("demo_beacon", "printing the action if any: - " + action);

        if (action.equals("startRangingBeacons")) {

            startRangingBeacons(args.getJSONObject(0), callbackContext);

        } else if (action.equals("stopRangingBeacons")) {

            stopRangingBeacons(callbackContext);

        } else {
            return false;
        }

        return true;

    }


    /**
     * If ranging was never started, or has already been stopped, nothing is sent back to the
     * caller. Runs on the UI thread, after the setup of any start that came before it.
     */
    public void stopRangingBeacons(final CallbackContext callback) throws JSONException {

        this.cordova.getActivity().runOnUiThread(new Runnable() {

            public void run() {

                if (beaconManager != null && beaconRegion != null) {
                    beaconManager.stopRanging(beaconRegion);
                    // Disconnecting also drops a service-ready callback that has not come yet.
                    beaconManager.disconnect();
                    // Dropping the manager and region makes a second stop a no-op; a new start builds
                    // fresh ones.
                    resetPluginVariables();

                    callbackResult = new PluginResult(PluginResult.Status.OK, "Manager Stop Ranging Beacons");
                    // Not keeping the callback ends the channel that the ranging events were sent on.
                    callbackResult.setKeepCallback(false);
                    callback.sendPluginResult(callbackResult);
                }
            }
        });

    }

    private void resetPluginVariables() {

        beaconManager = null;
        beaconRegion = null;
        stampedMajor = 0;
        stampedMinor = 0;
        hasBeenStamped = false;

    }


    /**
     * Reads settings from the first element of "regions_array" only; any further regions are
     * ignored, and a missing key throws JSONException to execute's caller.
     */
    public void startRangingBeacons(final JSONObject obj, final CallbackContext callbackContext) throws JSONException {

        vib = (Vibrator) this.cordova.getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        //Get the beacons array and take its first object
        beaconsArray = obj.getJSONArray("regions_array");
        JSONObject beaconObj = beaconsArray.getJSONObject(0);


        JSONArray beaconDetails = beaconObj.getJSONArray("beaconsDetails");
        final String beaconUuid = beaconObj.getString("uuid");
        // Compared with the accuracy value multiplied by 100, so these limits are in hundredths of
        // the accuracy unit.
        final int android_limit_accuracy = beaconObj.getInt("android_distance");
        final int android_out_limit_accuracy = beaconObj.getInt("android_out_distance");
        int android_ranging_distance = 0;

        // The chosen accuracy_nearable or accuracy_beacon value is read but not used by the
        // ranging code below.
        if (beaconObj.getBoolean("is_nearable")) {
            android_ranging_distance = beaconObj.getInt("accuracy_nearable");
        } else {
            android_ranging_distance = beaconObj.getInt("accuracy_beacon");
        }


        // Setup runs on the UI thread, so execute returns before the manager exists; the listeners
        // capture callbackContext, beaconDetails and both limits.
        this.cordova.getActivity().runOnUiThread(new Runnable() {

            public void run() {

                // A missing adapter (0) or disabled Bluetooth (1) is reported, but setup still
                // goes on.
                if (getBluetoothBeaconState() == 0 || getBluetoothBeaconState() == 1) {
                    sendBluetoothStatusCallback(getBluetoothBeaconState(), callbackContext);
                }


                // A start without a stop first ends the earlier ranging, which could no longer be
                // stopped once its manager is replaced.
                if (beaconManager != null) {
                    beaconManager.stopRanging(beaconRegion);
                    beaconManager.disconnect();
                    resetPluginVariables();
                }

                Log.d("demo_beacon", "Initializing the beacon manager and beacon region ror uuid: - " + beaconUuid);

                beaconManager = new BeaconManager(cordova.getActivity());
                // Null major and minor make the region match every beacon with this UUID; an
                // invalid UUID string throws IllegalArgumentException on the UI thread.
                beaconRegion = new Region("beacon region", UUID.fromString(beaconUuid), null, null);

                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        Log.d("demo_beacon", "printing on service ready");
                        // Ranging can only begin once the service is bound, hence inside this
                        // callback.
                        beaconManager.startRanging(beaconRegion);
                    }
                });

                beaconManager.setRangingListener(new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(Region region, List<Beacon> list) {

                        Log.d("demo_beacon", "printing anyway " + list.size());
                        // Every round sends a found or not-found event, before any stamp or
                        // out-of-region event for that same round.
                        sendBeaconFoundEvent(callbackContext, list.size() > 0);

                        if (hasBeenStamped == false && !list.isEmpty()) {

                            // The first listed beacon is the only one considered for a stamp.
                            Beacon nearestBeacon = list.get(0);
                            // Example: an accuracy of 1.5 gives (1.50001) * 100 = 150.001, which
                            // stamps when android_distance is 200; a negative accuracy stays
                            // negative and is rejected by the >= 0 check.
                            Double preAcc = (Utils.computeAccuracy(nearestBeacon) + 0.00001) * 100;
                            Log.d("demo_beacon", "Printing the closest beacon: - " + preAcc.toString());


                            if (preAcc <= android_limit_accuracy && preAcc >= 0) {

                                stampedMajor = nearestBeacon.getMajor();
                                stampedMinor = nearestBeacon.getMinor();


                                try {
                                    // The beacon must match a major/minor pair in beaconsDetails;
                                    // otherwise no stamp is made and a later round can try again.
                                    if (validateStampedBeacon(nearestBeacon, beaconDetails)) {

                                        //vibrate the phone
                                        vib.vibrate(500);
                                        Log.d("demo_beacon", "stamp added");
                                        hasBeenStamped = true;

                                        sendSuccessCallBack(callbackContext);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (hasBeenStamped == true && !list.isEmpty()) {

                            //Get the current picked beacon from the ranged beacons
                            Beacon stampedBeacon = getCurrentStampedBeacon(list, stampedMajor, stampedMinor);

                            //The stamped beacon may be missing from this ranging round
                            if (stampedBeacon != null) {
                                //Get the accuracy
                                Double preAcc = (Utils.computeAccuracy(stampedBeacon) + 0.00001) *100;
                                // Only the stamped beacon's own distance counts; if it is absent
                                // from a round, the stamp stays.
                                if(preAcc > android_out_limit_accuracy){
                                    //Out of range
                                    Log.d("demo_beacon", "BEACON OUT OF REGION");
                                    // Clearing the flag lets the next round stamp a beacon again.
                                    hasBeenStamped = false;
                                    sendSuccessOutRegion(callbackContext);
                                }
                            }
                        }

                    }
                });

                // Ranging errors are only logged; the web app is not told about them.
                beaconManager.setErrorListener(new BeaconManager.ErrorListener() {
                    @Override
                    public void onError(Integer errorCode) {
                        Log.d("demo_beacon", "Printing error on beacon listening: - " + errorCode.toString());
                    }
                });

            }
        });

    }


    /**
     * 0 means the device has no Bluetooth adapter, 1 means it is off, and 2 means it is enabled.
     */
    public int getBluetoothBeaconState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return 0;
        } else if (!mBluetoothAdapter.isEnabled()) {
            return 1;
        }
        return 2;
    }


    /**
     * The flag fields are sent as the strings "true"/"false", not JSON booleans; every event uses
     * the same four keys.
     */
    public void sendBluetoothStatusCallback(int state, CallbackContext callbackContext) {

        try {
            JSONObject resultObj = new JSONObject();

            resultObj.put("bluetooth_status", state);
            resultObj.put("add_stamp", "false");
            resultObj.put("out_of_region", "false");
            resultObj.put("beacon_in_region", "ranging_beacon");

            callbackResult = new PluginResult(PluginResult.Status.OK, resultObj);
            // Keeping the callback lets later ranging events reuse the same Cordova callback.
            callbackResult.setKeepCallback(true);
            callbackContext.sendPluginResult(callbackResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void sendSuccessCallBack(CallbackContext callbackContext) {

        try {
            JSONObject resultObj = new JSONObject();

            // Sent only from ranging rounds, so Bluetooth is assumed enabled (2).
            resultObj.put("bluetooth_status", 2);
            resultObj.put("add_stamp", "true");
            resultObj.put("out_of_region", "false");
            resultObj.put("beacon_in_region", "ranging_beacon");

            callbackResult = new PluginResult(PluginResult.Status.OK, resultObj);
            callbackResult.setKeepCallback(true);
            callbackContext.sendPluginResult(callbackResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendSuccessOutRegion(CallbackContext callbackContext) {

        try {
            JSONObject resultObj = new JSONObject();

            resultObj.put("bluetooth_status", 2);
            resultObj.put("add_stamp", "false");
            resultObj.put("out_of_region", "true");
            resultObj.put("beacon_in_region", "ranging_beacon");

            callbackResult = new PluginResult(PluginResult.Status.OK, resultObj);
            callbackResult.setKeepCallback(true);
            callbackContext.sendPluginResult(callbackResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void sendBeaconFoundEvent(CallbackContext callbackContext, boolean isBeaconsInRegion) {

        try {
            JSONObject resultObj = new JSONObject();

            resultObj.put("bluetooth_status", 2);
            resultObj.put("add_stamp", "false");
            resultObj.put("out_of_region", "false");
            resultObj.put("beacon_in_region", (isBeaconsInRegion == true) ? "beacons_found" : "beacons_not_found");

            callbackResult = new PluginResult(PluginResult.Status.OK, resultObj);
            callbackResult.setKeepCallback(true);
            callbackContext.sendPluginResult(callbackResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Compares against the stampedMajor and stampedMinor fields, not the stampedBeacon argument,
     * so those fields must be set first; an empty array gives false.
     */
    private boolean validateStampedBeacon(Beacon stampedBeacon, JSONArray beaconsDetails) throws JSONException {

        boolean isValidBeacon = false;

        for (int i = 0; i < beaconsDetails.length(); i++) {

            JSONObject obj = beaconsDetails.getJSONObject(i);
            final int mj = obj.getInt("major");
            final int mn = obj.getInt("minor");

            if (mj == stampedMajor && mn == stampedMinor) {
                isValidBeacon = true;
                break;
            } else {
                isValidBeacon = false;
            }
        }

        return isValidBeacon;
    }


    /**
     * Returns the first beacon matching both major and minor, or null when none does or the list
     * is empty.
     */
    private Beacon getCurrentStampedBeacon(List<Beacon> beaconList, int major, int minor) {

        Beacon selectedBeacon = null;

        for (int i = 0; i < beaconList.size(); i++) {

            Beacon bc = beaconList.get(i);

            if (major == bc.getMajor() && minor == bc.getMinor()) {
                selectedBeacon = bc;
                break;
            } else {
                selectedBeacon = null;
            }
        }

        return selectedBeacon;
    }
}
