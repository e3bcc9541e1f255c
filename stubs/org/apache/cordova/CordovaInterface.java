/*
 * Stand-in for Apache Cordova's CordovaInterface (no registry here serves Cordova's Android
 * framework): the one member that the plugins call.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
