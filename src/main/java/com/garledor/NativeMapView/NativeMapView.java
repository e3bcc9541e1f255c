/*
 * Overlays a native Google map on a Cordova app's web content and drives it from three JavaScript
 * actions that share the instance fields below. "showNativeMapView" builds a MapView on the UI
 * thread centred on a business coordinate. If the device has a last known location, it also fits
 * both points into view and lays a dark strip with a distance label and a directions link along
 * the map's bottom edge. Tapping the map grows it and removes the strip; "isNativeMapViewExpanded"
 * shrinks it back, rebuilds the strip and reports the earlier state; "closeNativeMapView" tears
 * the map down.
 */
package com.garledor.NativeMapView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMapView extends CordovaPlugin {

    /**
     * Dispatches on the action name. Returning false for any other name lets Cordova report an
     * invalid action. The three known actions return true at once, while their work runs later on
     * the UI thread. For showNativeMapView, args[0] must be a JSON object, or getJSONObject throws
     * a JSONException back to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    Log.d("native_map", "Printing the action: - " + action);

    if (action.equals("showNativeMapView")) {
        // The UI-thread runnable reads the options from this field rather than from its obj
        // parameter.
        this.publicMapObj = args.getJSONObject(0);
        this.startLoadingNativeMapView(this.publicMapObj, callbackContext);
    }else if(action.equals("closeNativeMapView")){
        this.closeNativeMapView(callbackContext);
    }
    else if(action.equals("isNativeMapViewExpanded")){
        this.isNativeMapViewExpanded(callbackContext);
    }
    else {
        return false;
    }

        return true;
    }

    // Shared state of the map view and its overlay elements
    public JSONObject publicMapObj;
    FrameLayout currentLayout;
    ImageView img;
    MapView mapView;
    LatLngBounds bounds;
    TextView distanceTxt;
    TextView directionTxt;
    /**
     * Map height in pixels: map_height dp plus 20 dp, converted. Every overlay margin is computed
     * from it, so the strip sits on the map's bottom edge.
     */
    int altezza;
    /**
     * Extra height in dp added when the map is tapped open.
     */
    int elementHeight = 0;
    boolean isMapViewExpanded=false;
    /**
     * Pixel height recorded just before expanding; it is the target when collapsing.
     */
    int nativeMapViewHeight = 0;

    LatLng globalCurrentLocation;
    LatLng globalBusinessLocation;
    /**
     * Cached label text. Null means the distance must be computed again on the next
     * addDistanceLabel call.
     */
    String globalDistanceString;


    /************************************************************************************************************/
    /***************************************** Start The Map View ***********************************************/
    /************************************************************************************************************/

    public void startLoadingNativeMapView(final JSONObject obj, CallbackContext callbackContext) {
        // Views may only be touched on the UI thread, so all construction happens in this runnable
        // after execute has already returned.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            // These defaults stay in use when the keys are missing.
            double lat = 0.00;
            double lon = 0.00;

            try{
                // The getters run in order, and the first one that throws skips the rest. For
                // example, a missing map_height leaves lat, lon and elementHeight at their
                // defaults too. Worked example: map_height 200 becomes 220 dp, which is 440 px at
                // density 2.0.
                altezza = (int) dpToPx(publicMapObj.getInt("map_height") + 20); //adding 20 more dp to show the bottom portion
                lat = publicMapObj.getDouble("business_latitude");
                lon = publicMapObj.getDouble("business_longitude");
                elementHeight = publicMapObj.getInt("map_element_height");
            } catch (Exception e) {
                // Missing values keep their defaults
            }

            // The content FrameLayout stacks children in the order they are added, so the map and
            // the overlays drawn later sit above the web view.
            currentLayout = cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, altezza);
            // The map is full width and starts 44 dp from the top. Each overlay adds the same 44
            // dp so that they line up with it.
            params.setMargins(0, dpToPxInt(44), 0, 0);

            // Creating the Map View
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL)
               .compassEnabled(false)
               .rotateGesturesEnabled(false)
               .tiltGesturesEnabled(false);

            // Target the business point at zoom 15, with tilt 0 and bearing 0.
            options.camera( new CameraPosition(new LatLng(lat, lon), 15, 0, 0));

                // Add the MapView
                mapView = new MapView(cordova.getActivity(), options);
                mapView.setLayoutParams(params);
                mapView.setClickable(true);
                // A MapView used outside a fragment only draws if its lifecycle calls are
                // forwarded. onCreate and onResume are made here by hand, and closeNativeMapView
                // makes the matching onPause and onDestroy calls.
                mapView.onCreate(new Bundle());
                mapView.onResume();
                mapView.getMap().getUiSettings().setZoomControlsEnabled(false);

                //Add the Map view as last Layout
                currentLayout.addView(mapView);

                //Adding current location code
                mapView.getMap().setMyLocationEnabled(true);

                    // Any exception in this block is only logged. It also skips whatever comes
                    // after it here, such as the click listener and the marker.
                    try {

                        MapsInitializer.initialize(cordova.getActivity());
                        LocationManager mLocationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                        Criteria crit = new Criteria();
                        // With enabledOnly set to true, no enabled provider yields null. That is
                        // treated the same as having no last known fix.
                        String provider = mLocationManager.getBestProvider(crit, true);
                        Location currentLocation = (provider != null) ? mLocationManager.getLastKnownLocation(provider) : null;

                        // Without a fix there are no bounds, no distance and no bottom strip. The
                        // map stays centred on the business point.
                        if ( currentLocation != null ){

                            final LatLng currentLatLan = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());  //Setting the current location
                            final LatLng businessLatLan = new LatLng(lat, lon); // Setting the business location

                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(currentLatLan);
                            builder.include(businessLatLan);

                            // Stored in a field because the load callback below reads it after
                            // this runnable has finished.
                            bounds = builder.build();
                            globalCurrentLocation = currentLatLan;
                            globalBusinessLocation = businessLatLan;
                            // New locations need a freshly computed distance
                            globalDistanceString = null;

                            mapView.getMap().setOnMapLoadedCallback(new OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    // The bounds update needs the map to be laid out, which is why
                                    // it waits for onMapLoaded. The 300 px padding keeps both
                                    // points away from the edges.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 300);
                                    mapView.getMap().animateCamera(cu);
                                    // If the user expanded the map before loading finished, the
                                    // strip is not added, since it belongs only to the collapsed
                                    // size.
                                    if(!isMapViewExpanded){
                                        addTransparentDistanceDiv();
                                        addDistanceLabel(currentLatLan, businessLatLan);
                                        addDirectionsButton(currentLatLan, businessLatLan);
                                    }
                                }
                            });
                        }

                        // Expand the map when it is touched.
                        mapView.getMap().setOnMapClickListener(new OnMapClickListener() {
                        // Only the first tap while collapsed does anything. Further taps are
                        // ignored until isNativeMapViewExpanded collapses the map.
                        public void onMapClick(LatLng point) {
                            Log.d("native_map", "Printing from the map touch...it should open the view " + isMapViewExpanded);

                            if(!isMapViewExpanded){
                                // Resize and Animate the Map View.
                                MapResizeAnimation animateMap = new MapResizeAnimation(mapView);
                                animateMap.setDuration(300);
                                nativeMapViewHeight = mapView.getHeight();
                                // Worked example: a 440 px map with elementHeight 100 dp at
                                // density 2.0 animates from 440 to 640 px over 300 ms. The 440 is
                                // saved for the collapse.
                                animateMap.setParams(mapView.getHeight(), mapView.getHeight() + dpToPxInt(elementHeight));
                                mapView.startAnimation(animateMap);

                                // Remove all the Layout Elements
                                resetUIObjects();
                                // The strip is removed first because its margins are fixed to the
                                // collapsed height.
                                isMapViewExpanded = true;
                            }
                        }
                        });

                        // Adding business location pin.
                        LatLng businessLocation = new LatLng(lat, lon);
                        
                        // The marker is added whether or not a device location was found.
                        mapView
                            .getMap()
                            .addMarker(
                                new MarkerOptions()
                                    .position(businessLocation)
                                    .title("Business") 
                       );

                        } catch (Exception e) {
                        Log.d("native_map","Printing out the error: - " + e.toString());
                    }
            }
        });
    }


    /***********************************************************************************************************/
    /**************************************** Map View Helper Functions ****************************************/
    /***********************************************************************************************************/

    // Function to create Div Transparent Div
    private void addTransparentDistanceDiv(){

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The overlay is 150 raw pixels tall, not dp. Its top margin puts its bottom on
                // the map's bottom edge; for example, 88 + 440 - 150 gives a top of 378 px.
                LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, 150);
                    //Setting the layout margins
                overlayParams.setMargins(0, dpToPxInt(44) + altezza - 150, 0,0);

                img = new ImageView(cordova.getActivity());
                img.setLayoutParams(overlayParams);
                img.setBackgroundColor(Color.BLACK);
                // Black at 0.7 alpha darkens the map behind the white labels.
                img.setAlpha(0.7f);

                //Adding the Div to the layout
                currentLayout.addView(img);
                }

        });
    }

    // Function to add the distance label to the bottom of the map
    private void addDistanceLabel(final LatLng currentLoc, final LatLng businessLoc){
            cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String distanceStringFinal = "";

                // Calculate the distance between to lat and lng
                NativeMapDistance pointDistance = new NativeMapDistance();

                // The distance is computed once per show. Later rebuilds after collapsing reuse
                // the cached text. Whatever NativeMapDistance returns is appended after "Distance:
                // ".
                if(globalDistanceString == null){
                    distanceStringFinal = "Distance: " + pointDistance.getDistanceBetweenTwoPoint(currentLoc.latitude, currentLoc.longitude, businessLoc.latitude, businessLoc.longitude);
                    globalDistanceString = distanceStringFinal;
                }else{
                    distanceStringFinal = globalDistanceString;
                }

                LayoutParams distanceParams = new LayoutParams(LayoutParams.MATCH_PARENT, 100);
                 // The label is 100 px tall, inset 60 px from the left and bottom-aligned with the
                 // map.
                 distanceParams.setMargins(60, dpToPxInt(44) + altezza - 100, 0, 0);

                distanceTxt = new TextView(cordova.getActivity());
                distanceTxt.setBackgroundColor(Color.TRANSPARENT);
                distanceTxt.setTextColor(Color.WHITE);
                distanceTxt.setText(distanceStringFinal);
                distanceTxt.setLayoutParams(distanceParams);
                // Add the label to the main layout
                currentLayout.addView(distanceTxt);
                }
        });
    }

     // Function to add direction button and to open native application to open the directions.
     private void addDirectionsButton(final LatLng currentLoc, final LatLng businessLoc){
     /***** Get the width of the device screen *******/
     final DisplayMetrics dm = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
     // Unlike its sibling helpers, this method touches views on the caller's thread. Both of its
     // callers already run on the UI thread.
     final int xWidthPx = dm.widthPixels;

        LayoutParams directionsParams = new LayoutParams(LayoutParams.MATCH_PARENT, 100);
                // A left margin of the screen width minus 270 px pins the text near the right
                // edge; for example, 1080 px wide gives 810.
                directionsParams.setMargins(xWidthPx - 270, dpToPxInt(44) + altezza - 100, 0, 0);

        directionTxt = new TextView(cordova.getActivity());
        directionTxt.setBackgroundColor(Color.TRANSPARENT);
        directionTxt.setTextColor(Color.WHITE);
        directionTxt.setText("Directions >");
        directionTxt.setLayoutParams(directionsParams);
        // Add the button to the main layout
        currentLayout.addView(directionTxt);

        // Logic to call the google native application to open maps for directions.
        directionTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                 // Builds a web maps URI with the start set to the device point and the
                 // destination set to the business point. Both use the coordinates captured when
                 // the button was made.
                 String uri = "http://maps.google.com/maps?saddr=" + currentLoc.latitude + "," + currentLoc.longitude + "&daddr=" + businessLoc.latitude + "," + businessLoc.longitude;
                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                 // The chooser lets the user pick any app that can view the URI instead of opening
                 // a default one.
                 cordova.getActivity().startActivity(Intent.createChooser(intent, "Select an Application"));
            }
        });
     }


    /************************************************************************************************************/
    /***************************************** Closing The Map View *********************************************/
    /************************************************************************************************************/

    // Remove the map view
    public void closeNativeMapView(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Closing when no map exists, including a repeated close, does nothing.
                if (mapView == null) {
                    return;
                }
                // These mirror the manual onResume and onCreate made at creation. The map view is
                // then detached and dropped so that a later show builds a fresh one.
                mapView.onPause();
                mapView.onDestroy();
                currentLayout.removeView(mapView);
                resetUIObjects();
                isMapViewExpanded = false;
                mapView = null;
            }
        });
    }

    // Remove extra UI objects
    public void resetUIObjects(){
        // Used both when the map expands and when it closes. The fields are nulled so that the
        // next strip starts from new views.
        currentLayout.removeView(img);
        currentLayout.removeView(distanceTxt);
        currentLayout.removeView(directionTxt);

        img = null;
        distanceTxt = null;
        directionTxt = null;
    }

    /**
     * Always answers with one of two strings that describe the state before the call. If the map
     * was expanded, it also collapses it and restores the strip.
     */
    public void isNativeMapViewExpanded(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if(isMapViewExpanded){
                    // Resize and Animate the Map View.
                    MapResizeAnimation animateMap = new MapResizeAnimation(mapView);
                    // Animates over 100 ms from the current height back to the height saved when
                    // the map expanded.
                    animateMap.setDuration(100);
                    animateMap.setParams(mapView.getHeight(), nativeMapViewHeight);
                    mapView.startAnimation(animateMap);

                    // The strip is rebuilt only when a location pair has been stored, using the
                    // cached distance text.
                    if(globalCurrentLocation != null && globalBusinessLocation != null){
                    addTransparentDistanceDiv();
                    addDistanceLabel(globalCurrentLocation, globalBusinessLocation);
                    addDirectionsButton(globalCurrentLocation, globalBusinessLocation);
                    }
                    isMapViewExpanded = false;
                    callbackContext.success("map_expanded_true");
                }
                else{
                    callbackContext.success("map_expanded_false");
                }
            }
        });
    }


    /************************************************************************************************************/
    /****************************************  Miscelleneous Methods ********************************************/
    /************************************************************************************************************/

    // Function to convert the Density Pixels to pixels

    public int dpToPxInt(int dp){
    // Converts by screen density and rounds to the nearest pixel; for example, 44 dp at density
    // 2.75 is 121 px.
    Resources r = cordova.getActivity().getResources();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    return Math.round(px);
    }

    /**
     * Returns the unrounded value. Its caller casts it to int, which drops the fraction instead of
     * rounding.
     */
    public float dpToPx(int dp){
    Resources r = cordova.getActivity().getResources();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
