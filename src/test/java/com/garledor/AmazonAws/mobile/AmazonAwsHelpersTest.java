/*
 * Robolectric unit tests for three helpers: Play Services detection, readable byte sizes, and SNS
 * topic naming and subscription state. Each test builds its own input and checks only return
 * values, so no test depends on another.
 */
package com.garledor.AmazonAws.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.garledor.AmazonAws.mobile.push.SnsTopic;
import com.garledor.AmazonAws.mobile.util.GoogleApiUtils;
import com.garledor.AmazonAws.mobile.util.StringFormatUtils;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonAwsHelpersTest {

    @Test
    public void playServicesAreNotAvailableWithoutThePlayServicesApp() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Only the manifest metadata key is set and no Play Services package is installed, so the
        // check is expected to report the services unavailable.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(GoogleApiUtils.isGooglePlayServicesAvailable(context));
    }

    @Test
    public void bytesAreShownInTheFirstUnitUnder512() {
        assertEquals("0.10 KB", StringFormatUtils.getBytesString(100, true));
        // 614400 bytes is 600 KB, which is not under 512, so the size moves up to MB: 600 / 1024 =
        // 0.586, shown as 0.59.
        assertEquals("0.59 MB", StringFormatUtils.getBytesString(614400, true));
        // 512L << 40 is 512 TB, past the last unit, and is expected as the infinity sign.
        assertEquals("\u221e", StringFormatUtils.getBytesString(512L << 40, true));
        // One byte less stays in TB, and with false it is expected as a whole number, 512 TB.
        assertEquals("512 TB", StringFormatUtils.getBytesString((512L << 40) - 1, false));
    }

    @Test
    public void topicNameIsAfterTheLastColonAndSubscribedNeedsAnArn() {
        // The display name is the text after the last colon, and a name with no colon is kept
        // whole.
        assertEquals("news", new SnsTopic("arn:aws:sns:eu-west-1:123:news", null).getDisplayName());
        assertEquals("plain", new SnsTopic("plain", null).getDisplayName());
        // A null or empty subscription ARN means not subscribed, and a non-empty one is expected
        // to count as subscribed.
        assertFalse(new SnsTopic("a:b", null).isSubscribed());
        assertFalse(new SnsTopic("a:b", "").isSubscribed());
        assertTrue(new SnsTopic("a:b", "arn:aws:sns:eu-west-1:123:news:1").isSubscribed());
    }
}
