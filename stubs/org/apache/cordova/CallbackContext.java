/*
 * Stand-in for Apache Cordova's CallbackContext: hands each result of one call on to the web
 * page's side. Once a result without keepCallback has gone out the call is finished, and a later
 * result is dropped with a log line.
 */
package org.apache.cordova;

import android.util.Log;

import java.util.function.Consumer;

public class CallbackContext {
    private final String callbackId;
    private final Consumer<PluginResult> webPage;
    private boolean finished;

    public CallbackContext(String callbackId, Consumer<PluginResult> webPage) {
        this.callbackId = callbackId;
        this.webPage = webPage;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        if (finished) {
            Log.w("CordovaPlugin", "Attempted to send a second callback for ID: " + callbackId
                    + "\nResult was: " + pluginResult.getMessage());
            return;
        }
        finished = !pluginResult.getKeepCallback();
        webPage.accept(pluginResult);
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
