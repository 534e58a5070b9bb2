/*
 * Accessibility service that remaps hardware keys to configured actions, manages overlay windows,
 * and keeps a companion service running. onServiceConnected reads preferences into the fields it
 * shares with NotificationEvents and chooses whether the system sends key events. It then builds
 * the overlays, creates the shared actionRunnable and schedules a one-off service starter.
 * onKeyEvent decides for each key event whether to consume it, posting actionRunnable on mHandler
 * with a "<KEY>_SINGLE" or "<KEY>_LONG" location. onStartCommand lets other components trigger
 * global actions or reconfigure the service, and ScreenOnReceiver restores state each time the
 * screen turns on.
 */
package com.home.taskarou.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Lint's new-API warnings are suppressed for the whole class; calls such as getLockTaskModeState
 * and the newer global actions are guarded by SDK_INT checks in some places and not in others.
 */
@SuppressLint("NewApi")
public class NotificationService extends NotificationEvents {
    private static final String TAG = "NotificationService";
    /**
     * Created in the constructor, so onDestroy can always pass a non-null receiver to
     * unregisterReceiver, even when it was never registered.
     */
    private final BroadcastReceiver mReceiver;
    /**
     * Set on every ACTION_DOWN handled while the service is active and cleared on ACTION_UP; while
     * paused, one pending true value makes onKeyEvent consume the next event instead of passing it
     * on.
     */
    boolean downRecord;
    /**
     * True when the current ACTION_DOWN is an auto-repeat of a held key; forLongPress checks it so
     * one hold schedules only one long-press action.
     */
    private boolean keyRepeat;
    private Runnable startServiceRunnable;
    /**
     * Static uptime stamp taken at the end of onServiceConnected, readable without an instance
     * through the static getter.
     */
    private static long serviceConnectedTime;

    /**
     * Reports the shared flag last set by needPhysicalKeys or noPhysicalKeys, that is, whether the
     * current service info asks the system for key events.
     */
    public static boolean isNeedKeys() {
        return needKeys;
    }

    public static boolean isPauseService() {
        return pauseService;
    }

    /**
     * While true, onKeyEvent passes events to the system, apart from the single event consumed
     * because of downRecord.
     */
    public static void setPauseService(boolean bool) {
        pauseService = bool;
    }

    /**
     * Both helpers are built here rather than on connection, so onDestroy and registerIntentFilter
     * never work with null objects.
     */
    public NotificationService() {
        this.mReceiver = new ScreenOnReceiver();
        this.startServiceRunnable = new ServiceStarterRunnable();
    }

    public static long getServiceConnectedTime() {
        return serviceConnectedTime;
    }

