/*
 * Detects an OpenTable booking confirmation from a finished page URL and reports it.
 * checkBookingAnalytics splits the URL at "?" and "&". If any piece contains any analytics_keys
 * entry, checkForAnalyticsValue builds an event with id, platform and event name and copies in the
 * query parameters that contain an analytics_keys_value entry. It then sends the event through
 * AppsmeAnalytics. The check runs for every finished page, so each matching page sends again.
 */
package com.garledor.EmbeddedWebView;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenTableAnalytics extends EmbeddedWebView {
	
	public static void checkBookingAnalytics(JSONObject obj, String url) {
		if (obj.has("track_analytics") && obj.has("analytics_keys")) {
			try {
				if (obj.getBoolean("track_analytics")) {
					JSONArray jsonKeysArray = obj.getJSONArray("analytics_keys");
					String[] splittedUrl = getArrayFromUrl(url); 
					if (checkIfConfirmContained(jsonKeysArray, splittedUrl)) {
						checkForAnalyticsValue(obj, splittedUrl);
					}
				}
			} catch (Exception e) {
				Log.e("analytics", "L'errore e proprio qui");
				e.printStackTrace();
			}
		}
	}
	
	private static String[] getArrayFromUrl(String url) {
		// For example, "site/confirm?rid=5&covers=2" becomes ["site/confirm", "rid=5",
		// "covers=2"]; the path piece is searched as well.
		return url.split("[?&]");
	}
	
	private static Boolean checkIfConfirmContained(JSONArray jsonKeyArray, String[] splittedUrl) {
		try {
			for (int i = 0; i < jsonKeyArray.length(); i++) {
				String keyToSearch = jsonKeyArray.getString(i);
				Log.e("analytics", "Printing key to search: - " + keyToSearch);
				for (String urlString : splittedUrl) {
					Log.e("analytics", "Printing url params: - " + urlString);
					// A substring match on any piece is enough, and the first hit ends the search.
					if (urlString.contains(keyToSearch)) {
						return true;
					} 
				}
			}
		} catch (Throwable t) {
			Log.e("analytics", "Printing error from analytics: - " + t.toString());
		}
		return false;
	}
	
	private static void checkForAnalyticsValue(JSONObject mainObj, String[] splittedUrl) {
		JSONObject paramObj = new JSONObject();
		String appDomain;
			try {
				// If the domain or the id is missing, getString throws and nothing is sent.
				appDomain = mainObj.getString("analytics_app_domain"); 
				paramObj.put("id", mainObj.getString("analytics_app_id"));
				paramObj.put("platform", "android_smartphone");
				paramObj.put("event", "booking_confirmed_opentable");
				 
			} catch (Throwable t) {
				Log.e("analytics", "Error creating the json object to send: - " + t.toString());
				return;
			}
		
			try{
				if (mainObj.has("analytics_keys_value")) {
					if (mainObj.getJSONArray("analytics_keys_value") != null) {
						JSONArray keysToCheckArray = mainObj.getJSONArray("analytics_keys_value");
						for (int i = 0; i < keysToCheckArray.length(); i++) {
							String keyToSearch = keysToCheckArray.getString(i);
							for (String urlString : splittedUrl) {
								// Only pieces with "=" are copied. The split is at the first "=",
								// so "covers=2" adds covers:"2", and a repeated name overwrites
								// the earlier value.
								if (urlString.contains(keyToSearch) && urlString.contains("=")) {
									String[] splittedKey = getArrayFromParam(urlString);
									paramObj.put(splittedKey[0], splittedKey[1]);
								
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// A failure here stops further copying, but the event is still sent with the
				// fields already added.
				Log.e("analytics", "Error checking for value in url parameters" + t.toString());
			}
		AppsmeAnalytics.sendAppsmeAnalyticsRequest(paramObj, appDomain);
	}
	
	private static String[] getArrayFromParam(String param) {
		return param.split("=", 2);
	}

}
