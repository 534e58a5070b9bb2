package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.alvovan.aiogestures.Main4Activity;
import com.alvovan.aiogestures.ScreensTest;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.util.ActionSelection;
import com.home.taskarou.util.ActionSelectionTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Building and creating the service does not call onServiceConnected, so it is called by hand.
     */
    private NotificationService connect() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void aRemappedKeyRunsItsActionAndIsConsumedAndOtherKeysPassThrough() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_down", true)
                .putString("DOWN_SINGLE_intent", "isApp_VOLUMEDOWN")
                .putString("DOWN_LONG", "Home").putString("DOWN_LONG_intent", "isApp_HOME").commit();
        TaskarouServiceTest.startService();
        NotificationService service = connect();
        // The queue is emptied so the next started activity can only come from the key.
        shadowOf(app).clearNextStartedActivities();

        long down = SystemClock.uptimeMillis();
        // A remapped key is consumed, so true is returned on both down and up.
        assertTrue(service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
        // Holding the key for 500 ms of looper time makes this press a long press, which runs the
        // Home action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long up = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(new KeyEvent(down, up, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // Volume up was never enabled, so it is not consumed and goes on to the system.
        assertFalse(service.onKeyEvent(new KeyEvent(up, up, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
    }

    @Test
    public void holdingARemappedKeyThatRepeatsRunsItsLongActionOnceAndNotItsShortOne() {
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("show_down", true)
                .putString("DOWN_SINGLE_intent", "isApp_BACK")
                .putString("DOWN_LONG", "Home").putString("DOWN_LONG_intent", "isApp_HOME").commit();
        TaskarouServiceTest.startService();
        NotificationService service = connect();
        shadowOf(app).clearNextStartedActivities();
        // getNextStartedService removes what it returns. This empties the queue so the loop below
        // only sees services from this press.
        while (shadowOf(app).getNextStartedService() != null) { }

        long down = SystemClock.uptimeMillis();
        service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // These are the repeat downs the system sends while a key is held, with repeat counts 1 to
        // 3.
        for (int repeat = 1; repeat <= 3; repeat++) {
            service.onKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        service.onKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Home was started exactly once.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The short action, Back, was never requested.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(ConstantValues.ACTION_BACK.equals(started.getAction()));
        }
    }

    /** Hands the service the refreshes that the screens have asked for so far. */
    private void deliverRefreshes(NotificationService service) throws InterruptedException {
        // This is a real-time wait, so requests sent after a delay are in the queue before it is
        // drained.
        Thread.sleep(700);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Only requests for NotificationService are handed on. Others are dropped.
            if (started.getComponent() != null && NotificationService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 2);
            }
        }
    }

    @Test
    public void anActionPickedOnTheHardKeysScreenRunsOnTheNextKeyPress() throws InterruptedException {
        Common.setAccessibilityEnabled(true);
        prefs.edit().putBoolean("hard_startPref", true).commit();
        TaskarouServiceTest.startService();
        prefs.edit().putBoolean("show_home", true).putBoolean("firstLoad", false).commit();
        NotificationService service = connect();
        ActivityController<Main4Activity> screen = Robolectric.buildActivity(Main4Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ScreensTest.clickPreference(screen.get(), "home_single");
        // This is the picker intent for home_single, replayed below as the real picker.
        Intent pick = shadowOf(screen.get()).getNextStartedActivity();
        deliverRefreshes(service);

        // The screen is paused while the picker runs and resumed after, as when leaving and coming
        // back.
        screen.pause();
        // Row 1 of the picker must read "Back".
        ActionSelectionTest.tapRow(Robolectric.buildActivity(ActionSelection.class, pick).setup().get(), 1, "Back");
        screen.resume();
        deliverRefreshes(service);

        long down = SystemClock.uptimeMillis();
        assertTrue(service.onKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME, 0)));
        // The key is held only 50 ms, so this is a short press and runs the single action.
        assertTrue(service.onKeyEvent(new KeyEvent(down, down + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConstantValues.ACTION_BACK, TaskarouServiceTest.startedService(NotificationService.class).getAction());
    }

    @Test
    public void searchKeyInImmersiveModeWithoutRootStopsItWithoutAnError() throws InterruptedException {
        List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            ImmersiveService service = Robolectric.buildService(ImmersiveService.class).create().startCommand(0, 1).get();
            List<View> views = TaskarouServiceTest.windows(service);
            // The last window added is the immersive overlay.
            views.get(views.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
            Thread.sleep(600);

            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(Collections.emptyList(), errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aWindowStateEventRecordsTheCurrentPackage() {
        NotificationService service = connect();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.reader");
        event.setClassName("com.example.reader.MainActivity");

        service.onAccessibilityEvent(event);

        // String.valueOf turns null into "null", so a missing package fails the assertion instead
        // of throwing.
        assertEquals("com.example.reader", String.valueOf(NotificationEvents.getCurrentPackage()));
    }

    @Test
    public void statusBarDoubleTapSetToNotificationsOpensThePanel() {
        prefs.edit().putBoolean("status_startPref", true).putBoolean("double_tap", true)
                .putString("DOUBLE_TAP", "Notification panel").putString("DOUBLE_TAP_intent", "isApp_NOTIFICATIONPANEL").commit();
        NotificationService service = connect();
        List<View> before = TaskarouServiceTest.windows(service);
        View dot = before.get(before.size() - 1);

        long now = SystemClock.uptimeMillis();
        dot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 5, 0));
        dot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 5, 0));
        // Looper time moves 200 ms so delayed tap handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent request = TaskarouServiceTest.startedService(NotificationService.class);
        // The service asks itself through startService, and that request is delivered here by
        // hand.
        service.onStartCommand(request, 0, 1);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void immersiveModeIsAppliedToAnAppOutsideTheBlacklistOnly() {
        prefs.edit().putBoolean("enable_immersive_blacklist", true)
                .putStringSet("immersive_blacklist_lollipop", new HashSet<>(Collections.singleton("com.example.blocked"))).commit();

        WindowManager.LayoutParams blocked = immersiveLayoutFor("com.example.blocked");
        // For a blacklisted app the overlay is made non-focusable.
        assertTrue((blocked.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        WindowManager.LayoutParams reader = immersiveLayoutFor("com.example.reader");
        assertEquals(0, reader.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Newer versions list no task of another app.
        WindowManager.LayoutParams unknown = immersiveLayoutFor(null);
        assertEquals(0, unknown.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private WindowManager.LayoutParams immersiveLayoutFor(String foreground) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // String.valueOf keeps a null package from reaching ComponentName. With null the task is
        // never listed anyway.
        task.topActivity = new ComponentName(String.valueOf(foreground), foreground + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(
                foreground == null ? Collections.emptyList() : Collections.singletonList(task));
        ImmersiveService service = Robolectric.buildService(ImmersiveService.class).create().startCommand(0, 1).get();
        List<View> views = TaskarouServiceTest.windows(service);
        View overlay = views.get(views.size() - 1);
        // Immersive sticky is set in every case. Only the focus flag differs.
        assertTrue((overlay.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }
}