    public static void setServiceConnectedTime(long time) {
        serviceConnectedTime = time;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String stringAction = intent.getAction();
        if (ConstantValues.ACTION_BACK.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_BACK);
        } else if (ConstantValues.ACTION_HOME.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_HOME);
        } else if (ConstantValues.ACTION_RECENTS.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_RECENTS);
        } else if (ConstantValues.ACTION_OPEN_NOTIFICATIONS.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        } else if (ConstantValues.ACTION_QUICK_SETTINGS.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        } else if (ConstantValues.ACTION_POWER_MENU.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        } else if (ConstantValues.ACTION_SPLIT_SCREEN.equals(stringAction)) {
            this.performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
        }
        if (stringAction != null) {
            if (stringAction.equals("need_key")) {
                this.needPhysicalKeys();
            } else if (stringAction.equals("no_key")) {
                this.noPhysicalKeys();
            } else if (stringAction.equals("create_views")) {
                this.createViews();
            } else if (stringAction.equals("destroy_views")) {
                this.destroyViews();
            } else if (stringAction.equals("touch_thread")) {
                this.touchThread();
            } else if (stringAction.equals("update_dot")) {
                // "update_dot" must re-read preferences before rebuilding, because createViews
                // decides which overlays to add from prefs.
                this.updateVariables();
                this.createViews();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reloads everything that depends on preferences: the override flags, the screen-on receiver
     * and the set of custom key codes. Each entry in that set is a key code stored as a decimal
     * string, and the empty default means no custom key is overridden.
     */
    private void updateVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        whetherToOverrideKey();
        this.registerIntentFilter();
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
    }

    /**
     * A key counts as overridden only when its "<KEY>_SINGLE_intent" preference holds an action
     * and its "show_" toggle is on. The toggle defaults depend on Common.hasNavigationBar: with a
     * navigation bar, home, recents, menu and back default off and the volume and brightness keys
     * default on; without one, the reverse. For example, with a navigation bar, HOME_SINGLE_intent
     * set and show_home unset, overrideHome is false. The flag also gates the long-press action,
     * although only the single-press intent is checked.
     */
    private void whetherToOverrideKey() {
        final boolean navBar = Common.hasNavigationBar(this);
        overrideHome = (prefs.getString("HOME_SINGLE_intent", null)!=null) && prefs.getBoolean("show_home", !navBar);
        overrideRecents = (prefs.getString("RECENTS_SINGLE_intent", null)!=null) && prefs.getBoolean("show_recents", !navBar);
        overrideMenu = (prefs.getString("MENU_SINGLE_intent", null)!=null) && prefs.getBoolean("show_menu", !navBar);
        overrideBack = (prefs.getString("BACK_SINGLE_intent", null)!=null) && prefs.getBoolean("show_back", !navBar);
        overrideUp = (prefs.getString("UP_SINGLE_intent", null)!=null) && prefs.getBoolean("show_up", navBar);
        overrideDown = (prefs.getString("DOWN_SINGLE_intent", null)!=null) && prefs.getBoolean("show_down", navBar);
        overrideBrightUp = (prefs.getString("BRIGHT_UP_SINGLE_intent", null)!=null) && prefs.getBoolean("show_bright_up", navBar);
        overrideBrightDown = (prefs.getString("BRIGHT_DOWN_SINGLE_intent", null)!=null) && prefs.getBoolean("show_bright_down", navBar);
        overrideCamera = (prefs.getString("CAMERA_SINGLE_intent", null)!=null) && prefs.getBoolean("show_camera", false);
        overrideFocus = (prefs.getString("FOCUS_SINGLE_intent", null)!=null) && prefs.getBoolean("show_focus", false);
        overrideSearch = (prefs.getString("SEARCH_SINGLE_intent", null)!=null) && prefs.getBoolean("show_search", false);
        overrideCall = (prefs.getString("CALL_SINGLE_intent", null)!=null) && prefs.getBoolean("show_call", false);
    }

    @Override
    protected boolean onKeyEvent(final KeyEvent event) {
        boolean returnVal = true;
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        // When lock task mode is active, key events go to the system unchanged; the pinned state is
        // used on API 23 and up, and isInLockTaskMode is used on 21 and 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                return super.onKeyEvent(event);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && am.isInLockTaskMode()) {
            return super.onKeyEvent(event);
        }
        // "hard_startPref" is the master switch: when it is off, every key goes to the system.
        if (!this.prefs.getBoolean("hard_startPref", false)) {
            returnVal = super.onKeyEvent(event);
        } else if (NotificationService.pauseService) {
            if (this.downRecord) {
                this.downRecord = false;
            } else {
                returnVal = super.onKeyEvent(event);
            }
        } else if (!TaskarouService.isServiceRunning()) {
            returnVal = super.onKeyEvent(event);
        } else {
            // Camera and volume keys are left to the foreground app when it is in the camera
            // package list and any one of the camera, volume-up or volume-down overrides is on.
            // For example, with only overrideUp on, the camera key also passes through.
            if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                List<String> cameraPackages = Common.getCameraPackageList(this);
                boolean currentPackageIsCamera = (currentPackage != null) && !cameraPackages.isEmpty() && cameraPackages.contains(currentPackage);
                if (currentPackageIsCamera && (overrideCamera || overrideUp || overrideDown)) {
                    return super.onKeyEvent(event);
                }
            }
            switch (action) {
                case KeyEvent.ACTION_UP: {
                    this.downRecord = false;
                    // Release before the long-press threshold (default 400 ms) counts as a short
                    // press. For example, down at 1000 ms and up at 1250 ms gives 250 < 400, so
                    // the pending long action is cancelled and the short action is posted. When
                    // held 500 ms, the long action has already run at 400 ms and no short action
                    // follows.
                    if (event.getEventTime() - keyDownTime < this.prefs.getInt("long_press_for_button", 400)) {
                        mHandler.removeCallbacks(actionRunnable);
                        if (keyCode == KeyEvent.KEYCODE_HOME && overrideHome) {
                            forShortPress("HOME_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents) {
                            forShortPress("RECENTS_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu) {
                            forShortPress("MENU_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_BACK && overrideBack) {
                            forShortPress("BACK_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp) {
                            forShortPress("UP_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown) {
                            forShortPress("DOWN_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP && overrideBrightUp) {
                            forShortPress("BRIGHT_UP_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN && overrideBrightDown) {
                            forShortPress("BRIGHT_DOWN_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera) {
                            forShortPress("CAMERA_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) {
                            // The focus key's short action is skipped while cameraPressed is set.
                            if (!cameraPressed) {
                                forShortPress("FOCUS_SINGLE");
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) {
                            forShortPress("SEARCH_SINGLE");
                        } else if (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) {
                            forShortPress("CALL_SINGLE");
                        } else if (overrideCustomKeys(keyCode)) {
                            forShortPress(Integer.toString(keyCode) + "_SINGLE");
                        }
                    }
                    // Consumption is decided apart from timing, so an overridden key's release is
                    // consumed whether its short or its long action ran. The camera and call lines
                    // group correctly because && binds tighter than ||.
                    if ((keyCode == KeyEvent.KEYCODE_HOME && overrideHome)
                            || (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents)
                            || (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu)
                            || (keyCode == KeyEvent.KEYCODE_BACK && overrideBack)
                            || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp)
                            || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown)
                            || (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP && overrideBrightUp)
                            || (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN && overrideBrightDown)
                            || (keyCode == KeyEvent.KEYCODE_CAMERA) && overrideCamera
                            || (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus)
                            || (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch)
                            || (keyCode == KeyEvent.KEYCODE_CALL) && overrideCall
                            || overrideCustomKeys(keyCode)) {
                        returnVal = true;
                    } else {
                        returnVal = super.onKeyEvent(event);
                    }
                    break;
                }
                case KeyEvent.ACTION_DOWN: {
                    // The down time is stored so that the matching ACTION_UP can measure how long
                    // the key was held. Repeats of a held key carry the first down's time, and
                    // they do not schedule the long press again.
                    keyDownTime = event.getDownTime();
                    keyRepeat = event.getRepeatCount() > 0;
                    this.downRecord = true;
                    // Each overridden key schedules its long action on press; custom keys have no
                    // long variant.
                    if (keyCode == KeyEvent.KEYCODE_HOME && overrideHome) {
                        forLongPress("HOME_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH && overrideRecents) {
                        forLongPress("RECENTS_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_MENU && overrideMenu) {
                        forLongPress("MENU_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && overrideBack) {
                        forLongPress("BACK_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && overrideUp) {
                        forLongPress("UP_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && overrideDown) {
                        forLongPress("DOWN_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_UP && overrideBrightUp) {
                        forLongPress("BRIGHT_UP_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_BRIGHTNESS_DOWN && overrideBrightDown) {
                        forLongPress("BRIGHT_DOWN_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_CAMERA && overrideCamera) {
                        forLongPress("CAMERA_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_FOCUS && overrideFocus) {
                        forLongPress("FOCUS_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH && overrideSearch) {
                        forLongPress("SEARCH_LONG");
                    } else if (keyCode == KeyEvent.KEYCODE_CALL && overrideCall) {
                        forLongPress("CALL_LONG");
                    } else if (overrideCustomKeys(keyCode)) {
                        // custom keys only consume the down event; their action runs on release
                    } else {
                        // Presses of keys that are not overridden go to the system, as do their
                        // releases through the check above.
                        returnVal = super.onKeyEvent(event);
                    }
                    break;
                }
                // Any other key action, such as ACTION_MULTIPLE, is passed on unchanged.
                default:
                    returnVal = super.onKeyEvent(event);
                    break;
            }
        }
        return returnVal;
    }

    /**
     * A custom key needs both membership in custom_key_set and a stored single action. For
     * example, key code 100 needs "100" in the set and a "100_SINGLE_intent" value. Built-in keys
     * are matched first in onKeyEvent, so this only applies to codes not handled there.
     */
    private boolean overrideCustomKeys(final int keyCode) {
        return custom_key_set.contains(Integer.toString(keyCode)) && prefs.getString(Integer.toString(keyCode) + "_SINGLE_intent", null) != null;
    }

    /**
     * The long action is posted after the same threshold that onKeyEvent uses for short presses,
     * and an earlier release cancels it through removeCallbacks. A single actionRunnable is
     * shared, so setData overwrites whatever a previous press stored; 1 marks a long press and 0 a
     * short one.
     */
    private void forLongPress(final String key) {
        if (keyRepeat) return;
        location = key;
        actionRunnable.setData(location, false, 1);
        mHandler.postDelayed(actionRunnable, prefs.getInt("long_press_for_button", 400));
    }

    /**
     * Runs the short action on the next pass of the handler's looper rather than inside the key
     * callback.
     */
    private void forShortPress(final String key) {
        location = key;
        actionRunnable.setData(location, false, 0);
        mHandler.post(actionRunnable);
    }

    @Override
    protected void onServiceConnected() {
        Common.hasOverlayPermission(this); //if we've granted permission
        setVariables();
        if (this.prefs.getBoolean("hard_startPref", false) || this.prefs.getBoolean("enable_key_once", false)){
            needPhysicalKeys();
        } else {
            noPhysicalKeys();
        }
        updateVariables();
        createViews();
        actionRunnable = new ActionRunnable(this);
        mHandler.removeCallbacks(this.startServiceRunnable);
        mHandler.postDelayed(this.startServiceRunnable, 60000L);
        this.addSoftKeysArray();
        Common.setAccessibilityEnabled(true);
        // Both package fields start as the app's own package until window events report the real
        // foreground app.
        currentPackage = "com.alvovan.aiogestures";
        previousPackage = "com.alvovan.aiogestures";
        NotificationService.serviceConnectedTime = SystemClock.uptimeMillis();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Loads the localized home, back and overview labels into sets, so duplicate entries collapse
     * and checks are membership tests.
     */
    private void addSoftKeysArray() {
        defaultHomeText = new HashSet<>(Arrays.asList(this.getResources().getStringArray(R.array.homeTranslationArray)));
        defaultBackText = new HashSet<>(Arrays.asList(this.getResources().getStringArray(R.array.backTranslationArray)));
        defaultOverviewText = new HashSet<>(Arrays.asList(this.getResources().getStringArray(R.array.overviewTranslationArray)));
    }

    /**
     * Without FLAG_REQUEST_FILTER_KEY_EVENTS the system stops delivering key events to onKeyEvent.
     * setServiceInfo replaces the whole configuration, so window events, clicks (API 21+) and
     * window changes (API 22+) are all set again here.
     */
    private void noPhysicalKeys() {
        needKeys = false;
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
        }
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        }
        this.setServiceInfo(info);
    }

    /**
     * Same configuration as noPhysicalKeys, plus key filtering and long-click events on API 21+.
     * The one-shot "enable_key_once" flag is cleared with commit, so it is written before the
     * service info changes. The editor is created here if setVariables has not yet made one.
     */
    private void needPhysicalKeys() {
        if (editor == null) {
            editor = this.prefs.edit();
        }
        editor.putBoolean("enable_key_once", false).commit();
        needKeys = true;
        final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
            info.eventTypes |= AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
            info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            info.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        }
        this.setServiceInfo(info);
    }

    /**
     * Fetches the system services that the other methods use through shared fields. The three
     * layout-parameter builders are called after wm is assigned. connectedTime is the per-instance
     * counterpart of the static serviceConnectedTime.
     */
    private void setVariables() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = this.prefs.edit();
        mHandler = new Handler();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        this.backBlockParam();
        this.notTouchable();
        this.canBeTouched();
        connectedTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Common.setAccessibilityEnabled(false);
        this.destroyViews();
        try {
            this.unregisterReceiver(this.mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mHandler!=null) {
            try {
                mHandler.removeCallbacks(this.startServiceRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters first, so repeated calls (one per "update_dot") keep only one registration; the
     * exception thrown when nothing is registered is ignored.
     */
    private void registerIntentFilter() {
        try {
            this.unregisterReceiver(this.mReceiver);
        } catch (IllegalArgumentException ex) {
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(this.mReceiver, intentFilter);
    }

    /**
     * Removes each overlay and nulls its field, so the add methods build it again on the next
     * createViews. Each non-null view was added through wm, so wm is set whenever a removal runs.
     */
    private void destroyViews() {
        if (this.mViewError != null) {
            wm.removeView(this.mViewError);
            this.mViewError = null;
        }
        if (this.mNavBarView != null) {
            this.wm.removeView(this.mNavBarView);
            this.mNavBarView = null;
        }
        if (this.accessibilityView != null) {
            wm.removeView(this.accessibilityView);
            this.accessibilityView = null;
        }
        if (this.mViewAlert != null) {
            wm.removeView(this.mViewAlert);
            this.mViewAlert = null;
        }
        if (this.mViewAlertLandscape != null) {
            wm.removeView(this.mViewAlertLandscape);
            this.mViewAlertLandscape = null;
        }
    }

    /**
     * Rebuilds every overlay from scratch on each call. Without overlay permission it only removes
     * them. The error view is added at most once: when status_startPref is on together with any of
     * the tap features, or when Common.softBackOverlay is true. Navbar double-tap needs API 22,
     * and it also adds the two alert strips and the swipe view.
     */
    private void createViews() {
        if (wm == null) {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        if (Common.hasOverlayPermission(this)) {
            this.destroyViews();

            final boolean statusStartPref = this.prefs.getBoolean("status_startPref", false);
            final boolean double_tap = prefs.getBoolean("double_tap", false)
                    || prefs.getBoolean("double_tap_right", false);
            final boolean long_press_top = Common.singleTapForLollipop(this)
                    || prefs.getBoolean("long_press_top", false);
            final boolean hide_after_home = prefs.getBoolean("hide_after_home", false)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            final boolean lockscreen_tap = prefs.getBoolean("lockscreen_tap", false);
            final boolean navbar_double_tap = prefs.getBoolean("navbar_double_tap", false)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
            if (statusStartPref && double_tap) {
                this.addErrorView();
            } else if (statusStartPref && long_press_top) {
                this.addErrorView();
            } else if (statusStartPref && lockscreen_tap) {
                this.addErrorView();
            } else if (statusStartPref && navbar_double_tap) {
                this.addErrorView();
            } else if (Common.softBackOverlay(this)) {
                this.addErrorView();
            }
            if (hide_after_home) {
                this.addHideAfterHomeView();
            }
            if (statusStartPref && navbar_double_tap  && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)) {
                this.addAlertView();
                this.addImmersiveSwipeView();
            }
        } else {
            this.destroyViews();
        }
    }

    /**
     * After destroyViews the field is null, so the first branch runs. When the field is kept, the
     * view is removed and added again with fresh getNavbarUntouchable parameters.
     */
    private void addImmersiveSwipeView() {
        if (this.wm == null) {
            this.wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        Log.d(TAG, Integer.toString(Common.getNavbarHeight(this)));
        if (this.accessibilityView == null) {
            this.accessibilityView = new View(this);
            this.accessibilityView.setOnTouchListener(new ImmersiveSwipeTouchListener());
            if (this.accessibilityView.getWindowToken() != null) {
                this.wm.removeView(this.accessibilityView);
            }
            this.wm.addView(this.accessibilityView, getNavbarUntouchable());
        } else {
            this.wm.removeView(this.accessibilityView);
            this.wm.addView(this.accessibilityView, getNavbarUntouchable());
        }
    }

    /**
     * A release fires NAVBAR_DOUBLE_TAP unless an alert-strip touch was recorded in the last 400
     * ms. For example, alertTappedTime 5000 and a release at 5300 gives 300, not > 400, so nothing
     * runs; a release at 5500 fires. Returning true consumes every touch on the view.
     */
    class ImmersiveSwipeTouchListener implements View.OnTouchListener {
        public boolean onTouch(final View v, final MotionEvent event) {
            Log.d(TAG, Integer.toString(event.getAction()));
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if((SystemClock.uptimeMillis() - alertTappedTime) > 400) {
                    actionRunnable.setData("NAVBAR_DOUBLE_TAP", true, 0);
                    mHandler.post(actionRunnable);
                }
            }
            return true;
        }
    }

    /**
     * Added only once per build of the overlays, with layout parameters taken from
     * getNotFocusableLayout.
     */
    private void addHideAfterHomeView() {
        if (this.mNavBarView == null) {
            this.mNavBarView = new View(this);
            this.mNavBarView.setOnTouchListener(new HideAfterHomeTouchListener());
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            wm.addView(this.mNavBarView, getNotFocusableLayout());
        }
    }

    /**
     * Only the first ACTION_DOWN sets homeViewTouched and re-applies getNotFocusableLayout to the
     * view; later presses only log. Returning false leaves the touch unconsumed.
     */
    class HideAfterHomeTouchListener implements View.OnTouchListener {
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "addHideAfterHomeView");
                if (!homeViewTouched) {
                    homeViewTouched = true;
                    if (mNavBarView != null) {
                        wm.updateViewLayout(mNavBarView, getNotFocusableLayout());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Adds two zero-size strips at the top of the screen: one zero pixels wide and full height,
     * one full width and zero pixels high. Only the first gets a touch listener.
     */
    private void addAlertView() {
            if (this.mViewAlert == null) {
                this.mViewAlert = new View(this);
                this.mViewAlert.setOnTouchListener( new AlertTouchListener());
                if (wm == null) {
                    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                wm.addView(this.mViewAlert, getHeightParam());
            }
            if (this.mViewAlertLandscape == null) {
                this.mViewAlertLandscape = new View(this);
                if (wm == null) {
                    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                wm.addView(this.mViewAlertLandscape, getWidthParam());
            }
    }

    /**
     * Records the time of every touch event it receives. With FLAG_WATCH_OUTSIDE_TOUCH these
     * include ACTION_OUTSIDE events for touches elsewhere on screen, which
     * ImmersiveSwipeTouchListener compares against.
     */
    class AlertTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            alertTappedTime = SystemClock.uptimeMillis();
            Log.d(TAG, Long.toString(alertTappedTime));
            return false;
        }
    }

    /**
     * A zero-width, full-height system-alert window that cannot be touched or focused; it exists
     * only to watch outside touches.
     */
    protected WindowManager.LayoutParams getHeightParam() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = 0;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return params;
    }

    /**
     * Mirror of getHeightParam: full width and zero height, with the same type and flags.
     */
    protected WindowManager.LayoutParams getWidthParam() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = 0;
        params.gravity = Gravity.TOP;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return params;
    }

    /**
     * Uses the shared touch and back-key listeners and dotNotTouchable, building dotNotTouchable
     * here if setVariables has not done so yet.
     */
    private void addErrorView() {
        if (this.mViewError == null) {
            this.mViewError = new View(this);
            this.mViewError.setOnTouchListener(this.mErrorListener);
            this.mViewError.setOnKeyListener(backKeyListener);
            if (dotNotTouchable == null) {
                this.notTouchable();
            }
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            wm.addView(this.mViewError, dotNotTouchable);
        }
    }

    /**
     * Runs once, 60 s after connection. It starts TaskarouService if it is not running; if it is
     * running without a root shell, it sends the "acquireRoot" action instead.
     */
    class ServiceStarterRunnable implements Runnable {
        @Override
        public void run() {
            if (!TaskarouService.isServiceRunning()) {
                startService(new Intent(getBaseContext(), TaskarouService.class));
            } else if (!RootContext.isRootShellRunning()) {
                Intent starter = new Intent(getBaseContext(), TaskarouService.class);
                starter.setAction("acquireRoot");
                startService(starter);
            }
        }
    }

    /**
     * Only ACTION_SCREEN_ON is registered. On each one it puts the error view back to the
     * dotNotTouchable parameters when shouldRemoveBackBlock is set, clearing that flag even when
     * the view is absent. It then restarts TaskarouService if needed and resets previousPackage to
     * "unknown".
     */
    class ScreenOnReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (shouldRemoveBackBlock) {
                    if (mViewError!=null) {
                        wm.updateViewLayout(mViewError, dotNotTouchable);
                    }
                    shouldRemoveBackBlock = false;
                }
                final Intent serviceIntent = new Intent(context, TaskarouService.class);
                if (!TaskarouService.isServiceRunning()) {
                    startService(serviceIntent);
                }
                NotificationEvents.previousPackage = "unknown";
            }
        }
    }
}
