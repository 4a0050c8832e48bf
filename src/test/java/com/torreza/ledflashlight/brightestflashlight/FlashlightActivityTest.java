/*
 * Robolectric tests that drive FlashlightActivity like a user and check the torch, views,
 * preferences, dialogs, ads, wake lock and analytics hits. Each test prepares a device through
 * FlashlightLauncher, launches, taps views, then moves the main looper clock so posted work and
 * animations finish. Strobe checks need real time because blinking runs on its own thread, so they
 * sample the torch through pass. Preferences persist across relaunches within one test, which is
 * how the launch count advances.
 */
package com.torreza.ledflashlight.brightestflashlight;

import static com.torreza.ledflashlight.brightestflashlight.FlashlightLauncher.launch;
import static com.torreza.ledflashlight.brightestflashlight.FlashlightLauncher.pass;
import static com.torreza.ledflashlight.brightestflashlight.FlashlightLauncher.setUpDevice;
import static com.torreza.ledflashlight.brightestflashlight.FlashlightLauncher.torchOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.torreza.ledflashlight.brightestflashlight.analytics.Analytics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

    /**
     * The current activity; relaunch tears it down and replaces it.
     */
    private ActivityController<FlashlightActivity> controller;

    /**
     * countdownSeconds and cam are static on the activity and would otherwise carry over into the
     * next test.
     */
    @After
    public void resetStatics() {
        FlashlightActivity.countdownSeconds = 0;
        FlashlightActivity.cam = null;
    }

    private FlashlightActivity start(boolean flash) {
        setUpDevice(flash);
        return relaunch();
    }

    /**
     * Fully destroys the previous activity first, so its shutdown runs before the next launch.
     * Each launch takes the home-screen path and raises the stored launch count.
     */
    private FlashlightActivity relaunch() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = launch(false);
        return controller.get();
    }

    /**
     * Settling after every click lets posted work and animations finish before assertions read the
     * views.
     */
    private void tap(int id) {
        controller.get().findViewById(id).performClick();
        settle();
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    /** Half a second on the main looper's clock, frame by frame, so that animations end. */
    private static void settle() {
        // Steps of 10 ms matter because setUpDevice pauses the Choreographer, so frames arrive
        // only as the clock moves, and each small step can deliver one.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Counts torch changes seen at each 10 ms tick of pass. A change back and forth within one
     * tick is missed, so assertions use lower bounds, such as at least two switches in a second.
     */
    private int torchSwitchesIn(double seconds) {
        // One-element arrays let the anonymous Runnable update these locals.
        final int[] switches = {0};
        final boolean[] lit = {torchOn()};
        pass(seconds, new Runnable() {
            @Override
            public void run() {
                if (torchOn() != lit[0]) {
                    lit[0] = !lit[0];
                    switches[0]++;
                }
            }
        });
        return switches[0];
    }

    private AlertDialog dialogShown() {
        // Also returns null for a dismissed dialog, so a closed warning reads as no dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private boolean bannerLoaded() {
        ViewGroup ads = controller.get().findViewById(R.id.relativeLayoutAds);
        // Only the last child counts, so a banner added on return is checked rather than an older
        // one.
        return ads.getChildCount() > 0 && ((AdView) ads.getChildAt(ads.getChildCount() - 1)).isLoaded();
    }

    private static Set<?> torchCallbacks() {
        // Read by reflection from the shadow's static set, to see whether the activity has
        // unregistered its torch callback.
        return ReflectionHelpers.getStaticField(ShadowCameraManager.class, "torchCallbacks");
    }

    private int prefInt(String key) {
        // The default -1 tells a missing key apart from a stored 0.
        return AdPrefs.getInt(controller.get(), "FLASHLIGHT_ADS", key, -1);
    }

    // launch with an LED
    @Test
    public void launchWithLedLightsTheTorchAndStoresTheLaunch() {
        // The first launch stores a view count of 1 and marks the user as new for ads.
        start(true);
        assertTrue(torchOn());
        assertTrue(shown(R.id.on));
        assertFalse(shown(R.id.off));
        assertEquals(1, prefInt("KEY_VIEW_COUNTER"));
        assertEquals(1, prefInt("NEW_USER_ADS_SHOW"));
    }

    // switch off and on
    @Test
    public void buttonsSwitchTheTorchOffAndOn() {
        start(true);
        tap(R.id.on);
        assertFalse(torchOn());
        assertTrue(shown(R.id.off));
        tap(R.id.off);
        assertTrue(torchOn());
        assertTrue(shown(R.id.on));
    }

    // screen light without an LED
    @Test
    public void screenLightWithoutLedAfterTheWarning() {
        // Without a flash, the activity warns once and then lights the screen at full brightness.
        FlashlightActivity activity = start(false);
        AlertDialog warning = dialogShown();
        assertEquals(activity.getString(R.string.no_led_msg), shadowOf(warning).getMessage());
        tap(warning, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(R.id.displayLight));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        // Once the warning has been accepted, a new launch goes straight to the screen light.
        activity = relaunch();
        settle();
        assertNull(dialogShown());
        assertTrue(shown(R.id.displayLight));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

        tap(R.id.on);
        assertFalse(shown(R.id.displayLight));
        // -1 is the window's no-override value, which hands brightness back to the system.
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    // strobe on the LED
    @Test
    public void strobeStepsThroughItsLevelsAndBlinksTheTorch() {
        start(true);
        // Strobe levels cycle through 1, 2, 3 and back to 0 on repeated taps; at 0 the blinking
        // thread must have stopped and left the torch on as before.
        tap(R.id.iv_strobe_disabled);
        assertEquals("1", text(R.id.strobe_value));
        assertTrue(shown(R.id.iv_strobe_active));
        assertTrue(torchSwitchesIn(1.0) >= 2);
        tap(R.id.iv_strobe_active);
        assertEquals("2", text(R.id.strobe_value));
        tap(R.id.iv_strobe_active);
        assertEquals("3", text(R.id.strobe_value));
        tap(R.id.iv_strobe_active);
        assertEquals("0", text(R.id.strobe_value));
        assertTrue(shown(R.id.iv_strobe_disabled));
        // No switch in half a second shows that the thread has ended rather than merely paused.
        assertEquals(0, torchSwitchesIn(0.5));
        assertTrue(torchOn());
    }

    // strobe on the screen
    @Test
    public void strobeBlinksTheScreenWithoutLed() {
        start(false);
        tap(dialogShown(), AlertDialog.BUTTON_POSITIVE);
        tap(R.id.iv_strobe_disabled);
        final boolean[] blackShown = {false};
        // Sampled at every tick, since the black view is shown only during off phases.
        pass(1.0, new Runnable() {
            @Override
            public void run() {
                blackShown[0] |= shown(R.id.displayLightBlack);
            }
        });
        assertTrue(blackShown[0]);
        tap(R.id.iv_strobe_active);
        tap(R.id.iv_strobe_active);
        tap(R.id.iv_strobe_active);
        // Back at level 0, the black view is hidden and the lit screen stays.
        assertFalse(shown(R.id.displayLightBlack));
        assertTrue(shown(R.id.displayLight));
    }

    // switching off ends the strobe in the off state
    @Test
    public void switchingOffDuringStrobeLeavesTheTorchOff() {
        start(true);
        tap(R.id.iv_strobe_disabled);
        // Switching off during the strobe must stop it with the light off; a full second without
        // switches shows that no blink follows the stop.
        tap(R.id.on);
        assertFalse(torchOn());
        assertEquals(0, torchSwitchesIn(1.0));
    }

    // countdown timer
    @Test
    public void countdownPresetsThenSwitchesTheLightOff() {
        start(true);
        tap(R.id.on);
        // Taps while the light is off step through the presets and wrap after 00s, which means no
        // timer; ending on 10s arms a ten-second countdown.
        String[] presets = {"10s", "20s", "40s", "1m", "2m", "3m", "00s", "10s"};
        for (String preset : presets) {
            tap(R.id.stopWatchLayout);
            assertEquals(preset, text(R.id.tv_stopwatch));
        }
        // Switching on starts the countdown. It runs on the main looper, so moving that clock by
        // 10 seconds expires it without real waiting.
        tap(R.id.off);
        assertTrue(torchOn());
        assertTrue(shown(R.id.iv_stopwatch_active));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(torchOn());
        assertTrue(shown(R.id.off));
    }

    // taps while on raise the running countdown to the next step
    @Test
    public void tapsWhileOnRaiseTheCountdown() {
        start(true);
        // Pairs of a set value and the expected value: each tap must raise the stored seconds from
        // the first to the second. So 8 becomes 10, but 9 already becomes 20 and 19 becomes 40.
        // Past three minutes, 200 becomes 260, which the label shows as 4m.
        int[][] raises = {{0, 10}, {8, 10}, {9, 20}, {19, 40}, {40, 60}, {100, 120}, {178, 180}, {200, 260}};
        for (int[] raise : raises) {
            FlashlightActivity.countdownSeconds = raise[0];
            tap(R.id.stopWatchLayout);
            assertEquals(raise[1], FlashlightActivity.countdownSeconds);
        }
        assertEquals("4m", text(R.id.tv_stopwatch));
    }

    // colour switcher
    @Test
    public void colourIsKeptAndSwitcherShowsOnTheFirstTwoLaunches() {
        // The switcher is shown on the first two launches and hidden from the third. The colour
        // tapped on the first launch is kept, so the on button later uses on1.
        start(true);
        assertTrue(shown(R.id.rl_colorswitcher));
        tap(R.id.rl_colorswitcher);
        relaunch();
        assertTrue(shown(R.id.rl_colorswitcher));
        ImageView on = controller.get().findViewById(R.id.on);
        assertEquals(R.drawable.on1, shadowOf(on.getDrawable()).getCreatedFromResId());
        relaunch();
        assertFalse(shown(R.id.rl_colorswitcher));
    }

    // menu
    @Test
    public void menuShowsAndHidesTheBar() {
        start(true);
        // On the third launch the switcher is hidden until the menu opens it together with the
        // bar.
        relaunch();
        relaunch();
        tap(R.id.rl_menuLayout);
        assertTrue(shown(R.id.strobe_timer_holder));
        assertTrue(shown(R.id.rl_colorswitcher));
        tap(R.id.rl_menuLayout);
        assertFalse(shown(R.id.strobe_timer_holder));
        assertFalse(shown(R.id.rl_colorswitcher));
    }

    // rate dialog: offered once, on the third launch; five stars lead to the store
    @Test
    public void rateDialogOnTheThirdLaunchOnce() {
        // Switching off on the first launch offers no rating; the third launch does.
        FlashlightActivity activity = start(true);
        tap(R.id.on);
        assertNull(dialogShown());
        relaunch();
        activity = relaunch();
        tap(R.id.on);
        AlertDialog rate = dialogShown();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(rate).getTitle());
        // Here the negative button is the five-star choice; it opens the app's store page through
        // ACTION_VIEW.
        tap(rate, AlertDialog.BUTTON_NEGATIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                store.getDataString());
        // Once the app is rated, later launches no longer offer the dialog.
        relaunch();
        tap(R.id.on);
        assertNull(dialogShown());
    }

    // dislike leads to an email to support, "No, thanks" only closes
    @Test
    public void rateDialogDislikeAndNoThanks() {
        start(true);
        relaunch();
        FlashlightActivity activity = relaunch();
        tap(R.id.on);
        // The positive button is the dislike choice, which starts a chooser wrapping an email
        // intent.
        tap(dialogShown(), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@example.com", email.getDataString());

        // Setting the count back to 2 makes the next launch the third again. The dialog appears,
        // so dislike did not end the offer, and the neutral button closes it without starting
        // anything.
        AdPrefs.putInt(activity, "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 2);
        activity = relaunch();
        tap(R.id.on);
        tap(dialogShown(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(dialogShown());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ad banner
    @Test
    public void bannerRequestedForANewUserAndAgainOnReturn() {
        // A new user gets a banner at once; leaving removes it, and returning loads one again.
        start(true);
        assertTrue(bannerLoaded());
        tap(R.id.on);
        controller.pause().stop();
        assertFalse(bannerLoaded());
        controller.restart().resume();
        assertTrue(bannerLoaded());
    }

    // an existing user gets no banner before the sixth launch
    @Test
    public void existingUserBannerFollowsTheViewCount() {
        setUpDevice(true);
        // A stored count of 3 makes this the fourth launch, by an existing user, who gets no
        // banner until the sixth.
        AdPrefs.putInt(RuntimeEnvironment.getApplication(), "FLASHLIGHT_ADS", "KEY_VIEW_COUNTER", 3);
        relaunch();
        assertEquals(0, prefInt("NEW_USER_ADS_SHOW"));
        assertFalse(bannerLoaded());
        relaunch();
        assertFalse(bannerLoaded());
        relaunch();
        assertTrue(bannerLoaded());
    }

    // background and exit
    @Test
    public void backgroundKeepsTheLightUnderAWakeLockAndBackSwitchesOff() {
        FlashlightActivity activity = start(true);
        // Leaving with the torch on keeps it lit and holds a wake lock, which returning releases.
        controller.pause().stop();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(torchOn());
        controller.restart().resume();
        assertFalse(lock.isHeld());
        // Exactly one torch callback stays registered across leaving and returning.
        assertEquals(1, torchCallbacks().size());
        tap(R.id.on);
        // Leaving with the torch off takes no lock.
        controller.pause().stop();
        assertFalse(lock.isHeld());
        assertFalse(torchOn());
        controller.restart().resume();
        tap(R.id.off);
        // Back switches the torch off, and destroying the activity unregisters its callback.
        activity.onBackPressed();
        assertFalse(torchOn());
        controller.pause().stop().destroy();
        assertTrue(torchCallbacks().isEmpty());
    }

    // closed in the background after the torch was switched off elsewhere
    @Test
    public void closingAfterTheTorchWentOffElsewhereDropsTheTorchCallback() throws Exception {
        FlashlightActivity activity = start(true);
        controller.pause().stop();
        ((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).setTorchMode("0", false);
        controller.destroy();
        assertTrue(torchCallbacks().isEmpty());
    }

    // analytics
    @Test
    public void widgetLaunchAndLaunchDateReachTheTracker() {
        setUpDevice(true);
        // A widget launch must log a Widget click action, and today's date in yyyy-MM-dd form as
        // custom dimension 1.
        controller = launch(true);
        List<Map<String, String>> hits = ((Analytics) controller.get().getApplication())
                .getTracker(Analytics.TrackerType.APP_TRACKER).getHits();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        boolean widget = false;
        boolean launchDate = false;
        for (Map<String, String> hit : hits) {
            widget |= "Widget click".equals(hit.get("action"));
            launchDate |= today.equals(hit.get("dimension1"));
        }
        assertTrue(widget);
        assertTrue(launchDate);
    }

    @Test
    public void deviceNameIsNotRepeated() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("acme phone x");
        assertEquals("Acme Phone X", FlashlightActivity.getDeviceName());
        ShadowBuild.setModel("4g phone");
        assertEquals("Acme 4g phone", FlashlightActivity.getDeviceName());
    }
}
