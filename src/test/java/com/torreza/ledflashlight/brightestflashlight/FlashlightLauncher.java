/*
 * Each step is followed by pass, which lets real time elapse while moving the main looper clock,
 * so both the strobe thread and UI timers advance. watchTorch and the pass callback count torch
 * switches and screen blinks, and the next print reports them. The static helpers are shared with
 * FlashlightActivityTest.
 */
package com.torreza.ledflashlight.brightestflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torreza.ledflashlight.brightestflashlight.analytics.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The app's start: Robolectric hosts FlashlightActivity, and this class plays the device and the
 * user's finger around it, printing what a person would see after the launch and after each step.
 * Run with {@code mvn -q test -Dtest=FlashlightLauncher -Dsteps=on,menu,wait:2} (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightLauncher {

    private ActivityController<FlashlightActivity> controller;
    /**
     * Switch and blink counts cover only the current step; run resets them before each perform.
     */
    private int torchSwitches;
    /**
     * The last torch state seen. It starts off, so a torch lit at launch counts as one switch in
     * the launch line.
     */
    private boolean torchLit;
    private int screenBlinks;
    /**
     * The number of tracker hits already reported, so each line shows only new ones.
     */
    private int hitsShown;

    /** The device: a back camera "0" with a flash and the camera-flash feature, or none of it. */
    static void setUpDevice(boolean flash) {
        // frames come as the clock moves, rather than moving the clock through whole animations
        ShadowChoreographer.setPaused(true);
        // Without a flash, no camera or feature is registered, which leaves the activity on its
        // screen-light path.
        if (!flash) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera id 0 is the one torchOn reads back.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** Opens the app as the home screen does, or as its widget does. */
    static ActivityController<FlashlightActivity> launch(boolean fromWidget) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FlashlightActivity.class);
        if (fromWidget) {
            // The activity reads this extra to tell a widget launch apart, as the analytics test
            // checks.
            intent.putExtra("launchedWidget", true);
        }
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(FlashlightActivity.class, intent).setup();
    }

    /** Lets the seconds pass in real time, with the main looper's clock moved along. */
    static void pass(double seconds, Runnable eachTick) {
        // Measured with nanoTime because the strobe thread waits in real time. Each 10 ms sleep is
        // matched by a 10 ms move of the main looper clock, so UI timers stay roughly in step. For
        // 0.5 seconds that is at most 50 ticks, and fewer when ticks overrun.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // eachTick runs after the looper has moved, so it sees the views as updated in that
            // tick.
            if (eachTick != null) {
                eachTick.run();
            }
        }
    }

    static boolean torchOn() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Reads the torch state the shadow keeps for camera 0.
        return shadowOf(manager).getTorchMode("0");
    }

    @Test
    public void run() throws Exception {
        // Only the exact value false turns the flash off; an absent property means a device with a
        // flash.
        boolean flash = !"false".equals(System.getProperty("flash"));
        setUpDevice(flash);
        controller = launch(false);
        // Counts a torch lit during launch before the first line is printed.
        watchTorch(flash);
        print("launch");
        String steps = System.getProperty("steps", "");
        // Blank entries are skipped, including an empty property, so with no steps only the launch
        // line is printed.
        for (String step : steps.split(",")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            // torchLit is kept because it is state, while the counters start over for each step.
            torchSwitches = 0;
            screenBlinks = 0;
            perform(step.trim(), flash);
            print(step.trim());
        }
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null && !screenshot.isEmpty()) {
            // Draws the window into a bitmap the size of the decor view. PixelCopy delivers on the
            // main looper, so idling it lets the copy finish before the PNG is written. This
            // relies on the native graphics mode set on the class.
            Window window = controller.get().getWindow();
            View root = window.getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(window, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int result) {
                }
            }, new Handler(Looper.getMainLooper()));
            shadowOf(Looper.getMainLooper()).idle();
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * The step forms are: wait:N; dialog: ending in positive, negative, or anything else for
     * neutral; leave; return; back; relaunch; widget; or the resource name of a view to click.
     * After the action, the given seconds pass while changes are counted.
     */
    private void perform(String step, final boolean flash) {
        FlashlightActivity activity = controller.get();
        // a person looks for half a second after each tap
        double seconds = 0.5;
        if (step.startsWith("wait:")) {
            // For example, wait:2 passes 2 seconds instead of the default half second; the
            // substring drops the five characters of wait:.
            seconds = Double.parseDouble(step.substring(5));
        } else if (step.startsWith("dialog:")) {
            int button = step.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE
                    : step.endsWith("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        } else if (step.equals("leave")) {
            controller.pause().stop();
        } else if (step.equals("return")) {
            controller.restart().resume();
        } else if (step.equals("back")) {
            // As the system would: pause and stop follow back, and destroy follows only if the
            // activity chose to finish.
            activity.onBackPressed();
            controller.pause().stop();
            if (activity.isFinishing()) {
                controller.destroy();
            }
        } else if (step.equals("relaunch") || step.equals("widget")) {
            // Both relaunch kinds destroy the old activity first; widget also adds the widget
            // extra.
            controller.pause().stop().destroy();
            controller = launch(step.equals("widget"));
        } else {
            // For example, the step on clicks the view with id R.id.on.
            int id = activity.getResources().getIdentifier(step, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
        pass(seconds, new Runnable() {
            // Initialised when perform builds this Runnable, which is after the step's action, so
            // blinks count changes from the state the action left.
            boolean black = isShown(R.id.displayLightBlack);

            @Override
            public void run() {
                watchTorch(flash);
                if (black != isShown(R.id.displayLightBlack)) {
                    black = !black;
                    screenBlinks++;
                }
            }
        });
    }

    private void watchTorch(boolean flash) {
        // Without a flash no torch is tracked, so the line always reports it off.
        if (flash && torchOn() != torchLit) {
            torchLit = !torchLit;
            torchSwitches++;
        }
    }

    private boolean isShown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        // Quoted so that an empty label still shows in the line.
        return "\"" + ((TextView) controller.get().findViewById(id)).getText() + "\"";
    }

    /**
     * Builds one line from the current activity. getNextStartedActivity removes the intent it
     * returns, so each started activity is printed once.
     */
    private void print(String step) {
        FlashlightActivity activity = controller.get();
        StringBuilder line = new StringBuilder(step).append(activity.isFinishing() ? " (closed)" : "").append(": torch ").append(torchLit ? "on" : "off")
                .append(" (").append(torchSwitches).append(" switches)");
        line.append(" | screen light ").append(isShown(R.id.displayLight) ? "shown" : "hidden");
        if (screenBlinks > 0) {
            line.append(" (").append(screenBlinks).append(" blinks)");
        }
        line.append(", brightness ").append(activity.getWindow().getAttributes().screenBrightness);
        // neither means both buttons are hidden.
        line.append(" | shows ").append(isShown(R.id.on) ? "on" : isShown(R.id.off) ? "off" : "neither");
        line.append(" | menu bar ").append(isShown(R.id.strobe_timer_holder) ? "shown" : "hidden");
        line.append(" | colour switcher ").append(isShown(R.id.rl_colorswitcher) ? "shown" : "hidden");
        line.append(" | strobe ").append(text(R.id.strobe_value)).append(" | timer ").append(text(R.id.tv_stopwatch));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            line.append(" | dialog \"").append(shadowOf(dialog).getTitle()).append("\": ").append(shadowOf(dialog).getMessage());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // A chooser carries the real intent as EXTRA_INTENT, and that intent's action and data
            // are printed in its place.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            line.append(" | started ").append(started.getAction());
            if (inner != null) {
                line.append(" of ").append(inner.getAction()).append(' ').append(inner.getData());
            } else {
                line.append(' ').append(started.getData());
            }
        }
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        line.append(" | wake lock ").append(lock != null && lock.isHeld() ? "held" : "not held");
        ViewGroup ads = activity.findViewById(R.id.relativeLayoutAds);
        String banner = "none";
        // The last loaded banner decides the report, marked hidden when its view is not visible.
        for (int i = 0; i < ads.getChildCount(); i++) {
            AdView adView = (AdView) ads.getChildAt(i);
            if (adView.isLoaded()) {
                banner = adView.getVisibility() == View.VISIBLE ? "loaded" : "loaded, hidden";
            }
        }
        line.append(" | ad banner ").append(banner);
        List<Map<String, String>> hits = ((Analytics) activity.getApplication())
                .getTracker(Analytics.TrackerType.APP_TRACKER).getHits();
        line.append(" | analytics +").append(hits.size() - hitsShown).append(" hits");
        System.out.println(line);
        // Boolean.getBoolean reads the system property hits, so -Dhits=true lists each new hit.
        if (Boolean.getBoolean("hits")) {
            for (Map<String, String> hit : hits.subList(hitsShown, hits.size())) {
                System.out.println("    " + hit);
            }
        }
        // Advanced only after printing, so the next line counts from here.
        hitsShown = hits.size();
    }
}
