/*
 * Robolectric tests for the colour picker, the options button that shows the mode and setting
 * panels, and the sound, vibration and auto-on buttons. Each test runs on a device with a flash
 * and auto-on off, starts the main activity and clicks the controls. It then checks the saved
 * preferences, the icons' source drawables, the view colours, and the shadow vibrator and media
 * player. Colour and strobe are tied to the light itself: picking a colour moves the app to screen
 * mode, and hiding the options stops the flashing.
 */
package pl.alsazo.app.flashlighthtc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 7: the screen colour, the options panels and the settings buttons. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    @Before
    public void flashDeviceWithoutAutoOn() {
        Host.addFlash();
        // Auto-on off keeps the light dark until a test presses the switch.
        Host.prefs().edit().putBoolean("autoOnStatus", false).apply();
    }

    static int color(View view) {
        // Colours are read from the plain ColorDrawable backgrounds of buttons and picker rows.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void colourPickIsSavedShownUsedAndLeavesLedMode() throws Exception {
        FullscreenActivity activity = Host.start().get();
        activity.colorPickerButton.performClick();
        // The idle lets the picker dialog finish showing before its list is read.
        Host.idle(0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(8, list.getAdapter().getCount());
        // The adapter builds a row outside the list, so its name and swatch can be checked; row 3
        // is blue.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals(activity.getString(R.string.blue), ((TextView) row.findViewById(R.id.colorName)).getText().toString());
        assertEquals(Color.BLUE, color(row.findViewById(R.id.colorImage)));

        shadowOf(list).performItemClick(3);
        Host.idle(0);

        // One pick saves the colour, paints the picker button, and leaves LED mode for screen mode
        // 2 with a toast.
        assertEquals(Color.BLUE, Host.prefs().getInt("screenColor", 0));
        assertEquals(Color.BLUE, color(activity.colorPickerButton));
        assertEquals(2, activity.mode);
        assertEquals(activity.getString(R.string.screen_flashlight), ShadowToast.getTextOfLatestToast());
        Host.press(activity.switchFlashLightButton);
        assertEquals(Color.BLUE, LightTest.background(activity));
    }

    @Test
    public void pickerOpensOnTheRowOfTheSavedColour() throws Exception {
        // The picker's rows in order; the index of each entry is the row that its saved colour
        // must select.
        int[] rows = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.rgb(0xff, 0xff, 0xe5), Color.rgb(0xdd, 0xf6, 0xff)};
        for (int row = 0; row < rows.length; row++) {
            Host.prefs().edit().putInt("screenColor", rows[row]).apply();
            FullscreenActivity activity = Host.start().get();
            activity.colorPickerButton.performClick();
            // Opening the picker selects the saved colour's row, and the button already shows that
            // colour.
            assertEquals(row, activity.colorSpinner.getSelectedItemPosition());
            assertEquals(rows[row], color(activity.colorPickerButton));
        }
    }

    @Test
    public void optionsButtonShowsAndHidesThePanelsAndStopsTheStrobe() throws Exception {
        FullscreenActivity activity = Host.start().get();
        // The mode panel starts hidden.
        assertEquals(View.INVISIBLE, activity.modeLayout.getVisibility());
        activity.showOptionButton.performClick();
        assertEquals(View.VISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.flashingIconButton.getVisibility());

        // The strobe is started before the options are hidden, so hiding them must stop it.
        activity.flashingIconButton.performClick();
        activity.showOptionButton.performClick();

        assertEquals(View.INVISIBLE, activity.modeLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.settingLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.flashingIconButton.getVisibility());
        // A frequency of 0 means the strobe stopped. The LED is still off after 5000 ms, so no
        // flash was left scheduled.
        assertEquals(0, activity.flashFrequency);
        Host.idle(5000);
        assertFalse(Host.ledOn());
    }

    @Test
    public void settingButtonsToggleSaveSwitchIconsAndSoundAndVibrationFollow() throws Exception {
        // Gives every media source a 40 ms duration so the shadow player can prepare and start the
        // click sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(40, 0));
        FullscreenActivity activity = Host.start().get();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        Host.press(activity.switchFlashLightButton);
        // With sound and vibration both on, a press vibrates for 110 ms and starts the click
        // player.
        assertEquals(110, vibrator.getMilliseconds());
        MediaPlayer click = activity.clickPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(click).getState());

        activity.soundButton.performClick();
        activity.vibrateButton.performClick();
        Host.press(activity.switchFlashLightButton);
        // Once both are off, the press adds no 110 ms vibration: the last one recorded is 100 ms.
        // The click player is also not replaced.
        assertEquals(100, vibrator.getMilliseconds());
        assertSame(click, activity.clickPlayer);
        assertFalse(Host.prefs().getBoolean("soundStatus", true));
        assertFalse(Host.prefs().getBoolean("vibrateStatus", true));
        assertEquals(R.drawable.sound_off2, shadowOf(activity.soundButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vibrate_off, shadowOf(activity.vibrateButton.getDrawable()).getCreatedFromResId());

        // Each auto-on click flips and saves the flag and swaps the icon; switching it off also
        // shows a toast.
        activity.autoOnButton.performClick();
        assertTrue(Host.prefs().getBoolean("autoOnStatus", false));
        assertEquals(R.drawable.auto_on, shadowOf(activity.autoOnButton.getDrawable()).getCreatedFromResId());
        activity.autoOnButton.performClick();
        assertEquals(activity.getString(R.string.automatic_launch_turned_off), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.prefs().getBoolean("autoOnStatus", true));
        assertEquals(R.drawable.auto_off, shadowOf(activity.autoOnButton.getDrawable()).getCreatedFromResId());
    }
}
