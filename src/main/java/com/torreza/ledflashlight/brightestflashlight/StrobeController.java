/*
 * Blinks a flashlight on a thread of its own, alternating on and off phases that are each held
 * with a timed wait on the controller's monitor. The activity hands in the camera objects and the
 * light source through setters. stop is called from another thread; it wakes the wait through
 * notifyAll and restores the light. A later run on a new thread takes over from an earlier one,
 * which exits at its next check. Every LED switch goes through setLed, which picks the camera API
 * by platform level.
 */
package com.torreza.ledflashlight.brightestflashlight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Blinks the light on the thread it runs on: the LED, or the screen by hiding and showing the
 * black view over the lit one. The durations are read each cycle, so a new level applies at once.
 * stop ends the blinking and leaves the light as it is asked; no switch comes after it.
 */
public class StrobeController implements Runnable {

    /**
     * Read again at every phase, so a change made from another thread applies from the next phase;
     * with the defaults one cycle takes 600 ms.
     */
    public volatile long onDurationMs = 300L;
    public volatile long offDurationMs = 300L;
    /**
     * Once true, run's loop exits at its next check, and screen switches already queued are
     * dropped.
     */
    public volatile boolean stopped;

    /**
     * Selects the camera2 paths in setLed; when it is false, only the old Camera object is used.
     */
    private final boolean lollipopOrAbove;
    private final ImageView light;
    private final ImageView black;
    private final Activity activity;
    /**
     * Volatile because the activity's setters run on a different thread from the blinking loop.
     */
    private volatile LightSource lightSource;
    private volatile Camera camera;
    private volatile CaptureRequest.Builder requestBuilder;
    private volatile CameraCaptureSession captureSession;
    /**
     * cameraManager and cameraId are looked up once, lazily, in setTorchMode.
     */
    private CameraManager cameraManager;
    private String cameraId;
    /** The light's state as last switched here or handed in by the activity. */
    private volatile boolean torchOn;
    /** The thread that blinks; a thread started earlier ends when it finds another here. */
    private Thread runner;

    private StrobeController(Camera camera, boolean lollipopOrAbove, LightSource lightSource,
                             ImageView light, ImageView black, Activity activity) {
        this.camera = camera;
        this.lollipopOrAbove = lollipopOrAbove;
        this.lightSource = lightSource;
        this.light = light;
        this.black = black;
        this.activity = activity;
    }

    public static StrobeController create(Camera camera, boolean lollipopOrAbove, LightSource lightSource,
                                          ImageView light, ImageView black, Activity activity) {
        return new StrobeController(camera, lollipopOrAbove, lightSource, light, black, activity);
    }

    /**
     * Synchronized so that wait in pause can release the monitor; stop and a newer run get the
     * monitor only while this loop waits. The check after the on phase lets a stop during that
     * phase end the loop before another switch happens.
     */
    @Override
    public synchronized void run() {
        // Recording the current thread makes any earlier loop that is still waiting fail isRunning
        // when it wakes.
        runner = Thread.currentThread();
        while (isRunning()) {
            blink(true);
            pause(onDurationMs);
            if (!isRunning()) {
                break;
            }
            blink(false);
            pause(offDurationMs);
        }
    }

    /**
     * Ends the blinking. The light is left on when originalState is true and off when it is false;
     * on the screen the black view is hidden either way.
     */
    public synchronized void stop(boolean originalState, boolean torchOn) {
        // stopped is set before notifyAll, so the woken loop sees it and exits instead of
        // switching again.
        stopped = true;
        this.torchOn = torchOn;
        notifyAll();
        // On the screen, the lit view's visibility alone carries the kept state, since the black
        // overlay is hidden either way.
        if (lightSource == LightSource.SCREEN) {
            black.setVisibility(View.GONE);
            light.setVisibility(originalState ? View.VISIBLE : View.GONE);
        } else {
            setLed(originalState);
        }
        // Recorded afterwards, so later blink checks compare against the state just set.
        this.torchOn = originalState;
    }

    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    public void setRequestBuilder(CaptureRequest.Builder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public void setCaptureSession(CameraCaptureSession captureSession) {
        this.captureSession = captureSession;
    }

    public void setLightSource(LightSource lightSource) {
        this.lightSource = lightSource;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Both conditions matter: stop sets stopped, and a newer run replaces runner. For example, a
     * loop started first returns false here once a second thread has entered run.
     */
    private boolean isRunning() {
        return !stopped && runner == Thread.currentThread();
    }

    /**
     * wait releases the monitor and returns after ms milliseconds or at notifyAll; an interrupt
     * counts as a stop.
     */
    private void pause(long ms) {
        try {
            wait(ms);
        } catch (InterruptedException e) {
            stopped = true;
        }
    }

    private void blink(final boolean on) {
        // Skipping a switch to the state already held means that, when the torch is already on as
        // blinking starts, the first on phase simply keeps it lit.
        if (on == torchOn) {
            return;
        }
        // Set before the switch, so the next phase compares with the requested state even when
        // setLed fails.
        torchOn = on;
        if (lightSource == LightSource.SCREEN) {
            // View changes must run on the UI thread; this only queues them.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because stop may have restored the views
                    // after this was queued; without the check, a late blink could show the black
                    // view over a stopped light.
                    if (!stopped) {
                        black.setVisibility(on ? View.GONE : View.VISIBLE);
                    }
                }
            });
        } else {
            setLed(on);
        }
    }

    /**
     * From M on, this uses CameraManager torch mode. Below M on camera2, it sends a one-off
     * capture request carrying FLASH_MODE. Otherwise it sets the old Camera parameters. A path
     * whose objects are not set yet does nothing.
     */
    private void setLed(boolean on) {
        try {
            if (lollipopOrAbove && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTorchMode(on);
            } else if (lollipopOrAbove) {
                if (requestBuilder != null && captureSession != null) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                            on ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
                    captureSession.capture(requestBuilder.build(), null, null);
                }
            } else if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
            Log.d("StrobeController", "Failed to switch the LED", e);
        }
    }

    /**
     * On first use, finds the first back-facing camera that reports a flash and keeps its id. If
     * none matches, cameraId stays null while cameraManager is set, so no search runs again and
     * every later call leaves the torch alone.
     */
    @TargetApi(23)
    private void setTorchMode(boolean on) throws Exception {
        if (cameraManager == null) {
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // facing is null-checked before unboxing, and Boolean.TRUE.equals treats a missing
                // flash entry as no flash.
                if (facing != null && facing == CameraMetadata.LENS_FACING_BACK && Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
        }
        if (cameraId != null) {
            cameraManager.setTorchMode(cameraId, on);
        }
    }
}
