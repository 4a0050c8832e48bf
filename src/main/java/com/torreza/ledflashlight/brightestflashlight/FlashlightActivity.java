/*
 * Runs a one-screen flashlight that lights the camera LED through one of three camera paths picked
 * by API level, or a full-brightness white view when the device reports no flash. On API 23 and up
 * it flips the system torch through CameraManager and mirrors its state in torchOn via a torch
 * callback; on API 21 and 22 it opens a camera2 device, configures a capture session on an
 * offscreen SurfaceTexture and sends single capture requests with FLASH_MODE_TORCH or OFF; below
 * 21 it opens the legacy Camera, starts a preview on a SurfaceView and sets flash-mode parameters.
 * The off and on buttons call turnOn and stopAll, while stoppedByUser, countdownSeconds and the
 * strobe level tie together the strobe thread, the auto-off countdown and the lifecycle methods
 * that decide whether the camera and a wake lock are kept in the background. Launch counts and
 * flags kept through AdPrefs decide banner ads, the rating dialog and the color switcher, and many
 * actions send Google Analytics events.
 */
package com.torreza.ledflashlight.brightestflashlight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torreza.ledflashlight.brightestflashlight.analytics.Analytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as a SurfaceHolder callback only on the path below API 21, where initLegacyCamera
 * attaches it to the SurfaceView that hosts the camera preview.
 */
public class FlashlightActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Whether the API 23+ torch is lit, as last set here or as reported by the TorchCallback
     * registered in onResume; setTorchMode is only called when this field says the state needs to
     * change.
     */
    private boolean torchOn;
    private CameraManager cameraManager;
    /**
     * Opened camera2 device on API 21 and 22, set in DeviceCallback.onOpened and nulled only by
     * releaseCamera; on API 23+ no device is opened, so it stays null there.
     */
    private CameraDevice cameraDevice;
    /**
     * Request builder made in onOpened with the offscreen surface as its target; callers set
     * FLASH_MODE on it and build a fresh request for every capture. releaseCamera does not clear
     * it.
     */
    private CaptureRequest.Builder mBuilder;
    /**
     * Output buffer for the camera2 session; its frames are never read, it only gives the session
     * a target. Released in releaseCamera.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Flash camera chosen by initCamera2 and used for setTorchMode on API 23+. openCameraApi21
     * declares a local of the same name, so the API 21 path leaves this field untouched.
     */
    private String cameraId;
    /**
     * Created and registered in every onResume on API 23+, after the previous one is unregistered;
     * onBackPressed, onDestroy and onStop (when the light is off) unregister it.
     */
    public CameraManager.TorchCallback torchCallback;
    private CameraCharacteristics cameraCharacteristics;
    /**
     * True between onStop and onResume; turnOffFlash reads it to release the camera entirely when
     * the light goes off while the activity is stopped, for example by the countdown.
     */
    private boolean inPause;
    AdView adView;
    private RelativeLayout adLayout;
    /**
     * Keeps surfaceCreated from binding the preview display a second time; nothing in this class
     * sets it back to false.
     */
    private boolean previewBound = false;
    boolean adRequested = false; // set after an ad request, cleared when the banner is destroyed
    /**
     * Ads flag as loaded by processAds; null until then, which onResume takes as no decision yet
     * and so requests nothing.
     */
    Boolean adsEnabled;
    private boolean menuVisible;
    /**
     * Result of checkNewUser for this launch; when true, initAds shows a banner whatever the view
     * count.
     */
    boolean newUser;
    /**
     * True after stopAll turned the light off, whether by the on button or the countdown; false
     * after the off button or the first-launch path turns it on. It decides whether onStop frees
     * the camera or takes a wake lock, whether onConfigured lights the torch, whether the
     * countdown keeps ticking and which branch the timer button takes.
     */
    boolean stoppedByUser;
    private LinearLayout strobeTimerLayout;
    private ImageView strobeDisabledIcon;
    private ImageView strobeActiveIcon;
    private TextView strobeValueView;
    private ImageView blackScreenView;
// color switcher
    private RelativeLayout colorSwitcherLayout;
    /**
     * Current button color, 0 to 9, persisted under COLOR_NUMBER_KEY; picks the drawables in
     * getOnIcon and getMenuIcon.
     */
    int colorIndex = 0;

