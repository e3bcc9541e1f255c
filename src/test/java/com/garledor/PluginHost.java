/*
 * The example host: the part of a Cordova app that loads a plugin and passes the web page's calls,
 * run under Robolectric as the Android host. Its name is outside surefire's default includes, so a
 * plain `mvn test` leaves run() alone; start it with
 *   mvn -B -q test -Dtest=PluginHost -Dplugin=CLASS -Dcalls='[["action", [args]], ...]'
 * The tests reach the plugins through open and call, as this host does.
 */
package com.garledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    private static boolean printing;

    public static Activity startActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Creates the plugin class by name and hands it a CordovaInterface over the activity. */
    public static CordovaPlugin open(String className, Activity activity) throws Exception {
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        plugin.cordova = () -> activity;
        return plugin;
    }

    /**
     * Calls one action and lets the main looper run. The list returned holds every result that
     * comes back for this call, later ones included.
     */
    public static List<PluginResult> call(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
        List<PluginResult> results = new ArrayList<>();
        plugin.execute(action, args, new CallbackContext(action, result -> {
            results.add(result);
            if (printing) {
                System.out.println(action + " -> " + result.getStatus() + " " + result.getMessage()
                        + " keepCallback=" + result.getKeepCallback());
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void run() throws Exception {
        printing = true;
        CordovaPlugin plugin = open(System.getProperty("plugin"), startActivity());
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray pair = calls.getJSONArray(i);
            call(plugin, pair.getString(0), pair.optJSONArray(1) != null ? pair.getJSONArray(1) : new JSONArray());
        }
    }
}
