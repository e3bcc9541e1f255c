/*
 * Robolectric tests for the native map plugin: a map with a business pin, an overlay strip with
 * the distance and a directions link, expanding and shrinking on tap, and closing. The map is read
 * back as the first child of the activity's content frame. The overlay is read as the children
 * after it, each turned into a string by a helper. A second test uses a LocationManager shadow
 * that rejects a null provider, to show the map still works with location turned off.
 */
package com.garledor.NativeMapView;

import static com.garledor.PluginHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garledor.PluginHost;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NativeMapViewTest {
    /**
     * map_element_height 100 is how much a tap grows the map, as the expand check below shows.
     */
    private static final String SHOW = "[{'map_height':200,'business_latitude':45.01,'business_longitude':7.0,'map_element_height':100}]";

    private Activity activity;
    private NativeMapView plugin;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        activity = PluginHost.startActivity();
        plugin = (NativeMapView) PluginHost.open(NativeMapView.class.getName(), activity);
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * The directions URL below takes the user's start point from this last GPS fix.
     */
    private void setLastKnownLocation(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private int dp(int dp) {
        // Uses the plugin's own conversion, so the expected sizes match its rounding.
        return plugin.dpToPxInt(dp);
    }

    /** The texts of the overlay, in the order it was added: strip first, then the labels. */
    private List<String> overlay() {
        List<String> shown = new ArrayList<>();
        // Starts at 1 to skip the map at index 0. An ImageView is reported by its background
        // color, anything else by its toString.
        for (int i = 1; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            shown.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : v instanceof ImageView ? "strip " + ((ColorDrawable) v.getBackground()).getColor() : v.toString());
        }
        return shown;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showFitsBothPointsTapsExpandAndShrinkAndCloseRemovesAll() throws Exception {
        setLastKnownLocation(45.0, 7.0);
        call(plugin, "showNativeMapView", new JSONArray(SHOW));

        MapView map = (MapView) content.getChildAt(0);
        // The map is placed 44 dp below the top of the content frame.
        assertEquals(dp(44), ((FrameLayout.LayoutParams) map.getLayoutParams()).topMargin);
        assertEquals((int) plugin.dpToPx(220), map.getHeight());
        MarkerOptions pin = map.getMap().getMarkers().get(0);
        assertEquals(45.01, pin.getPosition().latitude, 1e-9);
        assertEquals("Business", pin.getTitle());
        assertFalse(map.getMap().getUiSettings().isZoomControlsEnabled());
        assertTrue(map.getMap().isMyLocationEnabled());
        LatLng target = map.getMap().getCameraPosition().target;
        // The camera centres halfway between the user at 45.0 and the business at 45.01, a
        // latitude of 45.005, so both points fit.
        assertEquals(45.005, target.latitude, 1e-9);
        assertEquals(7.0, target.longitude, 1e-9);
        // 0.01 degrees of latitude is about 1112 m, shown as 1.11 km with two decimals.
        List<String> withOverlay = List.of("strip " + Color.BLACK, "Distance: 1.11 km", "Directions >");
        assertEquals(withOverlay, overlay());

        // Child 3 is the Directions label. Tapping it opens a chooser over a maps URL that runs
        // from the user's fix to the business.
        content.getChildAt(3).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://maps.google.com/maps?saddr=45.0,7.0&daddr=45.01,7.0",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getDataString());

        int height = map.getHeight();
        // Once the idled looper runs the animation, a tap has grown the map by 100 dp and removed
        // the overlay.
        map.performClick();
        idle();
        assertEquals(height + dp(100), map.getLayoutParams().height);
        assertEquals(List.of(), overlay());

        // The expanded query replies true and also shrinks the map, bringing back its old height
        // and the overlay. Asking again replies false.
        assertEquals("map_expanded_true", call(plugin, "isNativeMapViewExpanded", new JSONArray()).get(0).getMessage());
        assertEquals(height, map.getLayoutParams().height);
        assertEquals(withOverlay, overlay());
        assertEquals("map_expanded_false", call(plugin, "isNativeMapViewExpanded", new JSONArray()).get(0).getMessage());

        call(plugin, "closeNativeMapView", new JSONArray());
        // Closing removes the map and every overlay view.
        assertEquals(0, content.getChildCount());
    }

    /** Refuses a null provider as the framework's LocationManager does; Robolectric's answers null. */
    @Implements(LocationManager.class)
    public static class StrictLocationManager extends ShadowLocationManager {
        @Override
        @Implementation
        protected Location getLastKnownLocation(String provider) {
            if (provider == null) {
                throw new IllegalArgumentException("invalid provider: null");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    @Test
    @Config(shadows = StrictLocationManager.class)
    public void withLocationOffTheMapShowsThePinAndNoOverlayAndStillExpands() throws Exception {
        // Closing before any show replies nothing.
        assertTrue(call(plugin, "closeNativeMapView", new JSONArray()).isEmpty());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        call(plugin, "showNativeMapView", new JSONArray(SHOW));
        MapView map = (MapView) content.getChildAt(0);
        // With location off and the strict shadow in place, showing must not throw. The camera
        // centres on the business, and there is no overlay because there is no user position to
        // measure from.
        assertEquals(45.01, map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals("Business", map.getMap().getMarkers().get(0).getTitle());
        assertEquals(List.of(), overlay());

        map.performClick();
        idle();
        assertEquals("map_expanded_true", call(plugin, "isNativeMapViewExpanded", new JSONArray()).get(0).getMessage());
        // The tap still expands the map, and no overlay appears afterwards either.
        assertEquals(List.of(), overlay());
    }
}
