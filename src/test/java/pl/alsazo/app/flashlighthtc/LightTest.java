/*
 * Robolectric tests for lighting with the switch in each mode, and for the fallbacks when the
 * flash is missing or fails. They also cover borrowing and restoring the system brightness, and
 * what leaving the main screen does. Every test starts with auto-on off and the user's brightness
 * at 120 in automatic mode, so the app lights only on a press and the tests can see those values
 * come back. The checks read camera 0's torch state, the screen view's background colour, the mode
 * buttons' background resource and the brightness settings.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 14 and 15: the switch, the modes, the brightness and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class LightTest {
    @Before
    public void autoOnOff() {
        // Without auto-on, the first press lights the light instead of turning it off.
        Host.prefs().edit().putBoolean("autoOnStatus", false).apply();
        // The user's own settings, which screen light must put back afterwards.
        Host.setBrightness(120, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    static int background(FullscreenActivity activity) {
        // The colour of the screen light, read from the background of the view with id screen.
        return ((ColorDrawable) activity.findViewById(R.id.screen).getBackground()).getColor();
    }

    static int selectedResId(View button) {
        // The drawable the button's background was made from, which tells selected mode buttons
        // from unselected ones.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void switchLightsLedScreenOrBothAndTurnsOff() throws Exception {
        Host.addFlash();
        FullscreenActivity activity = Host.start().get();

        // The default mode is LED only, so the screen stays as it is.
        Host.press(activity.switchFlashLightButton);
        assertTrue(Host.ledOn());
        Host.press(activity.switchFlashLightButton);
        assertFalse(Host.ledOn());

        // Screen-and-LED mode lights the torch and also paints the screen white.
        activity.screenLedModeButton.performClick();
        assertEquals(R.xml.selected_background, selectedResId(activity.screenLedModeButton));
        assertEquals(R.xml.noselected_background, selectedResId(activity.ledModeButton));
        Host.press(activity.switchFlashLightButton);
        assertTrue(Host.ledOn());
        assertEquals(Color.WHITE, background(activity));
        Host.press(activity.switchFlashLightButton);

        activity.screenModeButton.performClick();
        assertEquals(R.xml.selected_background, selectedResId(activity.screenModeButton));
        Host.press(activity.switchFlashLightButton);
        assertFalse(Host.ledOn());
        assertEquals(Color.WHITE, background(activity));
        // Screen mode switches the brightness to manual and raises it to 250.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Host.setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(250, Host.setting(Settings.System.SCREEN_BRIGHTNESS));

        // Turning the light off puts back exactly the 120 and the automatic mode set in autoOnOff.
        Host.press(activity.switchFlashLightButton);
        assertFalse(activity.torchActive);
        assertEquals(120, Host.setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Host.setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void withoutFlashTheSwitchLightsTheScreenAndLedButtonsAreHidden() throws Exception {
        FullscreenActivity activity = Host.start().get();
        // Even after 1000 ms of idling the torch is inactive and both LED buttons are gone, which
        // leaves screen mode selected.
        Host.idle(1000);
        assertFalse(activity.torchActive);
        assertEquals(View.GONE, activity.ledModeButton.getVisibility());
        assertEquals(View.GONE, activity.screenLedModeButton.getVisibility());
        assertEquals(R.xml.selected_background, selectedResId(activity.screenModeButton));

        Host.press(activity.switchFlashLightButton);
        assertEquals(Color.WHITE, background(activity));
        activity.screenModeButton.performClick();
        // Choosing screen mode on such a device only repeats the toast that just the screen can
        // light.
        assertEquals(activity.getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFlashThatFailsFallsBackToScreenLight() throws Exception {
        Host.addFlash();
        FullscreenActivity activity = Host.start().get();
        // The camera vanishes after start, so the press meets a torch call that fails.
        shadowOf(Host.context().getSystemService(CameraManager.class)).removeCamera("0");

        Host.press(activity.switchFlashLightButton);

        assertEquals(activity.getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        // Mode 2 is screen mode, as the selected screen button confirms, and the failed press
        // still lights the screen.
        assertEquals(2, activity.mode);
        assertEquals(Color.WHITE, background(activity));
        assertEquals(R.xml.selected_background, selectedResId(activity.screenModeButton));
    }

    @Test
    public void aFlashWithoutUsableCameraGivesScreenModeAtStart() throws Exception {
        // The feature flag is set but no camera is added, so preparing the flash fails during
        // start.
        shadowOf(Host.context().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, true);
        FullscreenActivity activity = Host.start().get();
        assertEquals(activity.getString(R.string.only_screen_light), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.mode);
        assertEquals(View.GONE, activity.ledModeButton.getVisibility());
    }

    @Test
    public void withoutWriteSettingsTheScreenModeButtonOpensThePermissionScreen() throws Exception {
        AppOpsManager appOps = Host.context().getSystemService(AppOpsManager.class);
        // Refusing the write-settings op leaves the app unable to change the brightness.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<FullscreenActivity> controller = Host.start();
        FullscreenActivity activity = controller.get();

        activity.screenModeButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        // The permission screen is opened for this package only.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        controller.pause().stop();
        // Leaving for the permission screen keeps the activity alive.
        assertFalse(activity.isFinishing());

        Host.press(activity.switchFlashLightButton);
        // Without the permission, the press leaves the brightness at 120.
        assertEquals(120, Host.setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void leavingClosesTheAppUnlessTheLedIsLit() throws Exception {
        Host.addFlash();
        ActivityController<FullscreenActivity> controller = Host.start();
        // With nothing lit, pausing finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());

        controller = Host.start();
        FullscreenActivity activity = controller.get();
        Host.press(activity.switchFlashLightButton);
        // The brightness is changed while the LED burns, and stopping still brings back the 120
        // from autoOnOff.
        Host.setBrightness(250, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        controller.pause().stop();
        // A lit LED keeps the activity running in the background, and only destroy turns the torch
        // off.
        assertFalse(activity.isFinishing());
        assertTrue(Host.ledOn());
        assertEquals(120, Host.setting(Settings.System.SCREEN_BRIGHTNESS));

        controller.destroy();
        assertFalse(Host.ledOn());
    }

    @Test
    public void leavingScreenLightClosesTheApp() throws Exception {
        Host.addFlash();
        ActivityController<FullscreenActivity> controller = Host.start();
        controller.get().screenModeButton.performClick();
        Host.press(controller.get().switchFlashLightButton);
        // Screen light cannot outlast the screen, so leaving finishes the activity even while the
        // light is on.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
