package com.garledor.EmbeddedWebView;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AppsmeAnalytics {

	/**
	 * Posts the event as JSON to appDomain + "/analytics" on a thread of its own, since Android
	 * refuses network on the main thread; any failure is only logged.
	 */
	public static void sendAppsmeAnalyticsRequest(final JSONObject event, final String appDomain) {
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(appDomain + "/analytics").openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setDoOutput(true);
					OutputStream body = connection.getOutputStream();
					body.write(event.toString().getBytes(StandardCharsets.UTF_8));
					body.close();
					Log.d("analytics", "Analytics response code: - " + connection.getResponseCode());
				} catch (Exception e) {
					Log.e("analytics", "Error sending the analytics request: - " + e.toString());
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

}
