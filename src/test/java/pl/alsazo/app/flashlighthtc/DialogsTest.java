/*
 * Robolectric tests for the info dialog, the long-press ads switch and the rate dialog. Each test
 * starts the main activity and drives a dialog through press, which clicks a button on the newest
 * alert dialog and runs the looper. It then checks the intent the activity started, the saved
 * preferences, the toast or the analytics log. The last test walks launch numbers through the rate
 * dialog to pin down how it moves the stored view counter.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 12: the info dialog, the ads switch and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The expected data of the store intents in both the info and the rate dialog tests.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=pl.alsazo.app.flashlighthtc";

    /**
     * Returns the dialog that was clicked, so a test can keep it or show it again.
     */
    static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle(0);
        return dialog;
    }

    static boolean logged(String text) {
        // Hits are matched as substrings of the messages logged under the tag Tracker.
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void infoDialogOpensStorePolicyAndConsentForm() throws Exception {
        FullscreenActivity activity = Host.start().get();
        activity.infoButton.performClick();
        assertEquals(activity.getString(R.string.flashlight_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(logged("&cd=Info screen"));

        // Positive opens the store page and neutral the policy page. Negative, labelled for
        // privacy, replaces the info dialog with a two-row list: the same consent choice that
        // AdsTest answers.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        activity.infoButton.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://www.flashlight-app.example/app/policy/?package=pl.alsazo.app.flashlighthtc",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.infoButton.performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GDPR Privacy", info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(info, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    @Test
    public void longPressOnInfoTogglesAndSavesAds() throws Exception {
        FullscreenActivity activity = Host.start().get();
        // Each long press flips noAdsKey, saves it at once and shows a toast. The second press
        // must store false, and the default of true means the check fails if nothing was saved.
        activity.infoButton.performLongClick();
        assertTrue(Host.prefs().getBoolean("noAdsKey", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ads disabled"));
        assertTrue(logged("&ea=No ADS button click"));
        activity.infoButton.performLongClick();
        assertEquals(false, Host.prefs().getBoolean("noAdsKey", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ads enabled"));
    }

    @Test
    public void rateDialogOnSwitchingOffOpensMailOrStore() throws Exception {
        // A stored 2 makes this launch 3, the first that offers the rate dialog. One press
        // switches the already lit light off and brings the dialog up.
        Host.prefs().edit().putInt("viewCounter", 2).apply();
        FullscreenActivity activity = Host.start().get();
        Host.idle(100);
        Host.press(activity.switchFlashLightButton);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@flashlight-app.example", mail.getDataString());

        // The same dialog is shown again so its negative button can be tested.
        rate.show();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());

        // Another on-off cycle builds no new dialog; the newest one is still the rate dialog from
        // before.
        Host.press(activity.switchFlashLightButton);
        Host.press(activity.switchFlashLightButton);
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogMovesTheCounterTo100Or103OnLaunches3To99() throws Exception {
        // Each pair is a launch number and the counter after one on-off cycle. Launch 2 only gains
        // the usual one. Launches 3 to 6 jump to 100, launches 7 to 99 jump to 103, and launch 100
        // lies past the range and stays at 100.
        int[][] launchThenCounter = {{2, 2}, {3, 100}, {6, 100}, {7, 103}, {99, 103}, {100, 100}};
        for (int[] expected : launchThenCounter) {
            // With auto-on off, the two presses light and then darken the light, so the second
            // press is the switch-off that may show the dialog.
            Host.prefs().edit().putInt("viewCounter", expected[0] - 1).putBoolean("autoOnStatus", false).apply();
            FullscreenActivity activity = Host.start().get();
            Host.press(activity.switchFlashLightButton);
            Host.press(activity.switchFlashLightButton);
            assertEquals(expected[1], Host.prefs().getInt("viewCounter", 0));
        }
    }
}
