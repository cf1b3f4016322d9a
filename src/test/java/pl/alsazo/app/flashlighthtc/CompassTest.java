/*
 * Robolectric tests for the compass button on the main screen and for the Compass activity.
 * addSensors puts an accelerometer and a magnetometer in the shadow SensorManager. headWest then
 * feeds every listener one reading from each, so the heading can be checked on both screens. The
 * same reading gives -18 on the main button, because its angle moves a fifth of the way per event.
 * On the Compass screen it gives 270, the full heading wrapped to 0..359.
 */
package pl.alsazo.app.flashlighthtc;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the compass button and the Compass screen. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    /**
     * Kept from addSensors so that headWest and the accuracy calls use the same sensor object that
     * was registered.
     */
    static Sensor magnetometer;

    static ShadowSensorManager addSensors() {
        ShadowSensorManager sensors = shadowOf(Host.context().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(magnetometer);
        return sensors;
    }

    /** Lying flat with the magnetic field along the device's x axis: a heading of -90 degrees. */
    static void headWest(ShadowSensorManager sensors) {
        SensorManager manager = Host.context().getSystemService(SensorManager.class);
        // The accelerometer goes first, so in Compass it is the magnetometer event that finds both
        // readings present and produces a heading.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{20, 0, -40}).build());
    }

    @Test
    public void compassButtonTurnsWithTheHeadingAndWarnsOnceWhenUncalibrated() throws Exception {
        ShadowSensorManager sensors = addSensors();
        FullscreenActivity activity = Host.start().get();
        assertEquals(View.VISIBLE, activity.compassButton.getVisibility());

        headWest(sensors);
        // One event moves the button a fifth of the way from 0 toward -90: -90 / 5 = -18.
        assertEquals(-18f, activity.angle, 0f);
        assertTrue(activity.compassButton.getAnimation() instanceof RotateAnimation);

        // Two unreliable reports give only one toast, so the calibration warning is not repeated
        // while the sensor stays uncalibrated.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(R.drawable.compass_no_calibrate, shadowOf(activity.compassButton.getDrawable()).getCreatedFromResId());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.need_calibration), ShadowToast.getTextOfLatestToast());
        // High accuracy puts the normal compass icon back.
        activity.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(R.drawable.compass, shadowOf(activity.compassButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void compassButtonIsHiddenWithoutSensors() throws Exception {
        // No sensors were added, so the button stays invisible.
        assertEquals(View.INVISIBLE, Host.start().get().compassButton.getVisibility());
    }

    @Test
    public void compassButtonOpensTheCompassScreenWithTheLedState() throws Exception {
        Host.addFlash();
        ShadowSensorManager sensors = addSensors();
        ActivityController<FullscreenActivity> main = Host.start();
        FullscreenActivity activity = main.get();
        // After the 100 ms idle the LED is lit, as the true IS_LED_ON extra below shows.
        Host.idle(100);

        activity.compassButton.performClick();
        // Pausing the main activity to open the compass must not finish it, unlike leaving the
        // app.
        main.pause();
        assertFalse(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Compass.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_LED_ON", false));
        assertTrue(DialogsTest.logged("&cd=Compass screen"));

        Compass compass = Robolectric.buildActivity(Compass.class, intent).setup().get();
        headWest(sensors);
        // The heading of -90 is shown as (-90 + 360) % 360 = 270, and the image is rotated by
        // -270.
        assertEquals("270°", ((TextView) compass.findViewById(R.id.headingText)).getText().toString());
        assertEquals(-270f, compass.findViewById(R.id.compassImage).getRotation(), 0f);
        assertEquals(compass.getString(R.string.led_on), ((TextView) compass.findViewById(R.id.ledText)).getText().toString());

        main.resume();
        activity.screenModeButton.performClick();
        Host.press(activity.switchFlashLightButton);
        activity.compassButton.performClick();
        // Screen mode and one press leave the LED off. The default of true makes this check fail
        // if the extra is missing, rather than passing on an absent value.
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("IS_LED_ON", true));
    }

    @Test
    public void smoothAngleMovesAFifthOfTheWayAndWrapsAcross180() throws Exception {
        FullscreenActivity activity = Host.start().get();
        // The first argument is the target and the second the current angle, and a fifth of the
        // gap is added: 10 + (20 - 10) / 5 = 12.
        assertEquals(12f, activity.smoothAngle(20, 10), 1e-4f);
        // The gap from 170 to -170 is -340, which wraps to +20, so the result is 170 + 4 = 174
        // instead of swinging back through 0.
        assertEquals(174f, activity.smoothAngle(-170, 170), 1e-4f);
        // Going from -170 toward 170, the gap of 340 wraps to -20, giving -170 - 4 = -174.
        assertEquals(-174f, activity.smoothAngle(170, -170), 1e-4f);
    }
}
