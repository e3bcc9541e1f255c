/*
 * Cordova plugin that plays a YouTube video in the standalone player activity and can close that
 * player again. execute sends "startAppsmeYoutubevideo" to startAppsmeYoutubeVideo, which reads
 * android_key and video_id from the first argument object. It starts the player for result with
 * request code 1 and reports either OK or the exception message as an error.
 * "closeAppsmeYoutubeVideo" finishes the activity started with that same code 1, so the two codes
 * must stay equal.
 */
package com.garledor.AppsmeYoutube;

import android.content.Intent;

import com.estimote.sdk.internal.Preconditions;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsmeYoutube extends CordovaPlugin {

	/**
	 * Holds the result last sent and is replaced on every start request.
	 */
	PluginResult appsmeYoutubeResult;

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		if (action.equals("startAppsmeYoutubevideo")) {
			startAppsmeYoutubeVideo(data.getJSONObject(0),callbackContext);
		}else if (action.equals("closeAppsmeYoutubeVideo")){
			// Closes the activity launched with request code 1 in startAppsmeYoutubeVideo; no
			// result is sent back to JavaScript for this action.
			cordova.getActivity().finishActivity(1);
		}else {
			return false;
		}
		return true;
	}

	public void startAppsmeYoutubeVideo(JSONObject mainObj, CallbackContext callbackContext){
		try{
			String androidKey = mainObj.getString("android_key");
			// A missing key makes getString throw, which goes to the catch below, so these checks
			// mainly reject an empty string.
			Preconditions.checkNotNull(androidKey, "No android key present with the request, cannot start the video");
			Preconditions
					.checkArgument(androidKey.length() > 0, "No valid android key present with the request, cannot start the video");
			String videoId = mainObj.getString("video_id");
			Preconditions.checkNotNull(videoId, "No video id present with the request, cannot start the video");
			Preconditions.checkArgument(videoId.length() > 0, "No video id present with the request, cannot start the video");
			// Starts playback 1000 ms into the video with autoplay on and lightbox mode off.
			Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(this.cordova.getActivity(), androidKey, videoId, 1000, true, false);
			cordova.getActivity().startActivityForResult(videoIntent, 1); 
			// OK means only that the player activity was launched, not that playback succeeded or
			// ended.
			appsmeYoutubeResult = new PluginResult(PluginResult.Status.OK,"Running Video with Success");
			callbackContext.sendPluginResult(appsmeYoutubeResult);
			}catch(Exception e){
				// Every failure, whether a missing JSON key or a failed precondition, becomes an
				// error result carrying the exception message.
				appsmeYoutubeResult = new PluginResult(PluginResult.Status.ERROR,e.getMessage() );
				callbackContext.sendPluginResult(appsmeYoutubeResult);
		    }
	}

}