// Timer
    private ImageView stopwatchActiveIcon;
    private ImageView stopwatchInactiveIcon;
    private RelativeLayout stopwatchLayout;
    private TextView stopwatchText;
    /**
     * Main-thread handler holding the pending auto-off runnable; startCountdown replaces it and
     * stopAll clears its messages.
     */
    Handler handler;
    /**
     * Ticks CountdownTask once a second; replaced on every startTimer because a cancelled Timer
     * cannot schedule again.
     */
    Timer timer;
    CountdownTask mTask;
    /**
     * True from startTimer until CountdownTask sees zero or the light off; onStop uses it to size
     * the wake lock and stopAll to reset the timer label.
     */
    boolean countingDown;

    PowerManager pm;
    /**
     * Partial wake lock taken in onStop while the light is left on, always with a timeout, and
     * released on the next onResume or when onStop finds the light off.
     */
    PowerManager.WakeLock wl;
    boolean screenOn;
    private SurfaceHolder surfaceHolder;
    /**
     * Seconds left on the countdown, or the preset chosen while the light is off; 0 means no
     * countdown. Written only on the main thread, CountdownTask included through runOnUiThread.
     * Being static, it keeps its value if the activity is recreated in the same process.
     */
    public static int countdownSeconds = 0;
    /**
     * Capture session from SessionCallback.onConfigured; null before that and after releaseCamera.
     * Torch changes on API 21 and 22 need both this and mBuilder.
     */
    private CameraCaptureSession mSession;
    /**
     * Legacy camera below API 21, opened in initLegacyCamera; every release path stops the
     * preview, releases it and sets it back to null so the next turn-on reopens it.
     */
    public static Camera cam = null;
    /**
     * Set true in onOpened and false on disconnect or error, but releaseCamera leaves it alone, so
     * true together with a null cameraDevice means an opened device has since been released;
     * turnOnFlash and the first-launch path report that case.
     */
    volatile boolean cameraDeviceOpened = false;
    // set from the open request until DeviceCallback answers, so the camera is not opened twice
    volatile boolean cameraOpening = false;
    /**
     * True from createCaptureSession until onConfigured; while it is set and no session exists,
     * turn-on attempts only log the camera state, since onConfigured lights the torch itself.
     */
    volatile boolean sessionPending = false;
    /**
     * Flash modes listed by the legacy camera parameters; stays null on API 21+ and when reading
     * the parameters failed.
     */
    private List<String> listFlashModes;

    private RelativeLayout menuLayout;
    private ImageView menuIcon;
    /**
     * Legacy camera parameters read once after opening; flash-mode changes go onto this object and
     * only take effect when passed back through setParameters.
     */
    Camera.Parameters camParams;

    /**
     * Routes to the LED or the screen light by lightSource, which onCreate sets from hasFlash.
     */
    private void turnOn() {
        if (lightSource == LightSource.LED) {
            turnOnFlash();
        } else if (lightSource == LightSource.SCREEN) {
            showScreenLight();
        }
    }

    /**
     * The decision is stored once under NEW_USER_ADS_SHOW (-1 unset, 1 new, 0 existing) and reused
     * on every later launch. Only the launch that first finds it unset looks at viewCount: a
     * count of 1 or less means new.
     */
    private boolean checkNewUser()
    {
        // Starts as a new user; only an unset flag with a higher view count, or a stored value
        // other than 1, turns it false.
        boolean def = true;
        int check = AdPrefs.getInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", -1);
        if (check == -1)
        { // NOT DEFINED
            Log.d("MainActivityDebug", "This is new user for this version");
            // Check first launch
            if (viewCount <= 1)
            { // first launch
                Log.d("MainActivityDebug", "First launch anyway");
                // Example: on a fresh install incrementViewCount has just made viewCount 1, so 1
                // is stored and this and all later launches count as new; an update that finds the
                // key unset with viewCount 7 stores 0 instead.
                AdPrefs.putInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 1);
            } else { // not the first launch
                Log.d("MainActivityDebug", "Minimum seconds launch");
                AdPrefs.putInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "NEW_USER_ADS_SHOW", 0);
                def = false;
            }
        } else {
            // Once stored, the flag wins over viewCount: 1 means new, any other value means
            // existing.
            def = (check == 1);
        }
        return def;
    }

    /**
     * Mirror of turnOn; a SCREEN light fades out here, while the buttons are swapped afterwards by
     * stopAll.
     */
    private void turnOff(){
        if (lightSource == LightSource.LED) {
            turnOffFlash();
        } else if (lightSource == LightSource.SCREEN) {
            hideScreenLight();
        }
  }

    /**
     * API 23+ off switch: makes sure a manager and camera id exist, then clears the torch only
     * when torchOn says it is lit. Any exception is printed and torchOn keeps its value.
     */
    private void setTorchOff()
    {
        // cameraDevice is never set on API 23+, so this test holds on every call there and
        // initCamera2 runs again, refreshing cameraManager and, when a flash camera is found,
        // cameraId.
        if (cameraDevice==null || cameraId==null)
        {
            initCamera2();
        }
        try {
            if (torchOn)
            {
                cameraManager.setTorchMode(cameraId, false);
                torchOn = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the LED off by the path for this API level, then, if the activity is already stopped,
     * lets go of the camera as well. On any exception it logs the failure and tears the camera
     * down.
     */
    private void turnOffFlash() {
        try
        {
            if (isMarshmallowOrAbove())
            {
                setTorchOff();
            } else if (isLollipopOrAbove()) {
                // Both exist only after DeviceCallback.onOpened and SessionCallback.onConfigured
                // have run; an off press before then is only logged, and when the session arrives
                // later onConfigured skips lighting because stopAll already set stoppedByUser.
                if (mBuilder!=null && mSession!=null)
                {
                    mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    mSession.capture(mBuilder.build(), null, null);
                } else {
                    Log.d("MainActivityDebug", "mBuilder/mSession == null at ON button");
                    trackEvent("mBuilder/mSession == null at ON button", "Warning", "Warning");
                }
            } else {
                // Both branches set FLASH_MODE_OFF; the second one also records that the device
                // did not list that mode.
                if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    logEvent("Off clicked/no OFF mode");
                }
                // Changes on camParams only reach the driver through setParameters.
                cam.setParameters(camParams);
                try {
                    // Reads the mode back from the driver and reports when it is not OFF; a failed
                    // read is reported separately instead of failing the turn-off.
                    if (!cam.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        trackEvent("Not off! Flashlight must be off, but on", "IMPORTANT!!!", "IMPORTANT ERROR");
                    }
                } catch (Exception e) {
                    trackEvent("Error while check NOT OFF", "IMPORTANT!!!", "IMPORTANT ERROR");
                }
            }

                // When the light goes off while the activity is stopped (inPause is set in
                // onStop), for example by the countdown, the camera is freed here because onStop
                // has already run and kept it for the lit light.
                if (inPause) {
                    if (!isLollipopOrAbove()) {
                        try {
                            if (camParams != null) {
                                if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                } else {
                                    camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                }
                            }
                        } catch (Exception e) {
                            trackEvent("SET OFF MODE FAIL" + listFlashModes, "Important!!!", "Error");
                        }
                        if (cam != null) {
                            // stopPreview comes before release, and nulling the static makes
                            // turnOnFlash reopen the camera on the next turn-on.
                            cam.stopPreview();
                            cam.release();
                            cam = null;
                        }
                    } else {
                        try {
                            // Sends a FLASH_MODE_OFF capture, then frees device, session and
                            // texture on a background thread.
                            closeCameraApi21();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e)
        {
            Log.d("MainActivityDebug", "Exception while off");
            reportException(e, true);
            // releaseCamera dereferences the session, texture and device directly, so any of them
            // being null ends in this catch-all.
            if (isLollipopOrAbove()) {
                logCameraState("While off A6", (cameraDevice == null), (mBuilder == null), (mSession == null));
                try
                {
                    releaseCamera();
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            } else {
                // Below API 21: report the flash modes and null states, then force OFF and free
                // the legacy camera as the normal path does.
                logError(e, "Exception while off", isLollipopOrAbove(), (cam == null), (camParams == null));
                try {
                    if (camParams != null) {
                        if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception eee) {
                    trackEvent("SET OFF MODE FAIL" + listFlashModes, "Important!!!", "Error");
                }
                Log.d("MainActivityDebug", "cam == null ? " + (cam == null));
                if (cam != null) {
                    Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                    cam.stopPreview();
                    cam.release();
                    cam = null;

                }
            }
        }
    }

    /**
     * Turns the LED on by the path for this API level. On API 21 and 22 the device opens
     * asynchronously, so a press may only start the open, and SessionCallback.onConfigured lights
     * the torch later.
     */
    private void turnOnFlash() {
        if (isMarshmallowOrAbove())
        {
            if (cameraDevice==null || cameraId==null)
            {
                initCamera2();
            }
            try {
                // torchOn follows the torch callback, so a torch already reported lit is not
                // switched again.
                if (!torchOn)
                {
                    cameraManager.setTorchMode(cameraId, true);
                    torchOn = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else if (isLollipopOrAbove()) {
            // Starts an asynchronous open unless a device exists or an open is in flight; on API
            // 21+ initLegacyCamera goes to openCameraApi21, which also overwrites hasFlash.
            if (cameraDevice==null && !cameraOpening)
            {
                Log.d("MainActivityDebug", "mCameraDevice == null at OFF button");
                // Only releaseCamera nulls cameraDevice without clearing this flag, so this marks
                // a device that was opened and later released.
                if (cameraDeviceOpened)
                {
                    logCameraState("While ON mCD Android 6", (cameraDevice==null), (mBuilder==null), (mSession==null));
                }
                initLegacyCamera();
            }
            // Example: first press after the camera was released: the open above returns at once,
            // mSession is still null and sessionPending still false, so nothing is lit now; once
            // onOpened and onConfigured run, onConfigured sends TORCH because the off-button
            // handler already cleared stoppedByUser.
            if (mBuilder!=null && mSession!=null)
            {
                mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    mSession.capture(mBuilder.build(), null, null);
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            } else if (sessionPending) {
                logCameraState("While ON mB&mS Android 6", (cameraDevice==null), (mBuilder==null), (mSession==null));
            }
        } else {
            // Below API 21: reopen if a release nulled the camera, then prefer TORCH, fall back to
            // ON, and if neither is listed try TORCH anyway after logging it.
            if (cam == null) {
                Log.d("MainActivityDebug", "WARNING! cam == null while ON");
                logEvent("cam == null while on");
                initLegacyCamera();
            }
            if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            else if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
            {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            else {
                logEvent("No TORCH mode while On");
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            // Applies the chosen mode; exceptions reach the caller, and setupButtons wraps turnOn
            // in a try so the button swap still happens.
            cam.setParameters(camParams);

        }
    }

    /**
     * Shows or hides the strobe/timer row and the color switcher together and records the new
     * state in menuVisible.
     */
    private void toggleMenu()
    {
        trackEvent("Menu clicked", "Menu feature", "Menu visibility");
        if (menuVisible)
        {
            strobeTimerLayout.setVisibility(View.INVISIBLE);
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
            menuVisible = false;
            trackEvent("Menu hide", "Menu feature", "Menu visibility");
        } else // menu is not visible
            {
                strobeTimerLayout.setVisibility(View.VISIBLE);
                colorSwitcherLayout.setVisibility(View.VISIBLE);
                menuVisible = true;
                trackEvent("Menu show", "Menu feature", "Menu visibility");
        }
    }

    /**
     * Advances the strobe level 0 → 1 → 2 → 3 → 0 with on/off times of 600/200, 350/200 and
     * 160/160 ms. Entering level 1 switches lightMode to STROBE and, if the light is on, starts
     * the strobe thread; levels 2 and 3 only retune the controller; leaving level 3 goes back to
     * FLASHLIGHT and stops it, passing whether the light is currently on. While the light is off
     * the level still advances and the strobe starts on the next turn-on.
     */
    private void cycleStrobeMode()
    {
        if (strobeLevel==3)
        {
            trackScreen("Flashlight After Strobe");
            lightMode = LightMode.FLASHLIGHT;
            strobeLevel = 0;
            stopStrobe(!stoppedByUser);
        } else if (strobeLevel==2)
        {
            trackScreen("Strobe mode 3");
            strobeLevel = 3;
            // The controller's fields and the activity copies are both written, so a running
            // strobe and a later startStrobe use the same timing.
            if (mStrobeController!=null)
            {
                mStrobeController.onDurationMs = 160L;
                mStrobeController.offDurationMs = 160L;
            }
            strobeOnMs = 160;
            strobeOffMs = 160;
        } else if (strobeLevel==1)
        {
            trackScreen("Strobe mode 2");
            strobeLevel = 2;
            if (mStrobeController!=null)
            {
                mStrobeController.onDurationMs = 350L;
                mStrobeController.offDurationMs = 200L;
            }
            strobeOnMs = 350;
            strobeOffMs = 200;
        } else if (strobeLevel==0)
        {
            trackScreen("Strobe mode 1");
            lightMode = LightMode.STROBE;
            strobeLevel = 1;
            if (mStrobeController!=null)
            {
                mStrobeController.onDurationMs = 600L;
                mStrobeController.offDurationMs = 200L;
                mStrobeController.setTorchOn(torchOn);
            }
            strobeOnMs = 600;
            strobeOffMs = 200;
            // Light is on: show the active icon and start the thread now; otherwise setupButtons
            // starts it on the next turn-on, since lightMode is already STROBE.
            if (!stoppedByUser)
            {
                strobeDisabledIcon.setVisibility(View.INVISIBLE);
                strobeActiveIcon.setVisibility(View.VISIBLE);
                startStrobe();
            }
        }

        // The label shows the level, 0 to 3.
        strobeValueView.setText("" + strobeLevel);
    }

    /**
     * Brings the controller up to date with the current camera handles before each run, because
     * the legacy camera may have been reopened and the camera2 session may only have come up after
     * the controller was made in onCreate. Each call resets the stopped flag and durations, then
     * starts a new Thread on the same controller object.
     */
    private void startStrobe()
    {
        trackEvent("Start Strobe", "Strobe", "Strobe");

        if (mStrobeController==null)
        {
            mStrobeController = StrobeController.create(cam, isLollipopOrAbove(), lightSource, displayLightView, blackScreenView, this);
            mStrobeController.setRequestBuilder(this.mBuilder);
            mStrobeController.setCaptureSession(this.mSession);
        } else {
            mStrobeController.setLightSource(lightSource);
            mStrobeController.setCamera(cam);
            mStrobeController.setCaptureSession(mSession);
            mStrobeController.setRequestBuilder(mBuilder);
        }

        mStrobeController.stopped = false;
        mStrobeController.onDurationMs = strobeOnMs;
        mStrobeController.offDurationMs = strobeOffMs;
        new Thread(mStrobeController).start();
        setStrobeIcon(true);
    }

    /**
     * Index 0 to 9 picks the on-button drawable for the color theme; any other value gets
     * poweron_new.
     */
    private Drawable getOnIcon(int index)
    {
        Drawable icon;
        switch (index)
        {
            case 0:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;
            case 1:
                icon = ContextCompat.getDrawable(this, R.drawable.on1);
                break;
            case 2:
                icon = ContextCompat.getDrawable(this, R.drawable.on2);
                break;
            case 3:
                icon = ContextCompat.getDrawable(this, R.drawable.on3);
                break;
            case 4:
                icon = ContextCompat.getDrawable(this, R.drawable.on4);
                break;
            case 5:
                icon = ContextCompat.getDrawable(this, R.drawable.on5);
                break;
            case 6:
                icon = ContextCompat.getDrawable(this, R.drawable.on6);
                break;
            case 7:
                icon = ContextCompat.getDrawable(this, R.drawable.on7);
                break;
            case 8:
                icon = ContextCompat.getDrawable(this, R.drawable.on8);
                break;
            case 9:
                icon = ContextCompat.getDrawable(this, R.drawable.on9);
                break;
            default:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;


        }
        return icon;
    }

    /**
     * Starts as true, is set from the system flash feature in onCreate, and initLegacyCamera
     * overwrites it with whether the camera2 open request went out or the legacy camera lists a
     * usable flash mode.
     */
    boolean hasFlash = true;

    /**
     * Overrides brightness for this window only: 1.0f is full brightness and a negative value such
     * as -1.0f hands control back to the user setting.
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Sends one analytics event about a camera failure: the action carries the flash-mode list (or
     * Android6 on API 21+), the exception and the three flags, the category is the message and the
     * label is manufacturer and model. Failures while logging are swallowed so they cannot break
     * the camera code.
     */
    private void logError(Exception e, String message, boolean lollipop, boolean camNull, boolean camParamsNull)
    {
        try {
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String modes = "null";
            if (isLollipopOrAbove()) {
                modes = "Android6";
            } else {
                if (listFlashModes != null) {
                    modes = "";
                    for (String s : listFlashModes) {
                        modes = modes + " " + s;
                    }
                }
            }
            trackEvent(modes + " " + e.toString() + " " + lollipop + " " + camNull + " " + camParamsNull, message, deviceManufacturer + " " + deviceModel);
        } catch (Exception ee) {}
    }

    /**
     * Sends an exception hit whose description StandardExceptionParser builds from the thread name
     * and the exception; isFatal only marks the report, nothing here stops the app.
     */
    private void reportException(Exception e, boolean isFatal)
    {
        Analytics application = (Analytics) getApplication();
        Tracker tracker = application.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(FlashlightActivity.this, null)
                        .getDescription(Thread.currentThread().getName(), e))
                .setFatal(isFatal).build());
    }

    /**
     * Same event shape as logError, but the action holds only the mode list and the message
     * becomes the category.
     */
    private void logEvent(String message)
    {
        try {
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            String modes = "null";
            if (isLollipopOrAbove()) {
                modes = "Android6";
            } else {
                if (listFlashModes != null) {
                    modes = "";
                    for (String s : listFlashModes) {
                        modes = modes + " " + s;
                    }
                }
            }
            trackEvent(modes + " ", message, deviceManufacturer + " " + deviceModel);
        } catch (Exception ee) {}
    }

    /**
     * The argument order differs from the builder: message becomes the action, category the
     * category and eventName the label.
     */
    private void trackEvent(String message, String category, String eventName)
    {
        Analytics application = (Analytics) getApplication();
        Tracker tracker = application.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(message)
                .setLabel(eventName)
                .build());
    }

    /**
     * Puts the three null checks (device, builder, session, in that order) into the action, with
     * the message as category and the device as label.
     */
    private void logCameraState(String message, boolean deviceNull, boolean builderNull, boolean sessionNull)
    {
        try {
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;
            trackEvent("Android_6  " + deviceNull + " " + builderNull + " " + sessionNull, message, deviceManufacturer + " " + deviceModel);
        } catch (Exception ee) {}
    }

    /**
     * Shows exactly one of the two stopwatch icons: active while a countdown runs, inactive
     * otherwise.
     */
    private void setStopwatchIcon(boolean enabled)
    {
        if (enabled) {
            stopwatchActiveIcon.setVisibility(View.VISIBLE);
            stopwatchInactiveIcon.setVisibility(View.INVISIBLE);
        } else {
            stopwatchActiveIcon.setVisibility(View.INVISIBLE);
            stopwatchInactiveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Menu drawable for colors 0 to 9, matching getOnIcon; any other index gets poweron_new.
     */
    private Drawable getMenuIcon(int index)
    {
        Drawable icon;
        switch (index)
        {
            case 0:
                icon = ContextCompat.getDrawable(this, R.drawable.menu_green);
                break;
            case 1:
                icon = ContextCompat.getDrawable(this, R.drawable.menu1);
                break;
            case 2:
                icon = ContextCompat.getDrawable(this, R.drawable.menu2);
                break;
            case 3:
                icon = ContextCompat.getDrawable(this, R.drawable.menu3);
                break;
            case 4:
                icon = ContextCompat.getDrawable(this, R.drawable.menu4);
                break;
            case 5:
                icon = ContextCompat.getDrawable(this, R.drawable.menu5);
                break;

            case 6:
                icon = ContextCompat.getDrawable(this, R.drawable.menu6);
                break;

            case 7:
                icon = ContextCompat.getDrawable(this, R.drawable.menu7);
                break;

            case 8:
                icon = ContextCompat.getDrawable(this, R.drawable.menu8);
                break;

            case 9:
                icon = ContextCompat.getDrawable(this, R.drawable.menu9);
                break;

            default:
                icon = ContextCompat.getDrawable(this, R.drawable.poweron_new);
                break;


        }
        return icon;
    }

    /**
     * Picks an output size for the offscreen texture from the sizes the camera offers for
     * SurfaceTexture. Throws IllegalStateException when the list is empty; onOpened catches it and
     * no session is made.
     */
    @TargetApi(21)
    private Size getPreviewSize(String cameraId) throws CameraAccessException
    {
        CameraCharacteristics characteristics =
                cameraManager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap configurationMap = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = configurationMap.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) {
            throw new IllegalStateException("Camera " + cameraId +
                    "doesn't support any outputSize.");
        }
        Size chosen = sizes[0];
        // move to any size that is no larger in either dimension
        for (Size s : sizes)
        {
            // Example: with 1920x1080, 640x480, 800x400 the choice moves to 640x480 and stays,
            // because 800x400 is wider; the result is not always the smallest by area.
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight())
            {
                chosen = s;
            }
        }
        return chosen;
    }

    /**
     * The active icon shows while the strobe runs, the disabled icon otherwise; tapping either
     * cycles the level.
     */
    private void setStrobeIcon(boolean enabled)
    {
        if (enabled)
        {
            strobeDisabledIcon.setVisibility(View.INVISIBLE);
            strobeActiveIcon.setVisibility(View.VISIBLE);
        } else {
            strobeDisabledIcon.setVisibility(View.VISIBLE);
            strobeActiveIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives the camera2 session on API 21 and 22; createCaptureSession is called from onOpened
     * with a null handler, so these callbacks arrive on the main looper.
     */
    @TargetApi(21)
    class SessionCallback extends CameraCaptureSession.StateCallback
    {

        /**
         * No session is stored and sessionPending stays true, so later turn-on attempts only log
         * the camera state.
         */
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.d("MainActivityDebug", "onConfigureFailed");
            logEvent("A6 onConfiguredFailed");
        }

        /**
         * Hands the new session and builder to the strobe controller, which onCreate made before
         * they existed, then lights the torch unless the light was turned off while the session
         * was being configured.
         */
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mSession = session;
            sessionPending = false;
            if (mStrobeController!=null)
            {
                mStrobeController.setRequestBuilder(mBuilder);
                mStrobeController.setCaptureSession(mSession);
            }
            if (!stoppedByUser)
            {
                mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                try {
                    mSession.capture(mBuilder.build(), null, null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        }
    }

    /**
     * Receives the device opened by openCameraApi21. Disconnect and error only clear the open
     * flags and keep the old cameraDevice reference, so turnOnFlash does not reopen while that
     * reference is set.
     */
    @TargetApi(21)
    class DeviceCallback extends CameraDevice.StateCallback
    {
        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.d("MainActivityDebug", "onDisconnected");
            cameraDeviceOpened = false;
            cameraOpening = false;

        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.d("MainActivityDebug", "onError");
            cameraDeviceOpened = false;
            cameraOpening = false;
            trackEvent("A6 Camera Device Error code=" + error, "Error", "Error");

        }

        /**
         * Builds the capture chain: a still-capture request with auto-exposure on, an offscreen
         * texture sized by getPreviewSize as the only output, then the session. Any failure is
         * printed and leaves mSession null.
         */
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            cameraDeviceOpened = true;
            cameraOpening = false;
            try
            {
                mBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                surfaceTexture = new SurfaceTexture(1);
                Size previewSize = getPreviewSize(cameraDevice.getId());
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                Surface surface = new Surface(surfaceTexture);
                List<Surface> surfaces = new ArrayList<Surface>();
                surfaces.add(surface);
                mBuilder.addTarget(surface);
                // Set before the request so any turn-on until onConfigured knows a session is on
                // its way.
                sessionPending = true;
                cameraDevice.createCaptureSession(surfaces, new SessionCallback(), null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Example: manufacturer "maker" with model "maker m1" gives "Maker M1"; model "m1" gives
     * "Maker m1", since the model is then added as is.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Minutes are whole and rounded down: 90 shows "1m", 59 shows "59s", 0 shows "00s".
     */
    private void showTimer(int seconds)
    {
        if (seconds == 0)
        {
            stopwatchText.setText("00s");
        } else if (seconds < 60)
        {
            stopwatchText.setText(seconds + "s");
        } else if (seconds >= 60) {
            stopwatchText.setText((seconds / 60) + "m");
        }
    }

    /**
     * Sets the tracker's screen name, which later hits from the same tracker keep, then sends a
     * screen view; advertising-id collection is switched on on every call.
     */
    private void trackScreen(String message)
    {
        Analytics application = (Analytics) getApplication();
        Tracker tracker = application.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName(message);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Swaps the icon back and asks the controller to stop, passing originalState and the current
     * torch state through unchanged.
     */
    private void stopStrobe(boolean originalState)
    {
        trackEvent("Stop Strobe", "Strobe", "Strobe");
        setStrobeIcon(false);
        if (mStrobeController!=null)
        {
            mStrobeController.stop(originalState, torchOn);
        }
    }

    /**
     * Creates a banner in relativeLayoutAds and loads it, or only logs a pending screen, depending
     * on the user flags and viewCount. Both branches set adRequested, so onResume and onPostResume
     * ask for nothing more until onStop destroys the banner and clears it.
     */
    private void initAds()
    {

        boolean isNewUser = AdPrefs.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", false);
        // if newUser, always show here ads
        // otherwise, users flagged by KEY_NEW_USER get no ads up to view count 5 and at counts 1000-1001
        if (newUser || (viewCount > 5 && viewCount < 1000) || viewCount >= 1002 || !isNewUser) {
            // Example: KEY_NEW_USER set, not a new user, viewCount 4 → pending; viewCount 6 →
            // banner. After showRateDialog stores 1000, the next launch counts 1001 and gets no
            // banner, the one after counts 1002 and gets one.
            trackScreen("FLASHLIGHT_ADS");
            adLayout = findViewById(R.id.relativeLayoutAds);




            // A new AdView is created and added to the layout on every call.
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adLayout.addView(adView);

            // Requests from the listed test devices receive test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("9608703627C3E797CB5552922418A707")
                    .addTestDevice("73A49FF9775C3F95CB727E5FE0A760D5")
                    .addTestDevice("DB0C4E95051B581274ECEBCC2EA52A9F")
                    .addTestDevice("C13CD5C76AA13CB20BDD7994B39688A7")
                    .addTestDevice("88DB61268750BFAC74A3EC1C5DAA7D02")
                    .build();
            adView.loadAd(adRequest);
        }
        else {
            trackScreen("FLASHLIGHT_ADS_PENDING");
        }
        // adsInitialized goes back to false, so from here only adRequested holds onPostResume
        // back.
        adRequested = true;
        adsInitialized = false;
    }

    /**
     * Sends an event whose custom dimension 1 carries the stored first-launch date.
     */
    private void trackLaunchDate(String launchDate)
    {
        Analytics application = (Analytics) getApplication();
        Tracker tracker = application.getTracker(Analytics.TrackerType.APP_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCustomDimension(1, launchDate)
                .build());
    }


    /**
     * Uppercases the first letter of each whitespace-separated word and leaves the rest as is; the
     * uppercase slot waits for the word's first letter, so "2x" becomes "2X". Null or empty input
     * comes back unchanged.
     */
    private static String capitalizeWords(String str) {
        if (!TextUtils.isEmpty(str)) {
            char[] chars = str.toCharArray();
            StringBuilder builder = new StringBuilder();
            boolean nextTitleCase = true;

            for (char c : chars) {
                if (nextTitleCase && Character.isLetter(c)) {
                    c = Character.toUpperCase(c);
                    nextTitleCase = false;
                } else if (Character.isWhitespace(c)) {
                    nextTitleCase = true;
                }
                builder.append(c);
            }
            str = builder.toString();
        }
        return str;
    }

    /**
     * Reads the stored launch count, adds one and writes it back while below 10000. Example:
     * stored 9999 gives 10000, which is not written, so every later launch reads 9999 again and
     * also sees 10000.
     */
    private void incrementViewCount()
    {
        viewCount = AdPrefs.getInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0);
        viewCount++;
        if (viewCount < 10000)
        {
            AdPrefs.putInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", viewCount);
        }
    }

    /**
     * Launch count for this session; showRateDialog jumps it to 1000 to mark that the dialog has
     * been shown.
     */
    int viewCount;

    /**
     * Storing 1000 before showing makes the dialog one-off: stopAll only shows it while viewCount
     * is between 3 and 999, and later launches read 1000 and count up from there.
     */
    private void showRateDialog()
    {
        viewCount = 1000;
        AdPrefs.putInt(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", viewCount);

        AlertDialog.Builder myBuild = new AlertDialog.Builder(this);
        myBuild.setMessage(getResources().getString(R.string.rate_content));
        myBuild.setTitle(getResources().getString(R.string.rate_title));
        myBuild.setCancelable(true);
        myBuild.setIcon(R.drawable.stars);
        // The neutral button stores NEUTRAL under APP_RATE_SELECTED_BUTTON; the positive button is
        // the dislike choice and the negative one the five-star choice, handled by the listener
        // classes.
        myBuild.setNeutralButton(
                getResources().getString(R.string.rate_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AdPrefs.putString(FlashlightActivity.this, "FLASHLIGHT_ADS", "APP_RATE_SELECTED_BUTTON", "NEUTRAL");
                        dialog.dismiss();
                        trackEvent("No,Thanks", "CustomRate", "CustomRate");
                    }
                });

        myBuild.setPositiveButton(getResources().getString(R.string.rate_dislike), new DislikeListener());

        myBuild.setNegativeButton(
                getResources().getString(R.string.rate_5stars),
                new RateFiveStarsListener());

        AlertDialog dialog = myBuild.create();
        dialog.show();

    }

    /**
     * Ads flag as stored; false when never written.
     */
    private boolean areAdsEnabled()
    {
        return AdPrefs.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", false);
    }

    /**
     * Marks this install as a new user with ads on and the decision made, then reruns processAds,
     * which now takes its else branch because IS_ADS_REQUEST_DONE is true, so the recursion stops
     * after one level.
     */
    private void enableAdsForNewUser()
    {
        AdPrefs.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "KEY_NEW_USER", true);
        AdPrefs.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_ENABLED", true);
        AdPrefs.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", true);
        processAds();
    }

    /**
     * Example of a first launch: IS_ADS_REQUEST_DONE is unset, so enableAdsForNewUser stores the
     * flags and calls back in, adsEnabled loads as true and initAds runs. adsInitialized is set
     * first so onPostResume does not start this again while it runs; initAds clears it.
     */
    private void processAds()
    {
        adsInitialized = true;
        if (!isAdRequestDone())
                // new user
        {
            // init ads
            enableAdsForNewUser();
        } else {
            adsEnabled = areAdsEnabled();
            if (adsEnabled) {
                Log.d("MainActivityDebug", "initAd @ processAd()");
                initAds();
            } else {
                trackScreen("NO_ADS_OLD_USER");
            }
        }
    }

    /**
     * Fires on the Timer thread once a second but does its work on the UI thread, so
     * countdownSeconds only changes there. Example: starting at 10, ten ticks show 9 down to 0 and
     * the eleventh cancels the timer. The light itself is turned off by the handler post from
     * startCountdown, not here.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("Timer: " + countdownSeconds);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countdownSeconds == 0 || stoppedByUser) {
                        timer.cancel();
                        countingDown = false;
                    } else {
                        countdownSeconds--;
                        showTimer(countdownSeconds);
                    }
                }
            });
        }
    }

    /**
     * Ad unit id given to each AdView built in initAds.
     */
    String adUnitId = "YOUR_AD_UNIT_ID";

    /**
     * Stops the strobe and switches the light off before the default back handling finishes the
     * activity. The API 23+ branch also unregisters the torch callback and drops the manager, so
     * onResume builds a new one if the activity comes back; on API 21 and 22 nothing
     * camera-related happens here and onDestroy closes the camera.
     */
    @Override
    public void onBackPressed()
    {
        if (mStrobeController!=null)
        {
            mStrobeController.stop(false, torchOn);
        }
        try {
            if (isMarshmallowOrAbove()) {
                try {
                    if (cameraManager != null && cameraId != null) {
                        if (torchOn) {
                            cameraManager.setTorchMode(cameraId, false);
                            torchOn = false;
                        }
                        cameraManager.unregisterTorchCallback(torchCallback);
                        cameraManager = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (!isLollipopOrAbove()) {
                try {
                    if (camParams != null) {
                        if (listFlashModes != null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    trackEvent("NO OFF_MODE in LIST" + listFlashModes, "Important!!!", "Error");
                }
                // camParams is cleared too, so it is read afresh when the camera is next opened.
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                    camParams = null;
                    Log.d("MainActivityDebug", " CAM = NULL");
                }
            }

        } catch (Exception e) {
            trackEvent("A<6 " + e, "Error on BackPressed", "Error while off");
        }
        super.onBackPressed();
    }

    /**
     * FLASHLIGHT or STROBE; null until the strobe is first cycled, which every check here treats
     * as not STROBE.
     */
    public LightMode lightMode;
    /**
     * Reset by onCreate to LED when the device reports a flash and to SCREEN otherwise.
     */
    public LightSource lightSource = LightSource.LED;

    /**
     * Full-screen view that serves as the light when lightSource is SCREEN; also handed to the
     * strobe controller.
     */
    ImageView displayLightView;

    /**
     * Builds the screen and lights it at once. The order matters: viewCount is incremented before
     * checkNewUser reads it, the camera is set up before lightSource and the strobe controller,
     * and setupButtons runs after any auto turn-on has been scheduled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        strobeTimerLayout = findViewById(R.id.strobe_timer_holder);
        strobeActiveIcon = findViewById(R.id.iv_strobe_active);
        strobeDisabledIcon = findViewById(R.id.iv_strobe_disabled);
        strobeValueView = findViewById(R.id.strobe_value);
        blackScreenView = findViewById(R.id.displayLightBlack);
        colorSwitcherLayout = findViewById(R.id.rl_colorswitcher);
        stopwatchActiveIcon = findViewById(R.id.iv_stopwatch_active);
        stopwatchInactiveIcon = findViewById(R.id.iv_stopwatch_not_active);
        stopwatchText = findViewById(R.id.tv_stopwatch);
        stopwatchLayout = findViewById(R.id.stopWatchLayout);
        menuLayout = findViewById(R.id.rl_menuLayout);
        menuIcon = findViewById(R.id.iv_menu);

        // the color switcher is shown on the first two launches only
        int colorSwitcherShownCount = AdPrefs.getInt(this, "FLASHLIGHT_ADS", "COLOR_SWITCHER_ICON_SHOWN", 0);
        if (colorSwitcherShownCount < 2) {
            // Example: stored 0 → shown and 1 stored; stored 1 → shown and 2 stored; from 2 on it
            // stays hidden unless toggleMenu shows it.
            colorSwitcherShownCount++;
            AdPrefs.putInt(this, "FLASHLIGHT_ADS", "COLOR_SWITCHER_ICON_SHOWN", colorSwitcherShownCount);
            colorSwitcherLayout.setVisibility(View.VISIBLE);
        } else {
            colorSwitcherLayout.setVisibility(View.INVISIBLE);
        }

        menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                }
            });

        setupTimerButton();

        // Must run before checkNewUser, which reads viewCount. On a first install the counter is
        // 1 at that point.
        incrementViewCount();
        this.newUser = checkNewUser();
        try {
            // A failed lookup keeps the default true.
            hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        } catch (Exception e)
        {

        }

        offButton = findViewById(R.id.off);
        onButton = findViewById(R.id.on);
        displayLightView = findViewById(R.id.displayLight);

        setupColorSwitcher();

        // API 23+ only looks up the flash camera id here; older levels open the camera now,
        // asynchronously on API 21 and 22.
        if (isMarshmallowOrAbove()) {
            if (hasFlash) {
                initCamera2();
            }
        } else {
            initLegacyCamera();
        }

        if (hasFlash) {
            lightSource = LightSource.LED;
        } else {
            lightSource = LightSource.SCREEN;
        }

        // Made with whatever camera handles exist now; on API 21 and 22 the builder and session
        // are still null here, and onConfigured hands them over later.
        mStrobeController = StrobeController.create(cam, isLollipopOrAbove(), lightSource, displayLightView, blackScreenView, this);
        if (isLollipopOrAbove()) {
            mStrobeController.setRequestBuilder(mBuilder);
            mStrobeController.setCaptureSession(mSession);
        }

        if (hasFlash) {
            // The on button is what shows while the light is lit; tapping it turns the light off.
            offButton.setVisibility(View.INVISIBLE);
            onButton.setVisibility(View.VISIBLE);

            if (isMarshmallowOrAbove()) {
                try {
                    if (!torchOn)
                    {
                        // Torch goes on at launch on API 23+; any exception is printed and the
                        // torch stays off.
                        cameraManager.setTorchMode(cameraId, true);
                        torchOn = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // doInBackground does nothing, so the task only defers the turn-on in
                // onPostExecute to a later main-thread message after onCreate returns.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        try {
                            // Clearing stoppedByUser lets SessionCallback.onConfigured light the
                            // torch when the session comes up after this runs.
                            stoppedByUser = false;
                            if (isLollipopOrAbove()) {
                                if (cameraDevice == null && !cameraOpening)
                                {
                                    if (cameraDeviceOpened) {
                                        Log.d("MainActivityDebug", "WARNING! mCameraDevice == null at first launch");
                                        logCameraState("First launch mCD Android 6", (cameraDevice == null), (mBuilder == null), (mSession == null));
                                    }
                                    initLegacyCamera();
                                }
                                if (mBuilder != null && mSession != null) {
                                    mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                                    mSession.capture(mBuilder.build(), null, null);
                                } else if (sessionPending) {
                                    logCameraState("First launch mB&mS Android 6", (cameraDevice == null), (mBuilder == null), (mSession == null));
                                }
                            } else {
                                if (cam != null) {
                                    if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    } else if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                    } else {
                                        logEvent("No TORCH mode while First launch");
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    }
                                    cam.setParameters(camParams);
                                } else {
                                    Log.d("MainActivityDebug", "WARNING! cam == null at first launch");
                                    logEvent("cam == null first launch");
                                    // The camera failed to open in onCreate, so one more open is
                                    // tried before choosing the mode as turnOnFlash does; an
                                    // exception here goes to the catch below.
                                    initLegacyCamera();
                                    if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    }
                                    else if (listFlashModes!=null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                                    {
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                    }
                                    else {
                                        logEvent("No TORCH mode while First launch");
                                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                    }
                                    cam.setParameters(camParams);
                                }
                            }
                        } catch (Exception e) {
                            // Failures are reported to analytics but not shown to the user; the on
                            // button still shows as lit.
                            e.printStackTrace();
                            reportException(e, true);
                            logError(e, "Exception first launch", isLollipopOrAbove(), (cam == null), (camParams == null));
                        }
                    }
                }.execute();
            }
        } else {
            // No flash: showNoLedWarning returns true only when the warning was shown on an
            // earlier launch, so the screen lights at once then; on the first such launch the
            // dialog's OK button lights it.
            if (showNoLedWarning()) {
                showScreenLight();
                if (adView!=null) adView.setVisibility(View.INVISIBLE);
            }
        }
        // Listeners are attached here; onResume attaches them again if either button has lost its
        // listener.
        setupButtons();

        try
        {
            // Launches carrying launchedWidget=true are counted as widget clicks.
            boolean launchedFromWidget = getIntent().getBooleanExtra("launchedWidget", false);
            if (launchedFromWidget)
            {
                trackEvent("Widget click", "Widget", "Widget");
            }
        } catch (Exception e)
        {
            trackEvent("Error while read the intent", "Widget", "Widget");
        }
    }

    /**
     * Set while processAds runs and cleared at the end of initAds; together with adRequested it
     * keeps onPostResume from starting ads twice.
     */
    private boolean adsInitialized = false;
    /**
     * Restores the saved color on both icons and wires the switcher: each tap moves 0 → 1 → … → 9
     * → 0, saves the index and redraws both icons.
     */
    private void setupColorSwitcher()
    {
        colorIndex = AdPrefs.getInt(this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", 0);
        onButton.setImageDrawable(getOnIcon(colorIndex));
        menuIcon.setImageDrawable(getMenuIcon(colorIndex));
        trackEvent("Launch color #" + colorIndex, "Feature", "Color");
        colorSwitcherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Switch color", "Feature", "Color");
                colorIndex++;
                if (colorIndex > 9)
                {
                    colorIndex = 0;
                }
                AdPrefs.putInt(FlashlightActivity.this, "FLASHLIGHT_ADS", "COLOR_NUMBER_KEY", colorIndex);
                onButton.setImageDrawable(getOnIcon(colorIndex));
                menuIcon.setImageDrawable(getMenuIcon(colorIndex));
            }
        });
    }

    /**
     * The timer button acts by light state. With the light on it rounds the remaining time up to
     * the next preset and restarts the countdown from it; with the light off it only cycles the
     * preset that the next turn-on will start.
     */
    private void setupTimerButton()
    {
        stopwatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!stoppedByUser)
                {
                    // light is on: extend the running countdown
                    if (countdownSeconds == 0)
                    {
                        // Examples while lit: 0 or 8 → 10, 9 or 15 → 20, 150 → 180, while 179 or
                        // 200 add a minute, giving 239 or 260.
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 9)
                    {
                        countdownSeconds = 10;
                    } else if (countdownSeconds < 19)
                    {
                        countdownSeconds = 20;
                    } else if (countdownSeconds < 39)
                    {
                        countdownSeconds = 40;
                    } else if (countdownSeconds < 59)
                    {
                        countdownSeconds = 60;
                    } else if (countdownSeconds < 119)
                    {
                        countdownSeconds = 120;
                    }  else if (countdownSeconds < 179)
                    {
                        countdownSeconds = 180;
                    }  else if (countdownSeconds >= 179)
                    {
                        countdownSeconds += 60;
                    }
                    // startCountdown cancels the running timer and the auto-off post and starts
                    // both again from the new total.
                    startCountdown();
                    trackEvent("Add countdown time when counting", "Countdown", "Countdown time update");
                } else {
                    // light is off: cycle through the presets
                    Log.d("MainActivityDebug", "Clicked timer value == " + countdownSeconds);
                    // Light off: 0 → 10 → 20 → 40 → 60 → 120 → 180 → 0; any other value is left as
                    // it is.
                    if (countdownSeconds==0)
                    {
                        countdownSeconds = 10;
                    } else if (countdownSeconds == 10)
                    {
                        countdownSeconds = 20;
                    } else if (countdownSeconds == 20)
                    {
                        countdownSeconds = 40;
                    } else if (countdownSeconds == 40)
                    {
                        countdownSeconds = 60;
                    } else if (countdownSeconds == 60)
                    {
                        countdownSeconds = 120;
                    } else if (countdownSeconds == 120)
                    {
                        countdownSeconds = 180;
                    } else if (countdownSeconds == 180)
                    {
                        countdownSeconds = 0;
                    }

                }
                showTimer(countdownSeconds);
            }
        });
    }

    /**
     * Wires the two buttons. The off button, visible while dark, lights up, keeps the screen on
     * and then either hides the menu for a plain light or shows the strobe/timer row and starts
     * the countdown and strobe that were chosen while dark. The on button, visible while lit,
     * turns everything off.
     */
    private void setupButtons()
    {
        offButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButton.setKeepScreenOn(true);
                offButton.setKeepScreenOn(true);
                menuIcon.setImageDrawable(getMenuIcon(colorIndex));
                offButton.setVisibility(View.INVISIBLE);
                onButton.setVisibility(View.VISIBLE);
                try {
                    stoppedByUser = false;
                    // turnOn failures are caught here so the buttons and menu still switch.
                    turnOn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: preset 40 with strobe level 0 → the row stays visible, a 40 s countdown
                // starts and no strobe runs.
                if (lightMode != LightMode.STROBE && countdownSeconds <= 0) {
                    // SIMPLE ON
                    menuVisible = false;
                    strobeTimerLayout.setVisibility(View.INVISIBLE);
                    colorSwitcherLayout.setVisibility(View.INVISIBLE);
                } else {
                    strobeTimerLayout.setVisibility(View.VISIBLE);
                    menuVisible = true;
                    if (countdownSeconds > 0) {
                        startCountdown();
                    }
                    if (lightMode == LightMode.STROBE) {
                        startStrobe();
                    }
                }
            }
        });

        onButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopAll();
            }
        });
    }

    /**
     * Starts or restarts the countdown: the one-second label timer and a main-thread post that
     * turns everything off after countdownSeconds. Earlier posts are removed first, so only the
     * latest total fires. Example: 40 → turn-off posted 40000 ms ahead.
     */
    private void startCountdown()
    {
        if (!countingDown)
        {
            // Only the first start is tracked; extensions while counting are tracked by the timer
            // button.
            trackEvent("Countdown started", "Countdown", "Countdown action");
        }
        setStopwatchIcon(true);
        startTimer();
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                trackEvent("Turn off by countdown", "Countdown", "Countdown action");
                stopStrobe(false);
                stopAll();
            }
        };
        handler = new Handler();
            handler.postDelayed(runnable, countdownSeconds * 1000);
    }

    /**
     * Turns everything off. stoppedByUser is set first so the countdown ticker cancels itself,
     * onConfigured will not relight, and onStop will free the camera. Pending auto-off posts are
     * dropped. The rating dialog shows on a turn-off while viewCount is 3 to 999, and showing it
     * sets 1000, so it appears once. A running countdown is reset to 0 so the timer button starts
     * from its first preset.
     */
    private void stopAll()
    {
        stoppedByUser = true;
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (lightMode == LightMode.STROBE) {
            stopStrobe(false);
        }
        turnOff();
        if (viewCount > 2 && viewCount < 1000) {
            showRateDialog();
        }
        // The menu icon shows the menu_3 drawable while dark; turning the light on restores the
        // color icon.
        menuIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.menu_3));
        onButton.setVisibility(View.INVISIBLE);
        offButton.setVisibility(View.VISIBLE);
        setStopwatchIcon(false);

        if (countingDown)
        {
            showTimer(0);
            countdownSeconds = 0;
        }
    }

    /**
     * Strobe speed from 0 (off) to 3, advanced by cycleStrobeMode.
     */
    public int strobeLevel;
    /**
     * cycleStrobeMode replaces these defaults before startStrobe can run, since a strobe only
     * starts at level 1 or above.
     */
    public int strobeOnMs = 300;
    public int strobeOffMs = 300;
    /**
     * Shared strobe runner, made in onCreate and reused; startStrobe runs it on a new thread each
     * time.
     */
    public StrobeController mStrobeController;

    ImageView offButton;
    ImageView onButton;

    /**
     * Whether an ads decision has been stored; false when never written.
     */
    public boolean isAdRequestDone()
    {
        return AdPrefs.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "IS_ADS_REQUEST_DONE", false);
    }

    // init timer
    public void startTimer()
    {
        // A cancelled Timer cannot schedule again, so the old one is cancelled and a new one made
        // on each call.
        if (timer!=null)
        {
            timer.cancel();
        }
        timer = new Timer();
        mTask = new  CountdownTask();
        // First tick one second after the start, then every second.
        timer.schedule(mTask, 1000, 1000);
        countingDown = true;
    }

    /**
     * Final cleanup by API level: destroy the banner, then turn the torch off and unregister the
     * callback on API 23+, free the legacy camera below API 21, or close the camera2 device on 21
     * and 22. This also covers a light left on in the background, since onStop keeps the camera
     * then.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivityDebug", "onDestroy()");
        try
        {
            if (adView!=null) adView.destroy();
        } catch (Exception e)
        {

        }


        if (isMarshmallowOrAbove()) {
            try {
                if (cameraManager!=null) {
                    cameraManager.unregisterTorchCallback(torchCallback);
                }
                if (torchOn && cameraManager!=null && cameraId!=null) {
                    cameraManager.setTorchMode(cameraId, false);
                    torchOn = false;
                    cameraManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (!isLollipopOrAbove()) {
            try {
                if (camParams != null) {
                    if (listFlashModes != null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            } catch (Exception e) {
                trackEvent("SET OFF MODE FAIL" + listFlashModes, "Important!!!", "Error");
            }
            Log.d("MainActivityDebug", "cam == null ? " + (cam == null));
            if (cam != null) {
                Log.d("MainActivityDebug", "cam != null ::: stopping camera");
                cam.stopPreview();
                cam.release();
                cam = null;
            }
        } else {
            try {
                Log.d("MainActivityDebug", "onDestroy() Close camera Android 6");
                closeCameraApi21();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the first camera that reports a flash and whose lens does not face front. If none
     * matches, cameraId keeps its earlier value, which is null on a fresh activity.
     */
    @TargetApi(23)
    private void initCamera2()
    {
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] camList = cameraManager.getCameraIdList();
            for (String id : camList) {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
                boolean flashAvailable = false;
                if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != null) {
                    if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue()) {
                        flashAvailable = true;
                    }
                }
                // an unknown lens facing is skipped like a front camera
                int lensFacing = CameraMetadata.LENS_FACING_FRONT;
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != null) {
                    lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING).intValue();
                }
                if (flashAvailable && lensFacing != CameraMetadata.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }

            }
            // Reported when no id has been found, either by this call or an earlier one.
            if (cameraId == null || cameraId.equals("")) {
                trackEvent("No LED " + getDeviceName(), "Camera2", "Camera2");
            }

        } catch (CameraAccessException e) {
            // CameraAccessException is only printed; any other failure is reported with the device
            // name.
            e.printStackTrace();
        } catch (Throwable t) {
            trackEvent("Fatal Exception " + getDeviceName(), "Camera2", "Camera2");
        }
    }

    /**
     * Runs after every resume. On API 23+ it fades the menu from 90% to full opacity over 30
     * seconds and keeps the end state. It stores the first-launch date once and sends it on every
     * resume, starts the ad decision when none is in progress, and re-attaches the strobe icon
     * listeners.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("MainActivityDebug", "onPostResume()");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            AlphaAnimation blinkAnimation = new AlphaAnimation(0.90f, 1.0f);
            blinkAnimation.setInterpolator(new DecelerateInterpolator());
            blinkAnimation.setDuration(30000);
            blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                @TargetApi(11)
                public void onAnimationStart(Animation animation) {
                    menuLayout.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            blinkAnimation.setFillAfter(true);
            menuLayout.startAnimation(blinkAnimation);
        }

        String launchDate = AdPrefs.getString(this, "FLASHLIGHT_ADS", "KEY_START_DATE", "null");
        if (launchDate.equals("null"))
        {

            int currentViewCount = AdPrefs.getInt(this, "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 0);
            // The first time the date is missing: an install already past 2 launches gets a fixed
            // date constant, a newer one today's date as yyyy-MM-dd.
            if (currentViewCount>2)
            {
                launchDate = "2017-01-01";
                AdPrefs.putString(this, "FLASHLIGHT_ADS", "KEY_START_DATE", "2017-01-01");
            } else {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                launchDate = df.format(c.getTime());
                AdPrefs.putString(this, "FLASHLIGHT_ADS", "KEY_START_DATE", launchDate);
            }
        }
        trackLaunchDate(launchDate);

        try{
            // Skipped while a banner request stands or processAds is still in progress.
            if (!adsInitialized && !adRequested) {
                processAds();
            }
        } catch (Exception e)
        {
            reportException(e, false);
        }
        strobeDisabledIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent("Strobe Mode", "Change Mode", "Mode");
                cycleStrobeMode();

            }
        });
        strobeActiveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At level 3 the tap returns to plain light, which is logged as its own screen
                // before cycling.
                if (strobeLevel==3)
                {
                    trackScreen("Flashlight Mode");
                }
                cycleStrobeMode();
            }
        });
    }

    /**
     * Undoes onStop: clears inPause, requests ads again if onStop destroyed the banner, drops the
     * background wake lock, rechecks the flash feature, re-attaches lost button listeners and, on
     * API 23+, renews the manager and the torch callback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivityDebug", "onResume()");
        inPause = false;

        // adsEnabled is null until processAds ran; after that a missing request means onStop
        // destroyed the banner.
        if (adsEnabled!=null && !adRequested) {
            if (adsEnabled) {
                Log.d("MainActivityDebug", "init ad @ onResume()");
                initAds();
            }
        }

        if (wl!=null && wl.isHeld())
        {
            wl.release();
        }

        // A device that reported no flash is asked again; one that reported a flash keeps true.
        if (!hasFlash) {
            hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        try {
            if (offButton == null || onButton == null || displayLightView == null) {
                offButton = findViewById(R.id.off);
                onButton = findViewById(R.id.on);
                displayLightView = findViewById(R.id.displayLight);
            }
            // hasOnClickListeners needs API 15; below that the listeners are attached again
            // unconditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (!onButton.hasOnClickListeners() || !offButton.hasOnClickListeners()) {
                    setupButtons();
                }
            } else {
                setupButtons();
            }
        } catch (Exception e)
        {
            trackEvent("IMPORTANT EXCEPTION AT RESUME", "ERROR!!!!", "ERROR!!!!!");
        }

        if (isMarshmallowOrAbove())
        {
            // onStop, onBackPressed and onDestroy can null the manager; this rebuilds it and the
            // camera id.
            if (cameraManager==null) {
                initCamera2();
            }
            // Keeps torchOn in line with the system torch state, which can change outside this
            // activity. With a null handler, callbacks arrive on the looper of the calling thread,
            // the main thread here. The callback of an earlier resume is dropped first.
            if (torchCallback != null) {
                cameraManager.unregisterTorchCallback(torchCallback);
            }
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    torchOn = enabled;
                    Log.d("MainActivityDebug", "TORCH MODE SWITCH : " + enabled);
                }
            };

            cameraManager.registerTorchCallback(torchCallback, null);
        }
    }

    /**
     * Decides what survives in the background. With the light on, the camera is kept and a partial
     * wake lock with a timeout keeps the CPU running; with the light off, the lock is released and
     * the camera freed by the path for the API level. The banner is destroyed when the light is
     * off or a countdown runs, and clearing adRequested lets onResume request a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivityDebug", "onStop()");
        inPause = true;
        try
        {
            if ((stoppedByUser || countingDown) && adView!=null) {
                adRequested = false;
                adView.destroy();
            }
        } catch (Exception e){}

        if (!stoppedByUser) {
            if (wl== null) {
                pm = (PowerManager) getSystemService(POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyBestFlashlight");
            }
            // Example: 60 s left → held 80000 ms, the countdown plus 20 s; with no countdown the
            // lock lasts 600000 ms, ten minutes.
            if (countingDown) {
                wl.acquire(countdownSeconds * 1000 + 20000);
            } else {
                wl.acquire(600000);
            }
        } else {
            try
            {
                if (wl!=null && wl.isHeld()) {
                    wl.release();
                }
            } catch (Exception ee) {

            }
        }


        // A lit light skips all of this so it keeps shining in the background; on API 21 and 22
        // closeCameraApi21 sends OFF and frees the device.
        if (stoppedByUser) {
            if (isMarshmallowOrAbove()) {
                try {
                    if (torchOn) {
                        cameraManager.setTorchMode(cameraId, false);
                        torchOn = false;
                    }
                    cameraManager.unregisterTorchCallback(torchCallback);
                    cameraManager = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (!isLollipopOrAbove()) {
                try {
                    if (camParams != null) {
                        if (listFlashModes != null && listFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else {
                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    trackEvent("SET OFF MODE FAIL" + listFlashModes, "Important!!!", "Error");
                }
                if (cam != null) {
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            } else {
                try {
                    closeCameraApi21();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dislike choice: logs it and opens a chooser for a feedback email with the subject filled in;
     * if no activity can take the intent the exception is ignored and the dialog still closes.
     */
    class DislikeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            trackEvent("DislikeIt", "CustomRate", "CustomRate");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:support@example.com")); // only email apps should handle this
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Flashlight com.torreza.ledflashlight.brightestflashlight");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(Intent.createChooser(emailIntent, getApplicationContext().getResources().getString(R.string.rate_dislike_thanks)));
            } catch (ActivityNotFoundException ex) {
                // No email apps installed
            }
            dialog.cancel();
        }
    }

    /**
     * Five-star choice: logs it and opens the store page for this app's package name with
     * ACTION_VIEW.
     */
    class RateFiveStarsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            trackEvent("RateIt5Stars", "CustomRate", "CustomRate");
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
            dialog.cancel();
        }
    }

