package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.home.taskarou.trigger.HorizontalTrigger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskarouServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Overlay permission plus touch_startPref is what an action needs before it runs;
        // ActionSelectionTest shows the service_not_enabled_ toast when they are missing.
        ShadowSettings.setCanDrawOverlays(true);
        // mouse_first_bottom gives the edge that the swipe-up tests find; the tablet test removes
        // it so the edge it sets itself is the one found.
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("mouse_first_bottom", true).commit();
    }

    /**
     * The user has turned on the app's accessibility service in the system settings.
     */
    static void enableAccessibility(Context context) {
        // The enabled-services entry is built by hand. Its ResolveInfo names NotificationService
        // in this package, which ties the entry to the app's own service.
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.serviceInfo = new android.content.pm.ServiceInfo();
        resolve.serviceInfo.packageName = context.getPackageName();
        resolve.serviceInfo.name = NotificationService.class.getName();
        android.accessibilityservice.AccessibilityServiceInfo info = new android.accessibilityservice.AccessibilityServiceInfo();
        // setResolveInfo is not public API, so it is reached by reflection.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(info, "setResolveInfo",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.pm.ResolveInfo.class, resolve));
        info.feedbackType = android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_GENERIC;
        shadowOf((android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(java.util.Collections.singletonList(info));
    }

    /**
     * The next start of this service among the services started so far, past the refreshes
     * ("update_dot") that earlier timers may have sent.
     */
    static Intent startedService(Class<?> service) {
        // Each call takes intents off the shadow's queue, so a second call sees only later starts.
        // Other services and "update_dot" refreshes are skipped. Running out of intents fails the
        // assertNotNull.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && (!service.getName().equals(started.getComponent().getClassName())
                || "update_dot".equals(started.getAction()))) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(started);
        return started;
    }

    static TaskarouService startService() {
        // startCommand(0, 1) means no flags and start id 1. Idling runs what onCreate and
        // onStartCommand posted, so the trigger windows exist before a test looks for them.
        TaskarouService service = Robolectric.buildService(TaskarouService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps every view added through the WindowManager and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static View edgeTrigger(Context context) {
        for (View view : windows(context)) {
            // startsWith also matches nested and anonymous classes of HorizontalTrigger, whose
            // names begin with its name and a '$'. The first match wins.
            if (view.getClass().getName().startsWith(HorizontalTrigger.class.getName())) return view;
        }
        throw new AssertionError("No edge trigger on screen");
    }

    static void swipeUp(View trigger) {
        swipe(trigger, 0, -70);
    }

    /**
     * DOWN is at (10, 10); MOVE and UP are at (10 + dx, 10 + dy), 50 ms apart, with one shared
     * down time. swipeUp's dy of -70 ends at (10, -60). The 200 ms idle lets delayed actions run.
     */
    static void swipe(View trigger, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void startingTheServiceAddsTheTriggerViews() {
        TaskarouService service = startService();
        assertNotNull(edgeTrigger(service));
        assertTrue(TaskarouService.isServiceRunning());
    }

    @Test
    public void swipeOnAHomeEdgeStartsTheLauncher() {
        prefs.edit().putString("MOUSE_FIRST_BOTTOM", "Home").putString("MOUSE_FIRST_BOTTOM_intent", "isApp_HOME").commit();
        TaskarouService service = startService();

        swipeUp(edgeTrigger(service));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void onATabletTheDefaultSwipePageSetsAnEdgeThatGoesHome() {
        com.home.taskarou.common.Common.setAccessibilityEnabled(true);
        // mouse_first_bottom is removed so the edge set through the settings screen below is the
        // trigger that edgeTrigger finds.
        prefs.edit().remove("mouse_first_bottom").putBoolean("firstLoad", false).commit();
        android.app.Activity tablet = com.alvovan.aiogestures.ScreensTest.start(de.mrapp.android.preference.sample.TabletActivity.class);
        // Drops activities started while the screen opened, so the check after the swipe sees only
        // what the swipe started.
        shadowOf(app).clearNextStartedActivities();
        com.alvovan.aiogestures.ScreensTest.clickPreference(tablet, "mouse_first_left");
        // The preference click opens the action picker. That intent is replayed into a real
        // ActionSelection, where page 1's "Home" row stores the choice.
        Intent pick = shadowOf(tablet).getNextStartedActivity();
        com.home.taskarou.util.ActionSelectionTest.tapRow(Robolectric.buildActivity(
                com.home.taskarou.util.ActionSelection.class, pick).setup().get(), 1, "Home");
        TaskarouService service = startService();

        // dx 70 with no vertical move gives a horizontal swipe on the edge set above.
        swipe(edgeTrigger(service), 70, 0);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void swipeOnANotificationsEdgeAsksTheAccessibilityServiceToOpenThePanel() {
        enableAccessibility(app);
        prefs.edit().putString("MOUSE_FIRST_BOTTOM", "Notification panel").putString("MOUSE_FIRST_BOTTOM_intent", "isApp_NOTIFICATIONPANEL").commit();
        TaskarouService service = startService();
        // Clears starts made while the service came up, so startedService sees only what the swipe
        // sent.
        shadowOf(app).clearStartedServices();

        swipeUp(edgeTrigger(service));

        Intent request = startedService(NotificationService.class);
        assertEquals(com.home.taskarou.common.ConstantValues.ACTION_OPEN_NOTIFICATIONS, request.getAction());
    }

    @Test
    public void longPressOnATriggerHidesTheTriggersWhenLongPressToHideIsOn() {
        prefs.edit().putBoolean("long_press_to_hide", true).commit();
        TaskarouService service = startService();
        View trigger = edgeTrigger(service);

        long now = SystemClock.uptimeMillis();
        // Only DOWN is sent, then held for 1.5 s, past the long-press delay. No UP follows, so the
        // press never becomes a swipe.
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertFalse(windows(service).contains(trigger));
    }

    /**
     * Native graphics mode lets the test read real pixels from the trigger's bitmap.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void seekbarDialogOpacityChangeReachesTheRunningTriggersColour() {
        TaskarouService service = startService();
        // Binding to TaskarouService from the settings screen now yields the running service's
        // binder. That binding is how a dialog change reaches the live trigger.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, TaskarouService.class), service.onBind(null));
        android.app.Activity settings = com.alvovan.aiogestures.ScreensTest.start(com.alvovan.preference.SettingsActivity.class);
        com.alvovan.aiogestures.ScreensTest.clickPreference(settings, "edge_preference");
        android.app.AlertDialog dialog = com.alvovan.aiogestures.ScreensTest.latestDialog();
        android.widget.ListView rows = dialog.findViewById(com.alvovan.aiogestures.R.id.lvUsers);
        // Opening the dialog must not have stored a height.
        assertFalse(prefs.contains("myHeight"));
        View opacityRow = rows.getChildAt(0);
        rows.performItemClick(opacityRow, 0, 0);
        android.widget.SeekBar bar = opacityRow.findViewById(com.alvovan.aiogestures.R.id.transparency_bar);

        bar.setProgress(50);
        // 100 ms lets the change reach the service and redraw the trigger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        android.graphics.drawable.BitmapDrawable background = (android.graphics.drawable.BitmapDrawable) edgeTrigger(service).getBackground();
        int color = prefs.getInt("myColor", 0);
        // Masking with 0xFFFFFF drops the alpha byte: only opacity may change, and the grey
        // 0x888888 must stay.
        assertEquals(0x888888, color & 0xFFFFFF);
        // >>> 24 reads the alpha unsigned. For example, 0x80888888 >>> 24 is 128, where >> would
        // give -128. The stored alpha must lie strictly between 0 and 255.
        assertTrue(color >>> 24 > 0 && color >>> 24 < 255);
        assertEquals(color >>> 24, background.getPaint().getAlpha());
        android.graphics.Bitmap handle = background.getBitmap();
        assertEquals(0x888888, handle.getPixel(handle.getWidth() / 2, handle.getHeight() / 2) & 0xFFFFFF);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aNearlyTransparentEdgeColourKeepsItsOwnOpacity() {
        // 0x08888888 is alpha 8 over grey 0x888888. The test checks that such a low alpha is kept
        // exactly.
        prefs.edit().putInt("myColor", 0x08888888).putBoolean("mouse_first_topleft", true).commit();
        TaskarouService service = startService();
        // 600 ms lets delayed trigger setup finish before backgrounds are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        android.graphics.drawable.BitmapDrawable background = (android.graphics.drawable.BitmapDrawable) edgeTrigger(service).getBackground();
        assertEquals(8, background.getPaint().getAlpha());
        for (View view : windows(service)) {
            if (view.getClass().getName().startsWith(com.home.taskarou.trigger.CornerTrigger.class.getName())) {
                // Corner triggers must show the same alpha of 8.
                assertEquals(8, view.getBackground().getAlpha());
            }
        }
    }

    @Test
    public void lockActionAsksForAdminThenLocksThroughDevicePolicyManager() throws InterruptedException {
        prefs.edit().putString("MOUSE_FIRST_BOTTOM", "Screen off").putString("MOUSE_FIRST_BOTTOM_intent", "isApp_SCREEN").commit();
        TaskarouService service = startService();

        swipeUp(edgeTrigger(service));
        Intent ask = null;
        // The request arrives off the main thread, so real time must pass: up to 50 rounds of a 20
        // ms sleep plus idle, about 1 s. A null after that fails at the action check.
        for (int i = 0; i < 50 && ask == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ask = shadowOf(app).getNextStartedActivity();
        }
        // Without device admin, the lock action first opens BlankActivity with "acquireLock",
        // which then asks for ADD_DEVICE_ADMIN.
        assertEquals("acquireLock", ask.getAction());
        android.app.Activity blank = Robolectric.buildActivity(com.alvovan.activities.BlankActivity.class, ask).setup().get();
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(blank).getNextStartedActivity().getAction());

        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // With the admin active, the same swipe now locks the screen.
        shadowOf(dpm).setActiveAdmin(new android.content.ComponentName(app, com.home.taskarou.receiver.AdminReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        swipeUp(edgeTrigger(service));

        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Locking also happens off the main thread and is polled the same way, for up to about 1
        // s.
        for (int i = 0; i < 50 && !keyguard.isKeyguardLocked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void hideBarToggleLocksTheOrientationForTenSecondsOnly() {
        TaskarouService service = startService();
        prefs.edit().putLong("triggeredTime", SystemClock.uptimeMillis() - 5000).commit();
        int before = windows(service).size();

        new be.mirenia.hidebar.ToggleSystembarReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The toggle adds a window. 11 s is one second past the ten-second limit, by which time
        // the window must be gone.
        assertTrue(windows(service).size() > before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(before, windows(service).size());
    }

    @Test
    public void bootCompletedStartsTheServiceWhenItWasOn() {
        // "Was on" comes from setUp's touch_startPref. The service must be started with action
        // "hideAtBoot".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = startedService(TaskarouService.class);
        assertEquals("hideAtBoot", started.getAction());
    }

    @Test
    public void powerMenuOpenedRightAfterHomeOffersScreenshotOnlyFiveSecondsAfterHome() {
        TaskarouService service = startService();
        // Timeline: the home key comes at about 200 ms and the dialog 1 s later. Row 1 is still
        // disabled 4 s after home and enabled at 5.5 s, across the five-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // "showDialog" uses start id 2, after the first start's id 1.
        service.onStartCommand(new Intent("showDialog"), 0, 2);
        android.widget.ListView rows = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        rows.getAdapter().getView(1, null, rows);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(rows.getAdapter().isEnabled(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(rows.getAdapter().isEnabled(1));
    }

    @Test
    public void boostDialogOpensFromTheService() {
        TaskarouService service = startService();

        // The constructor alone shows the dialog, with the service as its context.
        com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog boost =
                new com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog(service);

        assertTrue(boost.isShowing());
    }

    @Test
    public void temporaryServiceTakesTheNotificationThenLeavesItToTheService() {
        startService();
        // Starting TaskarouService also starts TemporaryService; that intent is replayed into a
        // real instance.
        Intent temporary = startedService(TemporaryService.class);
        TemporaryService service = Robolectric.buildService(TemporaryService.class, temporary).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // 2100 ms is just past two seconds. By then the service must have left the foreground and
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
