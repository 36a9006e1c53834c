/*
 * Robolectric tests of the preview screen's ad placeholders: the banner bar, the remove-ads prompt
 * and the fresh prompt that Retry brings up, the absence of both once the purchase flag is set,
 * and a back press that closes the prompt only after the app has been idle.
 */
package com.ralnevex.nosoundsringtones;

import static com.ralnevex.nosoundsringtones.activities.RingtonePreviewActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevex.nosoundsringtones.activities.RingtonePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// So that the app's own clock calls read Robolectric's clock.
@Config(instrumentedPackages = {"common", "com.ralnevex.nosoundsringtones.activities"})
public class AdsTest {
    @Test
    public void openingShowsTheBannerAndThePromptWhoseRetryShowsAFreshOne() {
        RingtonePreviewActivity activity = start(0, false);
        LinearLayout banner = activity.findViewById(R.id.adViewBanner);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.remove_ads), shadowOf(prompt).getMessage().toString());
        // Pressing Retry closes the old dialog. Idling the main looper then runs any work that was
        // posted, so the newest dialog seen afterwards is a new instance that is showing.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog fresh = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(prompt, fresh);
        assertFalse(prompt.isShowing());
        assertTrue(fresh.isShowing());
    }

    @Test
    public void noAdsOnceRemoveAdsIsPurchased() {
        // This field is package-private and the test shares its package. Robolectric creates a new
        // application for each test, so the flag does not carry over into other tests.
        MyApplications.getInstance().removeAdsPurchased = true;
        RingtonePreviewActivity activity = start(0, false);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.adViewBanner)).getChildCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backDismissesThePromptOnlyAfterThirtySecondsIdle() {
        // Pressed right after opening, so the prompt stays up.
        start(0, false).onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        RingtonePreviewActivity activity = start(0, false);
        // This moves the clock 31 s past the time BaseActivity.onResume stamped into
        // lastActiveTime, which is more than the thirty seconds in the test name. The back press
        // that follows closes the prompt.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
