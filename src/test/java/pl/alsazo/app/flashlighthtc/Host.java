/*
 * Test helpers that set up the emulated device through Robolectric shadows and act for the user.
 * Tests call addFlash or setBrightness before start, then use press and idle to act and let the
 * main looper run. Results are read back with ledOn, prefs and setting. All state lives in the
 * shared Robolectric application, so every helper sees what the app wrote.
 */
package pl.alsazo.app.flashlighthtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The device the app runs on, as Robolectric's shadows set it up, and the user's input. */
final class Host {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with a camera flash on camera "0". */
    static void addFlash() {
        // Both the feature flag and a camera are needed. A flag with no camera is the case where
        // preparing the flash fails.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = context().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", characteristics);
        try {
            // Gives camera 0 a known off state before the app runs, so ledOn reads false until the
            // app lights it.
            cameras.setTorchMode("0", false);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    static boolean ledOn() {
        return shadowOf(context().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    static SharedPreferences prefs() {
        // The file the activity keeps its settings in, such as viewCounter, noAdsKey and
        // autoOnStatus.
        return context().getSharedPreferences("FullscreenActivity", Context.MODE_PRIVATE);
    }

    static void setBrightness(int brightness, int mode) {
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    static int setting(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(context().getContentResolver(), name);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<FullscreenActivity> start() throws Exception {
        return (ActivityController<FullscreenActivity>) Start.launch();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that is due by then; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A press on a view with a touch listener, as the finger's down event. */
    static void press(View view) {
        // Down and up are sent as touch events because the switch answers its touch listener, not
        // performClick. The idle lets any posted work finish.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(0);
    }
}
