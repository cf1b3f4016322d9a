/*
 * Robolectric tests for the banner, the consent choice, the interstitial wait and the screen-view
 * hit. Each test stores a consent answer and a launch count in shared preferences, then starts the
 * main activity through Host. It then reads the AdView's request, the newest dialog, the next
 * started activity or the log. Host.idle runs the main looper, so delayed work and ad callbacks
 * happen inside the test.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 16: banner, consent, interstitial and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Stores launch - 1 as viewCounter, because a start raises the count by one. For example,
     * launch(7) stores 6 and the activity runs as launch 7.
     */
    static FullscreenActivity launch(int launch) throws Exception {
        Host.prefs().edit().putInt("viewCounter", launch - 1).apply();
        return Host.start().get();
    }

    /**
     * Writes the answer where the consent code reads it: the file consent, under the key
     * consent_status.
     */
    static void consent(String status) {
        Host.context().getSharedPreferences("consent", 0).edit().putString("consent_status", status).apply();
    }

    /** The "npa" extra of the banner's request, or "none" when no banner was requested. */
    static String npa(FullscreenActivity activity) {
        // Also checks that the activity's adRequest is the very request the banner loaded. A
        // request without the npa extra yields "null", a request with it yields its value such as
        // "1", and no request at all yields "none".
        AdRequest request = ((AdView) activity.findViewById(R.id.adView)).getRequest();
        assertSame(activity.adRequest, request);
        return request == null ? "none" : String.valueOf(request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    static void pickConsent(int answer) {
        // Clicks the row at position answer in the newest list dialog; row 0 leads to the "null"
        // extra and row 1 to "1", as the first test shows. The idle lets the answer's work run.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, answer, answer);
        Host.idle(0);
    }

    @Test
    public void consentAnswerDecidesPersonalisedOrNonPersonalisedBanners() throws Exception {
        // No consent is stored yet, so launch 7 asks first and loads no banner until a row is
        // picked.
        FullscreenActivity activity = launch(7);
        assertEquals("none", npa(activity));
        pickConsent(1);
        assertEquals("1", npa(activity));
        // The answer is kept, so the next launch loads the same kind of banner without asking
        // again.
        assertEquals("1", npa(launch(8)));

        activity = launch(9);
        activity.infoButton.performClick();
        // The info dialog's negative button reopens the consent list, which lets the earlier
        // answer be changed.
        DialogsTest.press(DialogInterface.BUTTON_NEGATIVE);
        pickConsent(0);
        assertEquals("null", npa(activity));
        assertEquals("null", npa(launch(10)));

        // A stored UNKNOWN makes the app ask again, and cancelling that dialog falls back to the
        // extra "1".
        consent("UNKNOWN");
        activity = launch(11);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle(0);
        assertEquals("1", npa(activity));
    }

    @Test
    public void adsOnlyOnLaunches7To99AndFrom103UnlessTurnedOff() throws Exception {
        consent("PERSONALIZED");
        // Each side of the ad ranges is tested: 6 and 7, 99 and 100, 102 and 103.
        int[] withAds = {7, 99, 103};
        int[] withoutAds = {1, 6, 100, 102};
        for (int launch : withAds) {
            FullscreenActivity activity = launch(launch);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
            assertEquals("null", npa(activity));
        }
        for (int launch : withoutAds) {
            FullscreenActivity activity = launch(launch);
            assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
            assertEquals("none", npa(activity));
        }
        // The no-ads switch overrides a launch number that lies inside the ad range.
        Host.prefs().edit().putBoolean("noAdsKey", true).apply();
        assertEquals("none", npa(launch(50)));
    }

    @Test
    public void failedInterstitialEndsTheWaitAndOpensTheCompassOnlyForTheCompassButton() throws Exception {
        consent("PERSONALIZED");
        // With auto-on off the light starts dark, so the two presses at launch 9 mean on and then
        // off.
        Host.prefs().edit().putBoolean("autoOnStatus", false).apply();
        FullscreenActivity activity = launch(7);
        activity.compassButton.performClick();
        // The wait dialog appears at once. Idling with no delay lets the interstitial's load fail,
        // which closes the dialog and opens the compass.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ads_loading), shadowOf((AlertDialog) wait).getTitle().toString());
        assertTrue(wait.isShowing());
        Host.idle(0);
        assertFalse(wait.isShowing());
        assertEquals(Compass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = launch(8);
        // When started from the options button, the same wait ends by the 5000 ms idle without
        // starting any screen.
        activity.showOptionButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());
        Host.idle(5000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity = launch(9);
        // Switching the light on and off again also brings up the wait, which ends the same way
        // with nothing started.
        Host.press(activity.switchFlashLightButton);
        Host.press(activity.switchFlashLightButton);
        assertEquals(activity.getString(R.string.ads_loading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Host.idle(5000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adsTurnedBackOnWaitForNoInterstitialUntilTheNextLaunch() throws Exception {
        consent("PERSONALIZED");
        Host.prefs().edit().putBoolean("noAdsKey", true).apply();
        FullscreenActivity activity = launch(7);
        // The long press turns ads back on during a launch that began with them off. No
        // interstitial was loaded, so the compass opens without any wait dialog.
        activity.infoButton.performLongClick();
        assertTrue(activity.shouldShowAds());
        activity.compassButton.performClick();
        Host.idle(0);
        assertEquals(Compass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void interstitialWaitTimesOutAfter4610MsAndThenOpensTheCompass() throws Exception {
        consent("PERSONALIZED");
        FullscreenActivity activity = launch(7);
        // An ad server that never answers.
        activity.interstitialAd.setAdListener(null);
        activity.compassButton.performClick();
        // At 4609 ms the wait is still open and nothing has started. One more millisecond reaches
        // the 4610 ms limit, which closes the dialog and opens the compass.
        Host.idle(4609);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.idle(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Compass.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenViewReachesTheApplicationsTracker() throws Exception {
        // Starting the activity alone must send the main screen view through the application's
        // Tracker, which shows in the log under the tag Tracker.
        Host.start();
        assertTrue(DialogsTest.logged("&cd=Main screen, &t=screenview"));
    }
}
