/*
 * Stand-in for Apache Cordova's CordovaPlugin: the base class that the host hands a
 * CordovaInterface to, and whose execute it calls for each action of the web page.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;

    /** Returns false for an action that the plugin does not know. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }
}
