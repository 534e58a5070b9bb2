package com.home.taskarou.service;

import static org.junit.Assert.assertEquals;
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
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("touch_startPref", true).putBoolean("mouse_first_bottom", true).commit();
    }

    /**
     * The user has turned on the app's accessibility service in the system settings.
     */
    static void enableAccessibility(Context context) {
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.serviceInfo = new android.content.pm.ServiceInfo();
        resolve.serviceInfo.packageName = context.getPackageName();
        resolve.serviceInfo.name = NotificationService.class.getName();
        android.accessibilityservice.AccessibilityServiceInfo info = new android.accessibilityservice.AccessibilityServiceInfo();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(info, "setResolveInfo",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.pm.ResolveInfo.class, resolve));
        info.feedbackType = android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_GENERIC;
        shadowOf((android.view.accessibility.AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(java.util.Collections.singletonList(info));
    }

    static TaskarouService startService() {
        TaskarouService service = Robolectric.buildService(TaskarouService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    static View bottomTrigger(Context context) {
        for (View view : windows(context)) {
            if (view.getClass().getName().startsWith(HorizontalTrigger.class.getName())) return view;
        }
        throw new AssertionError("No edge trigger on screen");
    }

    static void swipeUp(View trigger) {
        long now = SystemClock.uptimeMillis();
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, -60, 0));
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, -60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void startingTheServiceAddsTheTriggerViews() {
        TaskarouService service = startService();
        assertNotNull(bottomTrigger(service));
        assertTrue(TaskarouService.isServiceRunning());
    }

    @Test
    public void swipeOnAHomeEdgeStartsTheLauncher() {
        prefs.edit().putString("MOUSE_FIRST_BOTTOM", "Home").putString("MOUSE_FIRST_BOTTOM_intent", "isApp_HOME").commit();
        TaskarouService service = startService();

        swipeUp(bottomTrigger(service));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void swipeOnANotificationsEdgeAsksTheAccessibilityServiceToOpenThePanel() {
        enableAccessibility(app);
        prefs.edit().putString("MOUSE_FIRST_BOTTOM", "Notification panel").putString("MOUSE_FIRST_BOTTOM_intent", "isApp_NOTIFICATIONPANEL").commit();
        TaskarouService service = startService();
        shadowOf(app).clearStartedServices();

        swipeUp(bottomTrigger(service));

        Intent request = shadowOf(app).getNextStartedService();
        while (request != null && !NotificationService.class.getName().equals(request.getComponent().getClassName())) {
            request = shadowOf(app).getNextStartedService();
        }
        assertNotNull(request);
        assertEquals(com.home.taskarou.common.ConstantValues.ACTION_OPEN_NOTIFICATIONS, request.getAction());
    }
}
