/*
 * Stand-in for Apache Cordova's PluginResult: a status and a message (text or JSON) that a plugin
 * sends back to the web page, and whether its callback stays open for more results.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
