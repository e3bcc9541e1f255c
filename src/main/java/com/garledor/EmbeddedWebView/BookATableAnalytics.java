/*
 * Builds a BookATable "booking confirmed" analytics event and passes it to
 * AppsmeAnalytics.sendAppsmeAnalyticsRequest with the configured app domain. The party size comes
 * from the last integer in the covers text that the page returns through the WebView JavaScript
 * bridge.
 */
package com.garledor.EmbeddedWebView;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BookATableAnalytics extends EmbeddedWebView {
	
	public static void startSendBookATableAnalyticsRequest(JSONObject obj, String coversString) {
		JSONObject sendingObj = new JSONObject();
		String appDomain = "";
		try {
			 // Missing config keys fall back to empty strings; if building the object throws, the
			 // method logs the error and returns without sending.
			 appDomain = (obj.has("analytics_app_domain")) ? obj.getString("analytics_app_domain") : "";
			sendingObj.put("id", (obj.has("analytics_app_id")) ? obj.getString("analytics_app_id") : "");
			sendingObj.put("platform", "android_smartphone");
			sendingObj.put("event", "booking_confirmed_bookatable");
			sendingObj.put("PartySize", getValueFromCoversString(coversString));
		} catch (Exception e) {
			Log.e("BookATable", "Error building analytics object");
			return;
		}
		AppsmeAnalytics.sendAppsmeAnalyticsRequest(sendingObj, appDomain);
	}
	
	private static String getValueFromCoversString(String coversString) {
		Pattern ptCovers = Pattern.compile("-?\\d+");
		Matcher matchDigits = ptCovers.matcher(coversString);
		String coversNoLetters = "";
		// Keeps only the last match, so "4 guests, table 12" yields "12"; text with no digits
		// yields "0".
		while (matchDigits.find()) {
			coversNoLetters = matchDigits.group();
		}
		return (coversNoLetters.equals("")) ? "0" : coversNoLetters;
	}

}
