/*
 * Shows a live compass heading. The latest accelerometer and magnetometer readings are kept in
 * fields, and each new event from either sensor rebuilds a rotation matrix, takes its azimuth, and
 * turns both the image and the heading text. Listeners are registered in onResume and removed in
 * onPause, so the sensors run only while this screen is in front. The LED line is set once at
 * creation from the intent extra and does not change afterwards.
 */
package pl.alsazo.app.flashlighthtc;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the heading from the accelerometer and magnetometer, and whether the LED was lit when the
 * screen was opened (extra IS_LED_ON).
 */
public class Compass extends AppCompatActivity implements SensorEventListener {
    private SensorManager sensorManager;
    private ImageView compassImage;
    private TextView headingText;
    private float[] accelValues;
    private float[] magneticValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        compassImage = findViewById(R.id.compassImage);
        headingText = findViewById(R.id.headingText);
        boolean ledOn = getIntent().getBooleanExtra("IS_LED_ON", false);
        ((TextView) findViewById(R.id.ledText)).setText(ledOn ? R.string.led_on : R.string.led_off);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any sensor the device lacks is skipped. Without both sensors, onSensorChanged never gets
        // past its null check and the heading is never drawn.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The values are cloned so the stored readings are copies that a later event object cannot
        // change.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        }
        float[] rotation = new float[9];
        // Nothing is drawn until both sensors have reported at least once, or whenever
        // getRotationMatrix cannot build a matrix from the pair.
        if (accelValues == null || magneticValues == null
                || !SensorManager.getRotationMatrix(rotation, null, accelValues, magneticValues)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth in radians runs from -pi to pi, and adding 360 before the remainder maps it
        // to 0..359. For example, -90 gives (-90 + 360) % 360 = 270, and 180 gives 540 % 360 =
        // 180.
        int degrees = (Math.round((float) Math.toDegrees(orientation[0])) + 360) % 360;
        // Turning the image by minus the heading rotates it against the device; a heading of 270
        // sets a rotation of -270.
        compassImage.setRotation(-degrees);
        headingText.setText(degrees + "°");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
