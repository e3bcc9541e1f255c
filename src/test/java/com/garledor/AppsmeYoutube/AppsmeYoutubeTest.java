/*
 * Robolectric tests for the YouTube plugin's two actions. Starting a video must launch an activity
 * for result that carries the developer key and the video id. Closing must finish that activity by
 * its request code, and bad input must fail without launching anything. A shadow Activity records
 * each request code passed to finishActivity in a static list, so the close can be checked without
 * a real player.
 */
package com.garledor.AppsmeYoutube;

import static com.garledor.PluginHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garledor.PluginHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsmeYoutubeTest.FinishRecordingActivity.class)
public class AppsmeYoutubeTest {

    /**
     * This shadow replaces finishActivity for every Activity in these tests. Its list is static
     * and shared across tests, so it is cleared just before the call it checks.
     */
    @Implements(Activity.class)
    public static class FinishRecordingActivity extends ShadowActivity {
        static final List<Integer> finished = new ArrayList<>();

        @Implementation
        protected void finishActivity(int requestCode) {
            finished.add(requestCode);
        }
    }

    @Test
    public void startPlaysTheVideoForResultAndCloseFinishesIt() throws Exception {
        Activity activity = PluginHost.startActivity();
        CordovaPlugin plugin = PluginHost.open(AppsmeYoutube.class.getName(), activity);

        List<PluginResult> results = call(plugin, "startAppsmeYoutubevideo",
                new JSONArray("[{'android_key':'KEY','video_id':'abc123'}]"));
        assertEquals(PluginResult.Status.OK, results.get(0).getStatus());
        assertEquals("Running Video with Success", results.get(0).getMessage());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the one the close action is later expected to finish.
        assertEquals(1, started.requestCode);
        assertEquals("KEY", started.intent.getStringExtra("developer_key"));
        assertEquals("abc123", started.intent.getStringExtra("video_id"));

        // Cleared here so that only the finishes caused by the close call are counted.
        FinishRecordingActivity.finished.clear();
        // Close sends no reply to its callback.
        assertTrue(call(plugin, "closeAppsmeYoutubeVideo", new JSONArray()).isEmpty());
        assertEquals(List.of(1), FinishRecordingActivity.finished);
    }

    @Test
    public void anEmptyOrMissingKeyOrVideoIdRepliesTheFailedCheck() throws Exception {
        Activity activity = PluginHost.startActivity();
        CordovaPlugin plugin = PluginHost.open(AppsmeYoutube.class.getName(), activity);
        // Each case pairs an argument with the exact error text. The missing-key text is
        // org.json's own getString exception message, so that failure reaches the caller as the
        // exception's message.
        String[][] cases = {
            {"[{'android_key':'','video_id':'abc'}]", "No valid android key present with the request, cannot start the video"},
            {"[{'android_key':'KEY','video_id':''}]", "No video id present with the request, cannot start the video"},
            {"[{'video_id':'abc'}]", "No value for android_key"},
        };
        for (String[] c : cases) {
            List<PluginResult> results = call(plugin, "startAppsmeYoutubevideo", new JSONArray(c[0]));
            assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
            assertEquals(c[1], results.get(0).getMessage());
        }
        // None of the cases may start the player.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
