/*
 * Checks the first launch on a device with a flash. Saved sound and view-count settings are read
 * at start, and the counter goes up by one. The LED comes on only after 100 ms of idle time, in
 * mode 1, with the LED mode button shown.
 */
package pl.alsazo.app.flashlighthtc;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the main screen opens from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsSavedSettingsCountsLaunchAndLightsAfter100Ms() throws Exception {
        Host.addFlash();
        // These are saved before start so the activity reads them while it is created; soundStatus
        // false should appear as sound_off2, while vibrate and auto-on, not saved here, should
        // show their on images.
        Host.prefs().edit().putBoolean("soundStatus", false).putInt("viewCounter", 4).apply();

        FullscreenActivity activity = Host.start().get();

        assertEquals(R.drawable.sound_off2, shadowOf(activity.soundButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vibrate_on, shadowOf(activity.vibrateButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.auto_on, shadowOf(activity.autoOnButton.getDrawable()).getCreatedFromResId());
        // The 4 saved before start plus this launch gives 5.
        assertEquals(5, Host.prefs().getInt("viewCounter", 0));
        assertFalse(Host.ledOn());
        Host.idle(100);
        assertTrue(Host.ledOn());
        assertEquals(1, activity.mode);
        assertEquals(View.VISIBLE, activity.ledModeButton.getVisibility());
    }
}
