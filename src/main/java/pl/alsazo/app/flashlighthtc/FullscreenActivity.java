/*
 * Runs a full-screen flashlight whose light comes from the camera flash (mode 1), a colored screen
 * (mode 2) or both (mode 3), either steady or blinking at a seek-bar rate. A press on the switch
 * sets torchActive and calls startLight for steady light, or flashTick for blinking; flashTick
 * flips lightOn and reschedules itself through scheduleFlash on the shared handler. turnOffLight
 * stops both paths and writes back the screen brightness saved in onCreate. A compass icon is
 * rotated from accelerometer and magnetometer readings and opens the Compass activity. Banner and
 * interstitial ads, a consent form and a rating dialog are gated by a launch counter kept in
 * SharedPreferences, while appActive and launchingCompass tell onPause whether leaving the screen
 * should finish the activity.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.h;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Registered as a sensor listener in onResume and unregistered in onPause, so compass callbacks
 * arrive only while this screen is in front.
 */
public class FullscreenActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * True while light is wanted, steady or blinking. flashTick and scheduleFlash end their chain
     * as soon as it is false. lightOn, by contrast, tracks the current blink phase.
     */
    boolean torchActive = false;
    /**
     * Whether system brightness may be written. Below Android M it is taken as granted, and the
     * switch button checks it again on each press, so a permission granted in system settings
     * takes effect without a restart.
     */
    boolean canWriteSettings = false;
    boolean optionsVisible = false;
    /**
     * Result of the last flashController.turnOn. A false value outside mode 2 makes startLight and
     * flashTick fall back to screen-only mode for the rest of the session.
     */
    boolean flashOn = false;
    /**
     * Cleared just before the app opens its own settings screen, store page, email chooser, ad
     * dialog or compass, so that onPause keeps the activity alive. onResume, the ad callbacks and
     * the ad timeout set it back.
     */
    boolean appActive = true;
    private SensorManager sensorManager;
    private AdView adView;
    private boolean flashAvailable;
    boolean flashControllerReady = false;
    private Tracker tracker;
    boolean flashingToastShown = false;
    boolean ledToastShown = false;
    boolean screenLedToastShown = false;
    boolean screenToastShown = false;
    boolean brightnessToastShown = false;
    boolean adsDisabled = false;
    /**
     * Lets the calibration toast appear at most once per activity instance. The icon still
     * switches on every accuracy change.
     */
    boolean calibrationToastPending = true;
    /**
     * Stays false until the color picker button is first pressed, so a selection the spinner
     * reports before any pick does not change the color or turn the light off.
     */
    boolean spinnerReady = false;
    /**
     * False adds the "npa" extra to both banner and interstitial requests. It starts false and
     * becomes true only on a personalized consent result or when the consent rules do not apply.
     */
    Boolean adsPersonalized = false;
    Boolean gdprApplies = false;


    /**
     * Scales both blink phases in scheduleFlash: 1 in the foreground, 4 after onPause.
     */
    int delayMultiplier = 1;
    Float azimuth = 0f;
    /**
     * Rotation in degrees where the last compass animation ended. It is the start angle of the
     * next one, so the icon turns on from where it stopped instead of jumping.
     */
    private float lastRotation = 0f;
    /**
     * Cleared by hideControls while the screen itself is the light, so sensor updates then clear
     * the icon's animation instead of starting new ones.
     */
    boolean compassAnimating = true;
    /**
     * System brightness read in onCreate. Zero, which is also what stays here when the read fails,
     * disables every brightness write in this class, so the original setting is only overwritten
     * when it can be written back.
     */
    int savedBrightness = 0;
    int savedBrightnessMode = 0;
    /**
     * Smoothed azimuth in whole degrees; onSensorChanged keeps the previous value to feed
     * smoothAngle.
     */
    float angle = 0f;
    /**
     * Static so it can be read without an instance; it is set in onCreate and used for the store,
     * privacy and feedback intents.
     */
    public static String packageName;
    boolean hasCompassSensors = false;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * Set by openCompass and cleared in onResume. It keeps onPause from finishing the activity
     * while the compass screen opens.
     */
    boolean launchingCompass = false;
    Activity activity;
    AdRequest adRequest;
    float[] accelValues;
    float[] magneticValues;
    SeekBar freqSeekBar;

    /**
     * Light source: 1 flash only, 2 screen only, 3 flash and screen. onCreate, the fallbacks in
     * startLight and flashTick, and a color change force 2 when the flash cannot be used.
     */
    int mode = 1;

    /**
     * flashingMode 0 means steady light and 1 blinking. flashFrequency mirrors the seek bar
     * progress, where 0 means no blinking.
     */
    int flashingMode = 0, flashFrequency = 0;
    private RelativeLayout screenLayout;
    /**
     * One handler carries both the blink chain and the delayed auto-on start, so
     * removeCallbacksAndMessages(null) on it cancels either one.
     */
    final Handler handler = new Handler();

    SharedPreferences prefs;
    /**
     * Launch counter saved under "viewCounter". It rises by one per onCreate and is moved to 100
     * or 103 by showRateDialog, and shouldShowAds reads it.
     */
    int viewCount;
    Boolean soundOn;
    Boolean vibrateOn;
    Boolean autoOn;
    /**
     * Color painted on the screen in modes 2 and 3, and shown on the color picker button.
     */
    int screenColor;
    ImageButton switchFlashLightButton;
    ImageButton soundButton;
    ImageButton vibrateButton;
    ImageButton autoOnButton;
    ImageButton infoButton;
    ImageButton screenModeButton;
    ImageButton ledModeButton;
    ImageButton screenLedModeButton;
    ImageButton flashingIconButton;
    ImageButton colorPickerButton;
    ImageButton showOptionButton;
    ImageButton compassButton;
    LinearLayout modeLayout;
    LinearLayout settingLayout;
    private Vibrator vibrator;
    /**
     * Current blink phase. scheduleFlash picks the shorter lit delay when it is true, and
     * flashTick turns the light off when it is true and on when it is false.
     */
    private boolean lightOn;
    InterstitialAd interstitialAd;
    Toast toast;
    Spinner colorSpinner;
    /**
     * Order is shared with ColorSpinnerAdapter.colors, the position switch in the spinner listener
     * and the color-to-position switch of the picker button; reordering one without the others
     * gives a row that names one color and paints another.
     */
    String[] colorNames = new String[8];
    MediaPlayer clickPlayer;
    /**
     * Carries only the 4610 ms timeout posted by showAdThenAction; the ad callbacks and onPause
     * clear it.
     */
    final Handler timeoutHandler = new Handler();
    AlertDialog loadingDialog;
    ConsentForm consentForm;
    ConsentInformation consentInformation;

    /**
     * Cleared once the single interstitial attempt has finished in any way, or at launch when ads
     * are not due.
     */
    boolean adPending = true;
    /**
     * What started the pending interstitial: 1 the compass button, 2 the options button, 3 the
     * switch button. Only 1 waits for the ad to close, fail or time out before acting; the other
     * two go on at once.
     */
    int adAction = 1;
    /**
     * Incremented on every press of the switch button and never reset.
     */
    int touchCount = 0;


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the magnetometer's accuracy matters here. High, medium or low accuracy shows the
        // normal icon; any other value, such as unreliable, shows the calibration icon and the
        // one-time toast.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                compassButton.setImageResource(R.drawable.compass);
            } else {
                if (calibrationToastPending) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.need_calibration), Toast.LENGTH_LONG).show();
                    calibrationToastPending = false;
                }
                compassButton.setImageResource(R.drawable.compass_no_calibrate);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or each of them would return
        // null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        activity = this;
        packageName = getApplicationContext().getPackageName();

        // Writing system settings needs a runtime grant from Android M on; earlier versions need
        // no grant here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        // Activity-private preferences hold the sound, vibrate and auto-on switches, the screen
        // color, the launch counter and the ad switch.
        prefs = getPreferences(MODE_PRIVATE);
        tracker = ((AnalyticsApplication) getApplication()).getTracker();

        colorNames[0] = getResources().getString(R.string.white);
        colorNames[1] = getResources().getString(R.string.red);
        colorNames[2] = getResources().getString(R.string.green);
        colorNames[3] = getResources().getString(R.string.blue);
        colorNames[4] = getResources().getString(R.string.yellow);
        colorNames[5] = getResources().getString(R.string.pink);
        colorNames[6] = getResources().getString(R.string.warm_white);
        colorNames[7] = getResources().getString(R.string.cold_white);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        switchFlashLightButton = findViewById(R.id.switchFlashLightButton);
        soundButton = findViewById(R.id.soundButton);
        vibrateButton = findViewById(R.id.vibrateButton);
        autoOnButton = findViewById(R.id.autoOnButton);
        infoButton = findViewById(R.id.infoButton);
        screenModeButton = findViewById(R.id.screenModeButton);
        ledModeButton = findViewById(R.id.ledModeButton);
        screenLedModeButton = findViewById(R.id.screenLedModeButton);
        flashingIconButton = findViewById(R.id.flashingIconButton);
        colorPickerButton = findViewById(R.id.colorPickerButton);
        showOptionButton = findViewById(R.id.showOptionButton);
        screenLayout = findViewById(R.id.screen);
        freqSeekBar = findViewById(R.id.freqSeekBar);
        modeLayout = findViewById(R.id.modeLayout);
        settingLayout = findViewById(R.id.settingLayout);
        compassButton = findViewById(R.id.compassButton);
        colorSpinner = findViewById(R.id.colorSpinner);

        // The adapter reads colorNames, so the array has to be filled before this line.
        colorSpinner.setAdapter(new ColorSpinnerAdapter(this, R.layout.spinner_row, colorNames));


        // The ad SDK is initialized before the consent update below, which may load a banner at
        // once.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                gdprApplies = consentInformation.d();


                // Three outcomes: when gdprApplies is set and consent is non-personalized, a
                // non-personalized banner loads; when gdprApplies is set and consent is not known,
                // the consent form is loaded only if ads are due this launch and the banner waits
                // for the form to close; otherwise a personalized banner loads. The second case
                // relies on consentForm being built further down in onCreate by the time this
                // callback fires.
                if (gdprApplies && consentStatus != ConsentStatus.PERSONALIZED) {
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        adsPersonalized = false;
                        loadBannerAd();
                    } else if (shouldShowAds()) {
                        consentForm.load();
                    }
                } else {
                    adsPersonalized = true;
                    loadBannerAd();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                adsPersonalized = false;
                e event = new e();
                event.b("Action");
                event.a("GDPR2 onFailedToUpdateConsentInfo" + errorDescription);
                tracker.send(event.a());
            }
        });

        URL privacyUrl = null;

        try {
            // A failure to build the URL is only printed, and the builder below then gets a null
            // URL.
            privacyUrl = new URL("http://www.flashlight-app.example/app/policy/?gdpr_support=true&package=" + packageName);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                try {
                    consentForm.show();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onConsentFormOpened() {
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Whatever the user picks, a banner request follows, personalized only for an
                // explicit personalized consent.
                adsPersonalized = ConsentStatus.PERSONALIZED == consentStatus;
                loadBannerAd();
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                e event = new e();
                event.b("Action");
                event.a("GDPR2 onConsentFormError: " + errorDescription);
                tracker.send(event.a());
            }
        });
        builder.c();
        builder.b();
        consentForm = builder.build();

        // Both values stay 0 if either read throws, which turns off all later brightness changes.
        try {
            savedBrightness = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            savedBrightnessMode = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ex) {
        }

        // Each update method reads its switch from preferences with a default of true and sets
        // both the field and the icon, so playClick and the auto-on check below see the stored
        // values.
        updateSoundIcon();
        updateVibrateIcon();
        updateAutoIcon();

        // Must run before the first shouldShowAds call below, since the ad decision depends on the
        // incremented count.
        incrementViewCounter();

        setupListeners();

        // When the flash exists but prepare fails, flashAvailable is reset to false, so the rest
        // of the class treats the device as having no flash.
        flashController = new FlashController(this);
        flashAvailable = flashController.isFlashSupported();
        if (flashAvailable) {
            flashControllerReady = flashController.prepare();
            if (flashControllerReady == false) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            }
            flashAvailable = flashControllerReady;
        }

        // Without a usable flash the app starts in screen mode and the two LED mode buttons are
        // removed from the layout.
        if (flashAvailable == false) {
            mode = 2;
        }

        if (flashAvailable == false) {
            ledModeButton.setVisibility(View.GONE);
            screenLedModeButton.setVisibility(View.GONE);
        }


        // The auto-on start runs 100 ms later on the shared handler. If onPause has released the
        // flash controller by then, the runnable switches to screen mode first so startLight does
        // not call into a null controller.
        if (autoOn) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flashController == null) {
                        flashAvailable = false;
                        flashControllerReady = false;
                        mode = 2;
                    }
                    startLight();
                }
            }, 100);
            playClick(1);
        }

        // Called after flashAvailable is final, because a device without a flash always uses
        // white.
        updateScreenColor();

        updateModeButtons();

        // shouldShowAds reads this flag, so it must be loaded before the check just below.
        adsDisabled = prefs.getBoolean("noAdsKey", false);

        if (!shouldShowAds()) {
            findViewById(R.id.adView).setVisibility(View.GONE);
            // The interstitial is set up only when ads are due at launch, so none is awaited.
            adPending = false;
        }

        showOptionButton.setVisibility(View.VISIBLE);
        showOptionButton.setAlpha(0.5f);

        // The compass needs both sensors; without either, the compass icon is made invisible.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelerometer != null && magnetometer != null) {
            hasCompassSensors = true;
        } else {
            compassButton.setVisibility(View.INVISIBLE);
        }

        tracker.setScreenName("Main screen");
        tracker.send(new h().a());

        // The interstitial object is always created, but it gets a unit id and a listener only
        // when ads are due at launch; the adPending reset above keeps the buttons from ever
        // loading it otherwise.
        interstitialAd = new InterstitialAd(this);

        if (shouldShowAds()) {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // The ad covered the screen, so appActive is restored here, and for the
                    // compass button the deferred action runs now.
                    appActive = true;
                    if (adAction == 1) {
                        openCompass();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Only the first result counts: once the timeout or a shown ad has cleared
                    // adPending, a late failure does nothing. Otherwise the timeout and the wait
                    // dialog are cleared and a compass request goes ahead without the ad.
                    if (adPending) {
                        try {
                            if (timeoutHandler != null) {
                                timeoutHandler.removeCallbacksAndMessages(null);
                            }
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.cancel();
                            }
                            if (adAction == 1) {
                                openCompass();
                            }
                        } catch (Exception ex) {
                        }
                        appActive = true;
                        adPending = false;
                    }
                }

                @Override
                public void e() {
                }

                @Override
                public void c() {
                }

                @Override
                public void onAdLoaded() {
                    // An ad that arrives after the timeout has already cleared adPending is not
                    // shown. A shown ad clears adPending, so each launch offers at most one
                    // interstitial.
                    if (interstitialAd.isLoaded() && adPending) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                        }
                        interstitialAd.show();
                        adPending = false;
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner, drops any pending blink or auto-on callback, switches the flash off
        // and frees the click player before the activity goes.
        if (adView != null) {
            adView.destroy();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (flashAvailable && flashController != null) {
            flashController.turnOff();
            flashController.release();
        }

        if (clickPlayer != null) {
            clickPlayer.release();
        }

        super.onDestroy();
    }

    /**
     * Reads with a default of true, so a fresh install starts with the light turning on at launch.
     */
    private void updateAutoIcon() {
        autoOn = prefs.getBoolean("autoOnStatus", true);
        if (autoOn) {
            autoOnButton.setImageResource(R.drawable.auto_on);
        } else {
            autoOnButton.setImageResource(R.drawable.auto_off);
        }
    }

    private void updateVibrateIcon() {
        vibrateOn = prefs.getBoolean("vibrateStatus", true);
        if (vibrateOn) {
            vibrateButton.setImageResource(R.drawable.vibrate_on);
        } else {
            vibrateButton.setImageResource(R.drawable.vibrate_off);
        }
    }

    private void updateSoundIcon() {
        soundOn = prefs.getBoolean("soundStatus", true);
        if (soundOn) {
            soundButton.setImageResource(R.drawable.sound_on2);
        } else {
            soundButton.setImageResource(R.drawable.sound_off2);
        }
    }

    /**
     * With no flash, the saved color is ignored and the screen stays white.
     */
    private void updateScreenColor() {
        if (flashAvailable) {
            screenColor = prefs.getInt("screenColor", Color.WHITE);
        } else {
            screenColor = Color.WHITE;
        }
        colorPickerButton.setBackgroundColor(screenColor);
    }

    /**
     * The new count is written back at once, so every onCreate, including one after a finish in
     * onPause, counts as a view.
     */
    private void incrementViewCounter() {
        viewCount = prefs.getInt("viewCounter", 0);
        viewCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewCounter", viewCount);
        editor.apply();
    }

    /**
     * The banner view is looked up on each call; nothing is requested when ads are not due, even
     * if a consent callback asks for it.
     */
    private void loadBannerAd() {
        adView = findViewById(R.id.adView);
        if (shouldShowAds()) {
            Bundle extras = new Bundle();
            if (adsPersonalized == false) {
                extras.putString("npa", "1");
            }
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Called only from showAdThenAction, just after the wait dialog appears, with the same
     * personalization rule as the banner.
     */
    private void loadInterstitial() {
        Bundle extras = new Bundle();
        if (adsPersonalized == false) {
            extras.putString("npa", "1");
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        AdRequest adRequest = builder.build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

        // Background flashing runs four times slower until onResume sets the multiplier back to 1.
        delayMultiplier = 4;

        sensorManager.unregisterListener(this);

        // Pending ticks survive the pause while a flash controller exists, so LED blinking carries
        // on in the background at the slower rate set above.
        if (handler != null && flashController == null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // The activity finishes on pause unless the LED is lit in mode 1 or 3, or the pause comes
        // from an app-started dialog or activity. Example: screen mode with the light on, then the
        // home button, gives mode 2, appActive true and launchingCompass false, so the flash is
        // released and the activity finishes.
        if ((mode == 2 || !torchActive) && appActive && !launchingCompass) {
            if (flashController != null) {
                flashController.turnOff();
                flashController.release();
                flashController = null;
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both sensors are registered at game rate; onSensorChanged only computes on magnetometer
        // events.
        if (hasCompassSensors) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // Coming back from the compass or any other app-started screen re-arms the normal pause
        // behavior and full-speed blinking.
        launchingCompass = false;
        delayMultiplier = 1;
        appActive = true;

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor type keeps its latest values; both arrays must have been filled once before
        // any heading is computed.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values;
        }

        if (accelValues != null && magneticValues != null && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float R[] = new float[9];
            float I[] = new float[9];

            // getRotationMatrix can fail, for example in free fall, and then the icon keeps its
            // previous rotation.
            boolean success = SensorManager.getRotationMatrix(R, I, accelValues, magneticValues);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);

                float oldAngle = angle;
                azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
                // Radians to degrees: an azimuth of 1.5708 gives 90.0 before smoothing.
                angle = azimuth * 360 / (2 * 3.14159f);
                angle = smoothAngle(angle, oldAngle);
                // Rounding to whole degrees keeps small jitter from starting a new animation on
                // every event.
                angle = Math.round(angle);

                // The icon turns opposite to the heading, so a heading of 90 degrees rotates it by
                // -90.
                float rotation = -angle;
                // The same test as rotation != lastRotation: no animation is started when the
                // rounded angle has not moved.
                if (angle != -lastRotation) {
                    RotateAnimation animation = new RotateAnimation(
                            lastRotation,
                            rotation,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f);

                    // Keeps the icon at the end angle after the animation instead of snapping back
                    // to 0.
                    animation.setFillAfter(true);
                    if (compassAnimating) {
                        compassButton.startAnimation(animation);
                    } else {
                        compassButton.clearAnimation();
                    }
                }

                lastRotation = rotation;
            }
        }
    }

    /**
     * Moves the old angle a2 a fifth of the way toward the new reading a1. Example: a1 = 10, a2 =
     * 5 gives 5 + 5 * 0.2 = 6. A gap above 100 degrees is taken as a crossing of the plus or minus
     * 180 seam and measured the short way round: a1 = 170, a2 = -170 gives -170 - (10 + 10) * 0.2
     * = -174, instead of swinging 340 degrees through 0.
     */
    protected float smoothAngle(float a1, float a2) {
        if (Math.abs(a1 - a2) > 100) {
            if (a1 > 0) {
                a1 = a2 - (a2 + 180 + (180 - a1)) * 0.2f;
            } else {
                a1 = a2 + (a1 + 180 + (180 - a2)) * 0.2f;
            }
        } else {
            a1 = a2 + (a1 - a2) * 0.2f;
        }

        return a1;
    }

    /**
     * Brightness is handed back whenever the activity stops, even while the LED keeps running in
     * the background.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (savedBrightness != 0 && canWriteSettings) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    savedBrightnessMode);

            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    savedBrightness);
        }
    }

    /**
     * State 0 plays the off click, any other value the on click. The previous player is released
     * before a new one is made so players do not pile up. Any failure, including a player that
     * could not be created, is swallowed so feedback never interrupts the light toggle.
     */
    void playClick(int state) {
        try {
            if (vibrateOn) {
                vibrator.vibrate(110);
            }
            if (soundOn) {
                if (clickPlayer != null) {
                    clickPlayer.release();
                }
                if (state == 0) {
                    clickPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.click_off3);
                } else {
                    clickPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.click_on3);
                }
                clickPlayer.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only one tick chain may exist, so every call first clears the shared handler, which also
     * drops a pending auto-on start.
     */
    void scheduleFlash() {
        if (torchActive == false) {
            return;
        }

        int delay = 0;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (lightOn && flashFrequency != 0) {
            // Flash period, worked example at delayMultiplier 1 and flashFrequency 7: the divisor is
            // (7 + 1) / 2 = 4, so the lit phase lasts 700 / 4 = 175 ms and the dark phase 2000 / 4
            // = 500 ms. After onPause sets delayMultiplier to 4, the same setting gives 700 ms and
            // 2000 ms. A flashFrequency of 0 leaves delay at 0.
            delay = (int) ((float) (700 * delayMultiplier) / (float) ((flashFrequency + 1) / 2.0));
        } else if (flashFrequency != 0) {
            delay = (int) ((float) (2000 * delayMultiplier) / (float) ((flashFrequency + 1) / 2.0));
        }


        // With flashFrequency 0 the next tick is posted with no delay; the seek bar and the
        // toggles turn the light off when the frequency reaches 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flashTick();
            }
        }, delay);
    }

    /**
     * One blink step: switches the light off when lightOn is true and on when it is false, then
     * posts the next step. Its callers set torchActive first, because a false value returns at
     * once and ends the chain.
     */
    void flashTick() {
        if (torchActive == false) {
            return;
        }

        try {
            // In mode 1 with a usable flash only the LED blinks; in modes 2 and 3 the screen
            // alternates between black and screenColor and the controls are hidden while lit.
            if (lightOn) {
                switch (mode) {
                    case 1:
                        if (flashAvailable) {
                            flashController.turnOff();
                        }
                        break;
                    case 2:
                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                    case 3:
                        if (flashAvailable) {
                            flashController.turnOff();
                        }
                        screenLayout.setBackgroundColor(Color.BLACK);
                        break;
                }
                lightOn = false;
            } else {
                switch (mode) {
                    case 1:
                        if (flashAvailable) {
                            flashOn = flashController.turnOn();
                        } else {
                            screenLayout.setBackgroundColor(screenColor);
                        }
                        break;
                    case 2:
                        screenLayout.setBackgroundColor(screenColor);
                        hideControls();
                        break;
                    case 3:
                        if (flashAvailable) {
                            flashOn = flashController.turnOn();
                        }
                        screenLayout.setBackgroundColor(screenColor);
                        hideControls();
                        break;
                }
                lightOn = true;

                // A failed turnOn ends LED use for this session: mode becomes 2, flashAvailable
                // false and the mode buttons are redrawn, while blinking continues on the screen.
                if (flashOn == false && mode != 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                    mode = 2;
                    flashAvailable = false;
                    updateModeButtons();
                }
            }
        } catch (Exception ex) {
            // Any exception is shown as a toast and the chain is still rescheduled below.
            toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }

        scheduleFlash();
    }

    void setupListeners() {
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turned true by the picker button before it moves the selection, so picks made
                // before that point are ignored.
                if (!spinnerReady) {
                    return;
                }
                int previousColor = screenColor;
                switch (position) {
                    case 0:
                        screenColor = Color.WHITE;
                        break;
                    case 1:
                        screenColor = Color.RED;
                        break;
                    case 2:
                        screenColor = Color.GREEN;
                        break;
                    case 3:
                        screenColor = Color.BLUE;
                        break;
                    case 4:
                        screenColor = Color.YELLOW;
                        break;
                    case 5:
                        screenColor = Color.MAGENTA;
                        break;
                    case 6:
                        screenColor = Color.rgb(0xff, 0xff, 0xe5);
                        break;
                    case 7:
                        screenColor = Color.rgb(0xdd, 0xf6, 0xff);
                        break;
                    default:
                        return;
                }
                // The picker button's own setSelection of the saved color's row is not a pick.
                if (screenColor == previousColor) {
                    return;
                }

                // Any lit or blinking light is switched off before the new color applies; the user
                // has to turn it on again.
                turnOffLight();
                colorPickerButton.setBackgroundColor(screenColor);

                // Colors only show on the screen, so LED-only mode moves to screen mode and the
                // screen mode buttons are made visible again.
                if (mode == 1) {
                    mode = 2;

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_flashlight), Toast.LENGTH_SHORT).show();
                    updateModeButtons();
                    screenModeButton.setVisibility(View.VISIBLE);
                    screenLedModeButton.setVisibility(View.VISIBLE);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("screenColor", screenColor);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the compass straight away unless an interstitial is still due this launch, in
        // which case the compass opens after the ad closes, fails or times out.
        compassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (shouldShowAds() && adPending) {
                    adAction = 1;
                    showAdThenAction();
                } else {
                    openCompass();
                }
            }
        });

        // Selects the spinner row that matches the current color and then opens the drop-down. A
        // color that matches no row returns before the drop-down opens.
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerReady = true;
                switch (screenColor) {
                    case Color.BLUE:
                        colorSpinner.setSelection(3);
                        break;
                    case Color.RED:
                        colorSpinner.setSelection(1);
                        break;
                    case Color.GREEN:
                        colorSpinner.setSelection(2);
                        break;
                    case Color.YELLOW:
                        colorSpinner.setSelection(4);
                        break;
                    case Color.MAGENTA:
                        colorSpinner.setSelection(5);
                        break;
                    case Color.WHITE:
                        colorSpinner.setSelection(0);
                        break;
                    case -27:
                        colorSpinner.setSelection(6);
                        break;
                    case -2230529:
                        colorSpinner.setSelection(7);
                        break;
                    default:
                        return;
                }

                colorSpinner.performClick();
            }
        });

        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                flashFrequency = progress;
                // Any non-zero rate highlights the seek bar; 0 dims it and switches the light off.
                if (progress > 0) {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                    freqSeekBar.setAlpha(1);
                } else {
                    freqSeekBar.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
                    freqSeekBar.setAlpha(0.1f);
                    turnOffLight();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar restarts from dark: the light goes off and toggleFlashing
                // starts blinking at the new rate, or only plays the off click at 0.
                turnOffLight();
                toggleFlashing();
            }
        });

        flashingIconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips between a rate of 7 and 0. setProgress runs onProgressChanged, so
                // flashFrequency is updated before toggleFlashing reads it.
                freqSeekBar.setProgress(flashFrequency == 0 ? 7 : 0);
                toggleFlashing();
            }
        });

        showOptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing options can start the interstitial, but the panel toggles at once
                // without waiting for it.
                if (shouldShowAds() && adPending) {
                    adAction = 2;
                    showAdThenAction();
                }

                // Closing the panel also stops any blinking by setting the rate to 0.
                if (optionsVisible) {
                    showOptionButton.setAlpha(0.5f);
                    if (flashFrequency > 0) {
                        freqSeekBar.setProgress(0);
                        toggleFlashing();
                    }
                    modeLayout.setVisibility(View.INVISIBLE);
                    flashingIconButton.setVisibility(View.INVISIBLE);
                    settingLayout.setVisibility(View.INVISIBLE);
                } else {
                    showOptionButton.setAlpha(1);
                    modeLayout.setVisibility(View.VISIBLE);
                    flashingIconButton.setVisibility(View.VISIBLE);
                    settingLayout.setVisibility(View.VISIBLE);
                }
                optionsVisible = !optionsVisible;
            }
        });

        screenModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On Android M and later without write access, the first press opens the system
                // page for granting it; appActive is cleared first so onPause keeps the activity.
                // Later presses skip this.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                    if (brightnessToastShown == false) {
                        brightnessToastShown = true;
                        appActive = false;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.allow_bright_change), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                        startActivity(intent);
                    }
                }
                turnOffLight();
                // Already in screen mode without a flash means there is nothing to switch, so only
                // the screen-only toast appears; otherwise the mode becomes 2.
                if (flashAvailable == false && mode == 2) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    if (mode != 2) {
                        if (!screenToastShown) {
                            screenToastShown = true;
                        }
                    }
                    mode = 2;
                    updateModeButtons();
                }
            }
        });

        screenLedModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a usable flash, modes 1 and 3 cannot be chosen; the light is left as it
                // is and only a toast appears.
                if (flashAvailable == false) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    turnOffLight();
                    if (mode != 3) {
                        if (!screenLedToastShown) {
                            screenLedToastShown = true;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.screen_led_flashlight), Toast.LENGTH_SHORT).show();
                        }
                    }
                    mode = 3;
                    updateModeButtons();
                }
            }
        });

        ledModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                screenModeButton.setVisibility(View.VISIBLE);
                screenLedModeButton.setVisibility(View.VISIBLE);

                if (flashAvailable == false) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
                } else {
                    turnOffLight();
                    if (mode != 1) {
                        if (!ledToastShown) {
                            ledToastShown = true;
                        }
                    }
                    mode = 1;
                    updateModeButtons();
                }
            }
        });

        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Stored at once and read by shouldShowAds from now on. The banner's visibility and
                // the interstitial are only decided again at the next launch.
                adsDisabled = !adsDisabled;
                String toastText = "Ads disabled, reopen the app. Share the flashlight with your friends. Regards, John Doe";

                if (!adsDisabled) {
                    toastText = "Ads enabled. Thank you! Reopen the app. Regards, John Doe";
                }


                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("noAdsKey", adsDisabled);
                editor.apply();
                e event = new e();
                event.b("Action");
                event.a("No ADS button click");
                tracker.send(event.a());
                return true;
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String neutralButtonText = "OK";

                // The negative button doubles as the way back to the consent form when gdprApplies
                // is set; otherwise it only closes the dialog.
                if (gdprApplies) {
                    neutralButtonText = "GDPR Privacy";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
                builder.setMessage(getResources().getString(R.string.flashlight_info))
                        .setTitle(getResources().getString(R.string.flashlight_info_title));

                builder.setCancelable(true);

                builder.setNegativeButton(neutralButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                if (gdprApplies) {
                                    consentForm.load();
                                }
                            }
                        });

                builder.setPositiveButton(getResources().getString(R.string.rate_flashlight),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Leaving for the store or the policy page must not finish the
                                // activity, so appActive is cleared before the intent starts.
                                appActive = false;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                startActivity(intent);
                            }
                        });


                builder.setNeutralButton(getResources().getString(R.string.privacy_policy),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                appActive = false;
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://www.flashlight-app.example/app/policy/?package=" + packageName));
                                startActivity(intent);
                            }
                        });
                AlertDialog infoDialog = builder.create();
                infoDialog.show();

                if (vibrateOn) {
                    vibrator.vibrate(100);

                }
                tracker.setScreenName("Info screen");
                tracker.send(new h().a());
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                soundOn = !soundOn;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("soundStatus", soundOn);
                editor.apply();

                // Re-reads the value just applied; apply updates the in-memory preferences at
                // once, so the icon shows the new state.
                updateSoundIcon();

                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        autoOnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning auto-on off shows a toast; turning it on is silent. The choice applies
                // from the next launch.
                if (autoOn) {
                    autoOn = false;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.automatic_launch_turned_off), Toast.LENGTH_SHORT).show();
                } else {
                    autoOn = true;
                }


                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autoOnStatus", autoOn);
                editor.apply();

                updateAutoIcon();

                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        vibrateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vibrateOn = !vibrateOn;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("vibrateStatus", vibrateOn);
                editor.apply();

                updateVibrateIcon();

                // Only a switch to vibrate-on gives a buzz, as a sample of the new setting.
                if (vibrateOn) {
                    vibrator.vibrate(100);
                }
            }
        });

        switchFlashLightButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Only the press itself toggles the light; returning true for every event keeps
                // the button from also seeing a click.
                if (ev.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(activity)) {
                    canWriteSettings = true;
                }

                // The rating dialog can appear only when a press turns the light off, and only for
                // launch counts 3 to 99; showRateDialog then moves the count to 100 or above so it
                // does not come back.
                if (torchActive) {
                    if (viewCount > 2 && viewCount < 100) {
                        showRateDialog();
                    }
                }

                touchCount++;

                // An interstitial is offered only when the press turns the light off, since
                // torchActive is still true here, and the toggle below runs without waiting for
                // the ad.
                if (shouldShowAds() && adPending & touchCount > 0 & torchActive) {
                    adAction = 3;
                    showAdThenAction();
                }


                try {
                    if (torchActive) {
                        turnOffLight();
                        torchActive = false;
                        playClick(0);
                    } else {
                        // Set before flashTick, which returns at once while torchActive is false.
                        torchActive = true;

                        // In blinking mode the first tick lights at once and the chain continues
                        // through scheduleFlash. The screen modes also force full brightness here
                        // and dim the switch button.
                        if (flashingMode == 1) {
                            flashTick();
                            if (mode == 1) {
                                screenLayout.setBackgroundResource(R.drawable.bg);
                            }
                            if (mode == 2 || mode == 3) {
                                if (savedBrightness != 0 && canWriteSettings) {
                                    android.provider.Settings.System.putInt(getContentResolver(),
                                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                                    android.provider.Settings.System.putInt(getContentResolver(),
                                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                                            250);

                                    switchFlashLightButton.setAlpha(0.2f);
                                }
                            }

                            if (mode == 2 || mode == 3) {
                                switchFlashLightButton.setAlpha(0.2f);
                            }
                        }
                        if (flashingMode == 0) {
                            startLight();
                        }
                        switchFlashLightButton.setImageResource(R.drawable.button_on);
                        playClick(1);
                    }
                } catch (Exception ex) {
                    toast = Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT);
                    toast.show();
                }

                return true;
            }

        });
    }

    /**
     * Switches off the current source; the screen modes also get the dark background and the
     * controls back. The blink chain on the handler is not touched here, so turnOffLight clears it
     * separately.
     */
    private void stopFlashing() {
        switch (mode) {
            case 1:
                if (flashAvailable) {
                    flashController.turnOff();
                } else {
                    showScreenBackground();
                }
                break;
            case 2:
                showScreenBackground();
                break;
            case 3:
                if (flashAvailable) {
                    flashController.turnOff();
                }
                showScreenBackground();
                break;
        }
        lightOn = false;
    }

    /**
     * Steady light for the current mode. Screen light goes through showColorLight, which also
     * hides the controls and raises the brightness.
     */
    private void startLight() {
        torchActive = true;
        switch (mode) {
            case 1:
                if (flashAvailable) {
                    flashOn = flashController.turnOn();
                    screenLayout.setBackgroundResource(R.drawable.bg);
                } else {
                    showColorLight();
                }
                break;
            case 2:
                showColorLight();
                break;
            case 3:
                if (flashAvailable) {
                    flashOn = flashController.turnOn();
                }
                showColorLight();
                break;
        }

        // Example: in mode 3 with a flash that refuses to turn on, flashOn is false, so the mode
        // becomes 2, the flash is dropped for the session and the screen light is applied again.
        if (flashOn == false && mode != 2) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.only_screen_light), Toast.LENGTH_SHORT).show();
            mode = 2;
            flashAvailable = false;
            updateModeButtons();
            showColorLight();
        }
        lightOn = true;
        switchFlashLightButton.setImageResource(R.drawable.button_on);
    }

    /**
     * Controls are hidden only while the screen itself is the light, modes 2 and 3; in mode 1 they
     * stay usable.
     */
    void hideControls() {
        if (mode == 2 || mode == 3) {
            showOptionButton.setVisibility(View.INVISIBLE);
            modeLayout.setVisibility(View.INVISIBLE);
            settingLayout.setVisibility(View.INVISIBLE);
            flashingIconButton.setVisibility(View.INVISIBLE);
            if (hasCompassSensors) {
                compassAnimating = false;
                compassButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The options button always returns, but the mode and setting rows and the compass come back
     * only when the options panel is open.
     */
    void showControls() {
        showOptionButton.setVisibility(View.VISIBLE);
        if (optionsVisible) {
            modeLayout.setVisibility(View.VISIBLE);
            settingLayout.setVisibility(View.VISIBLE);
            flashingIconButton.setVisibility(View.VISIBLE);
            if (hasCompassSensors) {
                compassAnimating = true;
                compassButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A zero rate ends blinking: the light goes off and the off click plays. A non-zero rate sets
     * torchActive before the first flashTick, because flashTick returns at once otherwise; later
     * ticks come from scheduleFlash.
     */
    void toggleFlashing() {
        if (flashFrequency == 0) {
            flashingMode = 0;
            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
            turnOffLight();
            playClick(0);
        } else {
            if (flashingMode != 1) {
                if (!flashingToastShown) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.flashing_mode), Toast.LENGTH_SHORT).show();
                    flashingToastShown = true;
                }
            }
            flashingMode = 1;
            flashingIconButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
            torchActive = true;
            flashTick();
            switchFlashLightButton.setImageResource(R.drawable.button_on);
            if (mode == 1) {
                screenLayout.setBackgroundResource(R.drawable.bg);
            }
            hideControls();
            if (mode == 2 || mode == 3) {
                if (savedBrightness != 0 && canWriteSettings) {
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            250);

                    switchFlashLightButton.setAlpha(0.2f);
                }
            }

            if (mode == 2 || mode == 3) {
                switchFlashLightButton.setAlpha(0.2f);
            }
            playClick(1);
        }
    }

    /**
     * The full stop path used before every mode, color or rate change: brightness is written back,
     * the source is switched off, the tick chain is cleared and the controls and compass return.
     * torchActive goes false last.
     */
    void turnOffLight() {
        if (savedBrightness != 0 && canWriteSettings) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    savedBrightnessMode);

            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    savedBrightness);
        }

        if (hasCompassSensors) {
            compassAnimating = true;
            compassButton.setVisibility(View.VISIBLE);
        }
        stopFlashing();
        handler.removeCallbacksAndMessages(null);
        switchFlashLightButton.setImageResource(R.drawable.button_off);
        showControls();
        // The background resource set next replaces the plain black color with the off-state
        // background drawn by the layout resource.
        screenLayout.setBackgroundColor(Color.BLACK);
        screenLayout.setBackgroundResource(R.drawable.bg_off);
        lightOn = false;
        torchActive = false;
        switchFlashLightButton.setAlpha(1);
    }

    /**
     * All three buttons are first reset, so exactly one is highlighted for modes 1 to 3 and none
     * for any other value.
     */
    void updateModeButtons() {
        screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));
        ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.noselected_background));

        switch (mode) {
            case 1:
                ledModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 2:
                screenModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
            case 3:
                screenLedModeButton.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.xml.selected_background));
                break;
        }
    }

    void showScreenBackground() {
        screenLayout.setBackgroundColor(Color.BLACK);
        screenLayout.setBackgroundResource(R.drawable.bg);
        showControls();
    }

    void showColorLight() {
        screenLayout.setBackgroundColor(screenColor);
        switchFlashLightButton.setAlpha(0.2f);
        hideControls();
        // Screen light forces manual brightness mode and level 250 out of 255. turnOffLight
        // and onStop write the values saved in onCreate back.
        if (savedBrightness != 0 && canWriteSettings) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    250);
        }
    }

    /**
     * Moves the counter out of the 3 to 99 range so the dialog is shown once. Example: a count of
     * 5 becomes 100, so shouldShowAds stays false until the count passes 102 three launches later;
     * a count of 20 becomes 103 and ads go on.
     */
    void showRateDialog() {
        if (viewCount > 6) {
            viewCount = 103;
        } else {
            viewCount = 100;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("viewCounter", viewCount);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.rate_dialog_content))
                .setTitle(getResources().getString(R.string.rate_dialog_title));

        builder.setCancelable(true);
        builder.setIcon(R.drawable.stars);

        builder.setNeutralButton(getResources().getString(R.string.rate_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.rate_dialog_dislike),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // appActive is cleared before the email chooser or the store opens so
                        // onPause does not finish the activity; a device without an email app is
                        // ignored.
                        appActive = false;
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:feedback@flashlight-app.example")); // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Flashlight. " + packageName);
                        intent.putExtra(Intent.EXTRA_TEXT, "");

                        try {
                            startActivity(Intent.createChooser(intent, getResources().getString(R.string.rate_dialog_dislike_thanks)));
                        } catch (ActivityNotFoundException ex) {
                            // do nothing
                        }
                        dialog.cancel();
                    }
                });


        builder.setNegativeButton(getResources().getString(R.string.rate_dialog_5stars),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appActive = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        AlertDialog rateDialog = builder.create();
        rateDialog.show();
    }

    /**
     * Ads are due for launch counts 7 to 99 and from 103 on, unless the user switched them off.
     * Example: count 5 gives false, 7 gives true, 100 to 102 give false, 103 gives true.
     */
    boolean shouldShowAds() {
        return (viewCount > 102 || (viewCount > 6 && viewCount < 100)) && adsDisabled == false;
    }

    /**
     * The extra tells the compass whether the LED is lit: true for modes 1 and 3 while
     * torchActive. The flags set first keep onPause from finishing this activity.
     */
    void openCompass() {
        appActive = false;
        launchingCompass = true;
        Intent intent = new Intent(this, Compass.class);
        if (mode != 2 && torchActive) {
            intent.putExtra("IS_LED_ON", true);
        } else {
            intent.putExtra("IS_LED_ON", false);
        }
        tracker.setScreenName("Compass screen");
        tracker.send(new h().a());
        startActivity(intent);
    }

    /**
     * Shows a wait dialog the user cannot dismiss and requests the interstitial. Whichever comes
     * first, the load result or the 4610 ms timeout, clears the dialog and adPending, so later
     * presses no longer wait for an ad this launch.
     */
    void showAdThenAction() {
        appActive = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
        builder.setTitle(getResources().getString(R.string.ads_loading));
        builder.setMessage(getResources().getString(R.string.ads_please_wait));
        builder.setIcon(R.drawable.loading);

        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        loadingDialog.show();

        loadInterstitial();

        // On timeout a compass request still opens the compass, but only if no load result has
        // cleared adPending yet.
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.cancel();
                }
                appActive = true;
                if (adAction == 1 && adPending) {
                    openCompass();
                }
                adPending = false;
            }
        }, 4610);
    }

    /**
     * Draws each spinner row, both in the closed spinner and in the drop-down, as a color swatch
     * next to its name.
     */
    public class ColorSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to colorNames; both arrays need the same eight entries, since createRowView
         * indexes them with the same position.
         */
        int[] colors = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.rgb(0xff, 0xff, 0xe5), Color.rgb(0xdd, 0xf6, 0xff)};

        public ColorSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createRowView(position, convertView, parent);
        }

        /**
         * Inflates a fresh row on every call, without reusing convertView, and fills it from
         * colorNames and colors at that position.
         */
        public View createRowView(int position, View convertView, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.spinner_row, parent, false);
            TextView textView = row.findViewById(R.id.colorName);
            textView.setText(colorNames[position]);
            ImageView imageView = row.findViewById(R.id.colorImage);
            imageView.setBackgroundColor(colors[position]);
            return row;
        }
    }


    /*********************** FLASH CONTROLLER *****************/

    FlashController flashController = null;
}
