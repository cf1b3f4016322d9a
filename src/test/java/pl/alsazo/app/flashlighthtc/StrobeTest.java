/*
 * Checks strobe timing to the millisecond on a device with a flash and with auto-on saved as off.
 * holds() pins each switch: the LED keeps its state for millis - 1 ms and flips exactly at millis,
 * and chained calls step through the phases in turn. At frequency 7 a phase lasts 175 ms lit and
 * 500 ms dark, and frequency 3 doubles both. A paused activity keeps strobing at a quarter of the
 * speed.
 */
package pl.alsazo.app.flashlighthtc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the strobe, its delays from scheduleFlash and its run in the background. */
@RunWith(RobolectricTestRunner.class)
public class StrobeTest {
    @Before
    public void flashDeviceWithoutAutoOn() {
        Host.addFlash();
        Host.prefs().edit().putBoolean("autoOnStatus", false).apply();
    }

    /** Checks that the LED holds its state for millis - 1 ms and then switches. */
    static void holds(boolean lit, long millis) {
        assertEquals(lit, Host.ledOn());
        Host.idle(millis - 1);
        assertEquals(lit, Host.ledOn());
        Host.idle(1);
        assertEquals(!lit, Host.ledOn());
    }

    @Test
    public void flashingButtonStrobesAtFrequency7AndFourTimesSlowerInTheBackground() throws Exception {
        ActivityController<FullscreenActivity> controller = Host.start();
        FullscreenActivity activity = controller.get();
        activity.showOptionButton.performClick();

        activity.flashingIconButton.performClick();
        assertEquals(7, activity.freqSeekBar.getProgress());
        holds(true, 175);
        holds(false, 500);

        // Pausing leaves the activity alive, not finishing, so the strobe keeps running.
        controller.pause();
        assertFalse(activity.isFinishing());
        // The lit phase already under way keeps its 175 ms. The phases after it run four times
        // longer: 500 * 4 = 2000 ms dark and 175 * 4 = 700 ms lit.
        holds(true, 175);
        holds(false, 2000);
        holds(true, 700);
        controller.resume();

        // A second click turns the strobe off and sets the frequency back to 0; 5000 ms is longer
        // than any phase above, so the LED must stay dark.
        activity.flashingIconButton.performClick();
        assertEquals(0, activity.freqSeekBar.getProgress());
        Host.idle(5000);
        assertFalse(Host.ledOn());
        assertFalse(activity.torchActive);
    }

    @Test
    public void seekBarSetsTheFrequency() throws Exception {
        FullscreenActivity activity = Host.start().get();
        activity.freqSeekBar.setProgress(3);
        // setProgress does not end a touch, so the stop-tracking call is made by hand, as
        // releasing the thumb would.
        shadowOf(activity.freqSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.freqSeekBar);
        // Frequency 3 gives 350 ms lit and 1000 ms dark.
        holds(true, 350);
        holds(false, 1000);
    }

    @Test
    public void screenAndLedStrobeKeepsBothModesAndTurnsTheLedOff() throws Exception {
        FullscreenActivity activity = Host.start().get();
        activity.screenLedModeButton.performClick();
        activity.showOptionButton.performClick();

        activity.flashingIconButton.performClick();

        assertEquals(3, activity.mode);
        holds(true, 175);
        assertEquals(3, activity.mode);
        // After holds the LED has just gone dark, yet the mode is still 3 and the screen
        // background is black.
        assertEquals(android.graphics.Color.BLACK, LightTest.background(activity));
    }
}