////// Camera 2////


    @TargetApi(21)
    private boolean openCameraApi21() {
        // Starts an asynchronous open of the first non-front camera with a flash and returns
        // whether the request went out; the device itself arrives in DeviceCallback. Returns false
        // below API 21, when no such camera exists, or when openCamera throws. The local cameraId
        // hides the field of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

            // Acquire list of devices, choose the one with FLASH_INFO_AVAILABLE
            String cameraId = findFlashCameraId();

            if (cameraId == null || cameraId.isEmpty()) {
                Log.d("MainActivityDebug", "No camera found!");
                return false;
            } else {
                Log.d("MainActivityDebug", "Found one camera with flash! Id = " + cameraId);
            }

            // Open the found device
            try {
                // With a null handler the callback is posted to this thread's looper, the main
                // thread for every caller here, so setting cameraOpening right after the call
                // still happens before onOpened.
                cameraManager.openCamera(cameraId, new DeviceCallback(), null);
                cameraOpening = true;
            } catch (Throwable t) {
                Log.d("MainActivityDebug", "CameraAccessException: Failed to open the camera");
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the id of the first camera that is not front-facing and has a flash, or an empty
     * string when none matches. A camera that reports no lens facing or no flash information makes
     * the unboxing throw, which the catch turns into an empty result and ends the search.
     */
    @TargetApi(21)
    private String findFlashCameraId() {
        try {
            for (final String cameraId : cameraManager.getCameraIdList()) {
                final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

                int lens = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING).intValue();

                // skip front cameras
                if (lens == CameraMetadata.LENS_FACING_FRONT) {
                    continue;
                }

                boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE).booleanValue();
                if (flashAvailable) {
                    return cameraId;
                }
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }

        return "";
    }


    /**
     * On API 21+ it only starts the camera2 open and sets hasFlash from whether that request went
     * out. Below 21 it makes a wake lock, hooks the SurfaceView for the preview, opens the default
     * camera, starts the preview, reads the parameters and flash modes, and sets hasFlash from
     * hasTorchMode. Each step has its own try, so a failing step is reported and later steps still
     * run where they can.
     */
    private void initLegacyCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasFlash = openCameraApi21();
        }
        else {
            pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g15ab");
            try {
                SurfaceView preview = findViewById(R.id.surfaceView);
                surfaceHolder = preview.getHolder();
                surfaceHolder.addCallback(this);
            } catch (Exception e) {
                try
                {
                    e.printStackTrace();
                    reportException(e, false);
                } catch (Exception ee) {
                    reportException(ee, true);
                    ee.printStackTrace();
                    // If even reporting the failure throws, the camera is not opened at all.
                    return;
                }
            }
            try {
                // Camera.open opens the first back-facing camera and returns null when there is
                // none, in which case nothing further is set up.
                cam = Camera.open();
                if (cam != null) {
                    try {
                        if (surfaceHolder != null) {
                            cam.setPreviewDisplay(surfaceHolder);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportException(e, false);
                    }
                    try {
                        cam.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportException(e, false);
                    }
                    try {
                        if (cam != null) {
                            camParams = cam.getParameters();
                            screenOn = pm.isScreenOn();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        reportException(e, true);
                    }
                    try {
                        listFlashModes = camParams.getSupportedFlashModes();
                        hasFlash = hasTorchMode();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                reportException(e, true);
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the legacy camera lists ON or TORCH; false for a null list.
     */
    private boolean hasTorchMode()
    {
        return this.listFlashModes!=null && (listFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)
                || listFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * LOLLIPOP is API 21.
     */
    private boolean isLollipopOrAbove()
    {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * M is API 23.
     */
    private boolean isMarshmallowOrAbove()
    {
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M;
    }

    /**
     * Screen light: shows the lit button, makes the white view visible and fades it in over 400
     * ms, dims the on button, raises window brightness to full and hides the banner.
     */
    private void showScreenLight()
    {
        offButton.setVisibility(View.INVISIBLE);
        onButton.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0f, 1f);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                displayLightView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(400);
        displayLightView.startAnimation(anim);
        // ImageView.setAlpha(int) takes 0 to 255, so 20 leaves the button nearly transparent over
        // the light.
        onButton.setAlpha(20);
        setScreenBrightness(1.0f);
        if (adView!=null) adView.setVisibility(View.INVISIBLE);

    }

    /**
     * Reverse of showScreenLight: fades the view out over 200 ms and removes it from layout at the
     * end, hands brightness back to the system setting and shows the banner again. The buttons are
     * swapped by stopAll.
     */
    private void hideScreenLight()
    {

        Animation hidingAnimation = new AlphaAnimation(1f, 0f);
        hidingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displayLightView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hidingAnimation.setInterpolator(new AccelerateInterpolator());
        hidingAnimation.setDuration(200);
        displayLightView.startAnimation(hidingAnimation);
        setScreenBrightness(-1.0f);
        if (adView!=null) adView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the stored flag as it was before this call. Example: first launch without a flash →
     * false, the dialog appears and its OK button lights the screen and stores true; later
     * launches → true and onCreate lights the screen itself.
     */
    private boolean showNoLedWarning()
    {
        boolean warningShown = AdPrefs.getBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", false);
        if (!warningShown)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(getResources().getString(R.string.no_led_msg))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showScreenLight();
                            AdPrefs.putBoolean(getApplicationContext(), "FLASHLIGHT_ADS", "NO_LED_WARNING_SHOWN", true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        return warningShown;
    }

    /**
     * Closes the session, the texture and the device and nulls device and session; mBuilder and
     * cameraDeviceOpened are left as they are. Any of the three being null throws, so every caller
     * wraps the call.
     */
    @TargetApi(21)
    private void releaseCamera()
    {
        mSession.close();
        surfaceTexture.release();
        cameraDevice.close();
        cameraDevice = null;
        mSession = null;
        Log.d("MainActivityDebug", "Flash turned off finished A6");
    }


    /**
     * Acts only when device and session both exist: sends a FLASH_MODE_OFF capture first so the
     * LED goes dark, then frees the camera on an AsyncTask thread; if the task cannot be started
     * the release runs here instead. With either one missing it does nothing.
     */
    @TargetApi(21)
    private void closeCameraApi21() {

        if (cameraDevice != null && mSession != null) {
            try {
                mBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                mSession.capture(mBuilder.build(), null, null);
                Log.d("MainActivityDebug", "close(): turning flash off");
            } catch (Throwable t) {
                Log.d("MainActivityDebug", "close(): Failed to turn flash off");
            }

            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            releaseCamera();
                        } catch (Throwable t) {
                            Log.d("MainActivityDebug", "Catch 111");
                            t.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            } catch (Exception e)
            {
                Log.d("MainActivityDebug", "Catch at closeCameraAndroid6()");
                try {
                    releaseCamera();
                } catch (Throwable t) {
                    Log.d("MainActivityDebug", "Catcked Throwable stopCamera()");
                    t.printStackTrace();
                }
            }

        }
    }

    /**
     * Path below API 21 only: keeps the holder and binds the preview to it once, if the camera is
     * already open.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        try {
            if (cam != null && !previewBound) {
                cam.setPreviewDisplay(surfaceHolder);
                previewBound = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Ignore
    }

    /**
     * With the light off, the preview is stopped and the holder dropped; with the light on,
     * nothing is stopped here. The camera itself is released elsewhere.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (stoppedByUser) {
            if (cam != null)
            {
                try {
                    cam.stopPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.surfaceHolder = null;
        }
    }
}
