/*
 * Static helpers that carry out system actions such as home, back, recents, notification and
 * quick-settings panels, volume, brightness, flashlight, immersive mode, app launching and app
 * killing. Most actions try a chain of routes in order: the accessibility helpers in Utils when
 * Common reports that service enabled, then a root shell through RootContext, then reflection on
 * hidden status-bar classes, and finally a plain intent or a dialog. Several static fields hold
 * state across calls: the reflected recents method, the reserved package list, the shared Camera
 * and flash flags, and the device-policy handles. Delayed follow-up steps run on fresh Timer
 * threads.
 */
package com.home.taskarou.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.alvovan.activities.BlankActivity;
import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.receiver.AdminReceiver;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.QuickPullDownService;
import com.home.taskarou.service.QuickSettingsService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CommonAction {

    private static final String SERVICE_MANAGER_NAME = "android.os.ServiceManager";
    private static final String ISTATUS_BAR_NAME = "com.android.internal.statusbar.IStatusBarService";
    /**
     * Status-bar service stub set by initRecents and used as the receiver when recentAppsMethod is
     * invoked.
     */
    private static Object statusBarStubObject;
    /**
     * Reflected toggleRecentApps method; null until initRecents succeeds, which makes
     * recentsReflection retry the lookup on its next call.
     */
    private static Method recentAppsMethod;
    private static final String TAG = "CommonAction";
    /**
     * Packages that killApp never force-stops; null until reservedList first builds it.
     */
    private static List<String> reservedPackages;
    /**
     * True while switchFlash holds the camera in torch mode; written from switchFlash's worker
     * thread.
     */
    public static boolean flashEnabled;
    /**
     * Cached flash probe result for hasFlashlight: 0 (the int default) means not probed yet, 1
     * means a flash was found and -1 means none.
     */
    private static int realFlashlight;
    /**
     * Camera shared by switchFlash and hasFlashlight; each of them releases it and sets it back to
     * null when finished with it.
     */
    private static Camera mCamera;
    /**
     * Cached lazily by screenOff together with componentName and reused on later calls.
     */
    private static DevicePolicyManager policyManager;
    private static ComponentName componentName;

    /**
     * Opens the notification shade by reflectively calling expandNotificationsPanel on the
     * "statusbar" system service; any failure is only printed.
     */
    private static void invokeNotification(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showPanels = statusbarManager.getMethod("expandNotificationsPanel");
            showPanels.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective route as invokeNotification, but calls expandSettingsPanel to open quick
     * settings.
     */
    private static void invokeQuickSettings(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showPanels = statusbarManager.getMethod("expandSettingsPanel");
            showPanels.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles QuickSettingsService: stops it when Common reports it running, otherwise starts it.
     */
    public static void customToggle(final Context context) {
        if (Common.isMyServiceRunning(context, QuickSettingsService.class)) {
            Intent quickPanel = new Intent(context, QuickSettingsService.class);
            context.stopService(quickPanel);
        } else {
            Intent quickPanel = new Intent(context, QuickSettingsService.class);
            context.startService(quickPanel);
        }
    }

    /**
     * True only when a root shell is running and TaskarouService recorded a home press within the
     * last 5000 ms of uptime. For example, a press at uptime 10000 and a call at 14000 gives 4000
     * < 5000, so the root shell path is taken.
     */
    public static boolean homePressed() {
        boolean isRoot = RootContext.isRootShellRunning();
        return SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 5000 && isRoot;
    }

    /**
     * Opens the notification shade right away and starts QuickPullDownService on a Timer thread
     * 500 ms later.
     */
    public static void showNotification(final Context context, int left) {
        Timer longtime = new Timer();
        longtime.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent bar = new Intent(context, QuickPullDownService.class);
                context.startService(bar);
            }
        }, 500);
        // The accessibility route is preferred; reflection is used only when that service is off.
        if (Common.isAccessibilityServiceEnabled()) {
            Utils.openNotifications(context);
        } else {
            invokeNotification(context);
        }
    }

    /**
     * Opens quick settings through accessibility or reflection, and starts QuickPullDownService
     * after 500 ms on every API level.
     */
    public static void showQuickSettings(final Context context, int left) {
        Timer longtime = new Timer();
        longtime.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent bar = new Intent(context, QuickPullDownService.class);
                context.startService(bar);
            }
        }, 500);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
            } else {
                invokeQuickSettings(context);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
            } else {
                invokeQuickSettings(context);
            }
            longtime = new Timer();
            longtime.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Common.isAccessibilityServiceEnabled()) {
                        Utils.openQuickSettings(context);
                    } else {
                        invokeQuickSettings(context);
                    }
                }
            }, 100);
        } else {
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.openQuickSettings(context);
            } else {
                invokeQuickSettings(context);
            }
        }
    }

    /**
     * Shows recent apps through the accessibility helper when it is enabled, otherwise through
     * recentsReflection.
     */
    public static void recentAppsDetection(Context mContext) {
        if (Common.isAccessibilityServiceEnabled()) {
            Utils.launchRecentApps(mContext);
        } else {
            recentsReflection(mContext);
        }
    }

    /**
     * If initRecents fails, recentAppsMethod stays null and invoke throws a NullPointerException.
     * The catch handles that like any other failure and sends KEYCODE_APP_SWITCH, but only when a
     * root shell is running; without root the call does nothing.
     */
    private static void recentsReflection(Context mContext) {
        try {
            if (recentAppsMethod == null) {
                initRecents();
            }
            recentAppsMethod.invoke(statusBarStubObject);
        } catch (Exception e) {
            if (RootContext.isRootShellRunning()) {
                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_APP_SWITCH);
            }
        }
    }

    /**
     * Reflectively fetches the "statusbar" binder from ServiceManager.getService and wraps it with
     * asInterface on the first nested class of IStatusBarService, treated as the stub. Both calls
     * are static, so the receiver passed to invoke is ignored. Any failure is logged and leaves
     * both fields as they were.
     */
    private static void initRecents() {
        try {
            Class<?> serviceManagerClazz = Class.forName(SERVICE_MANAGER_NAME);
            Method getService = serviceManagerClazz.getMethod("getService", String.class);
            IBinder retBinder = (IBinder) getService.invoke(serviceManagerClazz, "statusbar");
            Class<?> statusBarClazz = Class.forName(ISTATUS_BAR_NAME);
            Class<?>[] statusBarClazzs = statusBarClazz.getClasses();
            // Index 0 of getClasses() is taken as the stub class; if that class has no asInterface
            // method, the lookup throws and falls to the catch.
            Class<?> statusBarStubClazz = statusBarClazzs[0];
            Method asInterface = statusBarStubClazz.getMethod("asInterface", IBinder.class);
            statusBarStubObject = asInterface.invoke(null, retBinder);

            recentAppsMethod = statusBarStubClazz.getMethod("toggleRecentApps");
        } catch (Exception e) {
            Log.e(TAG, "No Luck");
        }
    }

    /**
     * Starts the HOME category activity, with a zero custom animation when the "show_animation"
     * preference is false. If the start throws, it presses home through accessibility or the root
     * keycode.
     */
    public static void goHome(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean animate = prefs.getBoolean("show_animation", true);
        Intent toastMessage = new Intent(Intent.ACTION_MAIN);
        toastMessage = new Intent(Intent.ACTION_MAIN, null);
        toastMessage.addCategory(Intent.CATEGORY_HOME);
        toastMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            if (animate)
                context.startActivity(toastMessage);
            else
                context.startActivity(toastMessage,
                        ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
        } catch (Exception e) {
            e.printStackTrace();
            if (Common.isAccessibilityServiceEnabled()) {
                Utils.execHomeButton(context);
            } else {
                RootContext.keycodeCommand(context, KeyEvent.KEYCODE_HOME);
            }
        }
        // Sent after every attempt, including the fallbacks, to close open system dialogs and
        // panels.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Opens the Settings screen; if the intent cannot be started, it falls back to launching by
     * package through runApplication.
     */
    public static void launchSystemSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            runApplication("com.android.settings", context);
        }
    }

    /**
     * With root, the sleep command runs on a new thread. Without root, it locks through the
     * device-policy manager when AdminReceiver is an active admin, and otherwise starts
     * BlankActivity with the "acquireLock" action.
     */
    public static void screenOff(final Context context) {
        if (RootContext.isRootShellRunning()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RootContext.sleepCommand(context);
                }
            }).start();
        } else {
            if (policyManager == null) {
                policyManager = ((DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE));
            }
            if (componentName == null) {
                componentName = new ComponentName(context,
                        AdminReceiver.class);
            }
            if (policyManager.isAdminActive(componentName)) {
                ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .lockNow();
            } else {
                Intent device = new Intent(context,
                        BlankActivity.class);
                device.setAction("acquireLock");
                device.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(device);
            }
        }
    }

    /**
     * Sends back through accessibility first, then the root keycode, and shows serviceDialog when
     * neither is available.
     */
    public static void performBack(Context context) {
        if (Common.isAccessibilityServiceEnabled()) {
            Utils.execBackButton(context);
        } else if (RootContext.isRootShellRunning()) {
            RootContext.keycodeCommand(context, KeyEvent.KEYCODE_BACK);
        } else {
            serviceDialog(context);
        }
    }

    /**
     * Builds a dialog that asks the user to enable the accessibility service, with a button that
     * opens the accessibility settings.
     */
    static void serviceDialog(final Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(R.string.service_not_enabled_hint);
        builder.setMessage(R.string.the_service_needs_to_be_enabled_in_settings_accessibility_);
        builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settings = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(settings);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The system-alert window type lets the dialog appear from a non-activity context such as
        // a service; the type must be set before show().
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * upordown follows AudioManager's direction values: -1 lowers, 0 keeps the level and only
     * shows the volume UI, and 1 raises. With root, only these three values do anything, and -1
     * and 1 are sent as hardware volume keycodes. Without root, the value is passed straight
     * through as the adjust direction.
     */
    public static void changeVolume(final Context context, int upordown) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (RootContext.isRootShellRunning()) {
            switch (upordown) {
                case -1:
                    RootContext.keycodeCommand(context, KeyEvent.KEYCODE_VOLUME_DOWN);
                    break;
                case 0:
                    am.adjustVolume(upordown, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                    break;
                case 1:
                    RootContext.keycodeCommand(context, KeyEvent.KEYCODE_VOLUME_UP);
                    break;
            }
        } else {
            // use adjustSuggestedStreamVolume instead of adjustStreamVolume
            am.adjustSuggestedStreamVolume(upordown, AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * Switches the ringer between normal and vibrate based on Common.isMute. With withUI set, it
     * calls changeVolume with 0 so the volume panel appears without changing the level.
     */
    public static void toggleMute(Context mContext, boolean withUI) {
        AudioManager audioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Common.isMute(mContext)) {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            if (withUI)
                changeVolume(mContext, 0);
        } else {
            audioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            if (withUI)
                changeVolume(mContext, 0);
        }
    }

    /**
     * Starts voice search. Right after a home press with root it goes through an "am start" shell
     * command; otherwise it uses an intent, and falls back to longSearch if no activity can handle
     * it.
     */
    public static void voiceSearch(Context mContext) {
        if (homePressed()) {
            RootContext.commandCapture(mContext, "am start -a android.speech.action.WEB_SEARCH");
        } else {
            try {
                Intent voiceIntent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(voiceIntent);
            } catch (Exception e) {
                longSearch(mContext);
            }
        }
    }

    /**
     * Always sends the ASSIST keycode through RootContext, without checking whether a root shell
     * is running.
     */
    public static void nowOnTap(Context mContext) {
        RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_ASSIST);
    }

    /**
     * Same route as voiceSearch, but with the text WEB_SEARCH action.
     */
    public static void textSearch(Context mContext) {
        if (homePressed()) {
            RootContext.commandCapture(mContext, "am start -a android.intent.action.WEB_SEARCH");
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
                // Fall back to the long-press search
                longSearch(mContext);
            }
        }
    }

    /**
     * Last link in the search chain: it fires the long-press search action and shows a not-found
     * toast when that fails too.
     */
    public static void longSearch(Context context) {
        if (homePressed()) {
            RootContext.commandCapture(context, "am start -a android.intent.action.SEARCH_LONG_PRESS");
        } else {
            Intent i = new Intent(Intent.ACTION_SEARCH_LONG_PRESS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                AppContext.makeToast(context.getString(R.string.google_search_not_found));
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks a bar-hiding method from preferences in this order: "immersive_toggle",
     * "built_in_toggle", then "systemui_statusbar", which only acts with a root shell. If none is
     * set, immersive mode is toggled.
     */
    public static void hideBarDetection(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("immersive_toggle", false)) {
            toggleImmersive(context);
        } else if (prefs.getBoolean("built_in_toggle", false)) {
            toggleExpandedDesktop(context);
        } else if (prefs.getBoolean("systemui_statusbar", false)) {
            if (RootContext.isRootShellRunning()) {
                Intent toggleSysBar = new Intent(context,
                        ToggleSystembarReceiver.class);
                context.sendBroadcast(toggleSysBar);
            }
        } else {
            toggleImmersive(context);
        }
    }

    /**
     * Marks "first_immersive" on every call. On Lollipop and later, when Common.hasPermission
     * allows it, the mode is read from and written to the global policy_control setting. Otherwise
     * ImmersiveService is started with the "force_immersive" action or stopped.
     */
    private static void toggleImmersive(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("first_immersive", true).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Common.hasPermission(context)) {
            if (getExpandedDesktopState(context.getContentResolver())) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.stopping_immersive_mode));
                enableForAll(context, false);
            } else {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.enabling_immersive_mode));
                enableForAll(context, true);
            }
        } else {
            Intent immersiveService = new Intent(context, ImmersiveService.class);
            if (ImmersiveService.isServiceRunning()) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.stopping_immersive_mode));
                context.stopService(immersiveService);
            } else {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(context.getString(R.string.enabling_immersive_mode));
                immersiveService.setAction("force_immersive");
                context.startService(immersiveService);
            }
        }
    }

    /**
     * Reports immersive mode as on when the global "policy_control" setting is non-null and
     * non-empty.
     */
    @SuppressLint("NewApi")
    public static boolean getExpandedDesktopState(ContentResolver cr) {
        String value = Settings.Global.getString(cr, "policy_control");
        return value != null && !value.isEmpty() && !value.equals("");
    }

    /**
     * Writes the global "policy_control" setting, or clears it to "" when enable is false, and
     * then stops ImmersiveService in both cases. The whole method does nothing unless
     * Common.hasPermission is true.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void enableForAll(Context context, boolean enable) {
        if (Common.hasPermission(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String policyValue = prefs.getBoolean("immersive_statusbar", true) ? "immersive.navigation=*"
                    : "immersive.full=*";
            // Each blacklisted package is appended after ",-". For example, with
            // "immersive_statusbar" true and a blacklist {a.b, c.d}, the value becomes
            // "immersive.navigation=*,-a.b,-c.d", with the order following the set's iterator.
            String separator = ",-";
            if (prefs.getBoolean("enable_immersive_blacklist", false)) {
                Set<String> blacklist = prefs.getStringSet("immersive_blacklist_lollipop", null);
                if (blacklist != null) {
                    for (Iterator<String> i = blacklist.iterator(); i.hasNext(); ) {
                        String element = i.next();
                        policyValue = policyValue + separator + element;
                    }
                }

            }
            if (enable)
                Settings.Global.putString(context.getContentResolver(),
                        "policy_control", policyValue);
            else
                Settings.Global.putString(context.getContentResolver(),
                        "policy_control", "");
            context.stopService(new Intent(context, ImmersiveService.class));
        }
    }

    /**
     * Does anything only below Lollipop. It reads three system settings once, with -1 standing for
     * unset, chooses a toast from those values, and 100 ms later on a Timer thread writes the
     * toggled value using the same snapshot.
     */
    private static void toggleExpandedDesktop(final Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final int expandedDesktopState = Settings.System.getInt(mContext.getContentResolver(),
                    "expanded_desktop_state", -1);
            final int immersiveMode = Settings.System.getInt(mContext.getContentResolver(),
                    "immersive_mode", -1);
            final int lastActiveState = Settings.System.getInt(mContext.getContentResolver(),
                    "immersive_last_active_state", -1);
            if (expandedDesktopState == 1 || immersiveMode == 1 || immersiveMode == 2
                    || immersiveMode == 3) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(mContext.getString(R.string.enabing_soft_keys));
            } else if (expandedDesktopState == 0 || immersiveMode == 0) {
                if (prefs.getBoolean("show_toast", true))
                    AppContext.makeToast(mContext.getString(R.string.disabling_soft_keys));
            }
            Timer longtime = new Timer();
            longtime.schedule(new TimerTask() {
                @Override
                public void run() {
                    // immersive_mode 1, 2 or 3 is switched to 0. Mode 0 is restored to
                    // immersive_immersive_last_active_state's value, or to 1 when that is unset.
                    // Any other mode flips expanded_desktop_state between 0 and 1, and leaves it
                    // alone when it is neither.
                    if (immersiveMode != 1 && immersiveMode != 2 && immersiveMode != 3) {
                        if (immersiveMode == 0) {
                            if (lastActiveState != -1) {
                                Settings.System.putInt(mContext
                                        .getContentResolver(), "immersive_mode", lastActiveState);
                            } else {
                                Settings.System.putInt(mContext
                                        .getContentResolver(), "immersive_mode", 1);
                            }
                        } else {
                            if (expandedDesktopState == 1) {
                                Settings.System.putInt(mContext.getContentResolver(),
                                        "expanded_desktop_state", 0);
                            } else if (expandedDesktopState == 0) {
                                Settings.System.putInt(mContext.getContentResolver(),
                                        "expanded_desktop_state", 1);
                            }
                        }
                    } else {
                        Settings.System.putInt(mContext
                                .getContentResolver(), "immersive_mode", 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * Finds the foreground package: the top running task below Lollipop, or the package tracked by
     * NotificationEvents on Lollipop and later, which needs the accessibility service and is
     * refused while ImmersiveService runs. The launcher package triggers TaskarouService's
     * "boostDialog" action instead of a kill. A reserved package only goes home, and any other
     * package goes home and is then killed.
     */
    public static void killApp(Context mContext) {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        } else if (!Common.isAccessibilityServiceEnabled()) {
            serviceDialog(mContext);
            return;
        } else {
            if (ImmersiveService.isServiceRunning()) {
                AppContext.makeToast(mContext
                        .getString(R.string.this_action_does_not_work_while_immersive_mode_is_enabled_));
                return;
            } else {
                if (NotificationEvents.getCurrentPackage() != null)
                    packageName = NotificationEvents.getCurrentPackage().toString();
                else
                    goHome(mContext);
            }
        }
        // Must run before the contains check below, because reservedPackages is null until the
        // first call builds it.
        reservedList(mContext);
        if (packageName != null) {
            if (packageName.equals(Common.getLauncherName(mContext))) {
                Intent boost = new Intent(mContext, TaskarouService.class);
                boost.setAction("boostDialog");
                mContext.startService(boost);
            } else if (reservedPackages.contains(packageName)) {
                goHome(mContext);
            } else {
                goHome(mContext);
                killAppToast(mContext, packageName);
            }
        }
    }

    /**
     * Shows the kill toast when the "show_toast" preference allows it. With a root shell it
     * force-stops the package; otherwise it runs KillTask in the background.
     */
    public static void killAppToast(final Context context, final String packageName) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_toast", true))
            AppContext.makeToast(context.getString(R.string.kill_app));
        if (RootContext.isRootShellRunning()) {
            RootContext.commandCapture(context, "am force-stop " + packageName);
        } else {
            new KillTask(context, packageName).execute();
        }
    }

    /**
     * DEFAULT_INPUT_METHOD holds a flattened component such as "pkg/.Service", and only its
     * package part is returned; an unset value gives "".
     */
    public static String keyboardName(Context mContext) {
        String currentKeyboard = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        String name = "";
        if (currentKeyboard != null) {
            name = ComponentName.unflattenFromString(currentKeyboard).getPackageName();
        }
        return name;
    }

    /**
     * Adds one package name for each input method that getInputMethodList returns, so a package
     * that provides several methods appears several times.
     */
    public static List<String> getEnabledKeyboard(Context mContext) {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = inputMethodManager.getInputMethodList();
        List<String> keyboards = new ArrayList<String>();
        for (int i = 0; i < inputMethods.size(); i++) {
            keyboards.add(inputMethods.get(i).getPackageName());
        }
        return keyboards;
    }

    /**
     * Built only once. The app's own package and the keyboard that is current at that first call
     * stay in the list from then on.
     */
    private static void reservedList(Context mContext) {
        if (reservedPackages == null) {
            reservedPackages = new ArrayList<String>();
            reservedPackages.add(mContext.getPackageName());
            reservedPackages.add(CommonAction.keyboardName(mContext));
            reservedPackages.add("system");
            reservedPackages.add("android");
            reservedPackages.add("com.android.wallpaper");
            reservedPackages.add("com.google.process.gapps");
            reservedPackages.add("android.process.acore");
            reservedPackages.add("android.process.media");
            reservedPackages.add("com.android.phone");
            reservedPackages.add("com.android.providers.telephony");
            reservedPackages.add("com.android.systemui");
        }
    }

    /**
     * Commits the flattened component string to "parsed_application" before launching. The root
     * shell path then starts BlankActivity with only the "parseApp" action and does not pass the
     * string.
     */
    public static void parseApplication(String newIntent, Context mContext) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("parsed_application", newIntent).commit();
        if (homePressed()) {
            RootContext.commandCapture(mContext,
                    "am start -n com.alvovan.aiogestures/com.alvovan.activities.BlankActivity -a parseApp");
        } else {
            runApplication(newIntent, mContext);
        }
    }

    /**
     * newIntent must be a flattened component name in "package/class" form for
     * unflattenFromString. FLAG_ACTIVITY_NO_ANIMATION is added when the "show_animation"
     * preference is false, and a failed start shows an application-not-found toast.
     */
    @SuppressWarnings("deprecation")
    public static void runApplication(String newIntent, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean animate = prefs.getBoolean("show_animation", true);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(ComponentName.unflattenFromString(newIntent));
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        if (!animate)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            mContext.startActivity(i);
        } catch (Exception e) {
            AppContext.makeToast(mContext.getString(R.string.application_not_found));
            e.printStackTrace();
        }
    }

    /**
     * Same two-route launch as parseApplication, storing the value under "parsed_shortcut" and
     * using the "parseShortcut" action.
     */
    public static void parseShortcut(String intent, Context mContext) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("parsed_shortcut", intent).commit();
        if (homePressed()) {
            RootContext.commandCapture(mContext,
                    "am start -n com.alvovan.aiogestures/com.alvovan.activities.BlankActivity -a parseShortcut");
        } else {
            runShortcut(intent, mContext);
        }
    }

    /**
     * Strips every "short_" occurrence from the stored string before parsing it as an intent URI.
     * A parse error and a failed start both end in the same not-found toast.
     */
    public static void runShortcut(String intent, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean animate = prefs.getBoolean("show_animation", true);
        try {
            Intent i = Intent.parseUri(intent.replace("short_", ""), 0);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            if (!animate)
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mContext.startActivity(i);
        } catch (Exception e) {
            AppContext.makeToast(mContext.getString(R.string.application_not_found));
        }
    }

    /**
     * From API 24, it runs recentAppsDetection once and again 300 ms later on a Timer thread. On
     * older versions it uses the root shell route right after a home press, and otherwise switches
     * through the recent-task list.
     */
    public static void altTab(final Context mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recentAppsDetection(mContext);
            Timer longtime = new Timer();
            longtime.schedule(new TimerTask() {
                @Override
                public void run() {
                    CommonAction.recentAppsDetection(mContext);
                }
            }, 300);
        } else if (homePressed()) {
            RootContext
                    .commandCapture(mContext,
                            "am start -n com.alvovan.aiogestures/com.alvovan.activities.BlankActivity -a altTab");
        } else {
            prepareAltTab(mContext);
        }
    }

    /**
     * Requests up to 5 recent tasks and acts only when at least 3 come back, because runAltTab
     * reads indexes 1 and 2.
     */
    @SuppressWarnings("deprecation")
    public static void prepareAltTab(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<RecentTaskInfo> recentTasks = am.getRecentTasks(5,
                ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        if (recentTasks != null) {
            if (recentTasks.size() >= 3) {
                runAltTab(mContext, am, recentTasks);
            }
        }
    }

    /**
     * Index 1 is the previous task. If it resolves to the launcher package and index 2 has a valid
     * id, it switches to index 2 instead. For example, with tasks [current, launcher, mail], mail
     * comes to the front. A task id of -1 marks a task that cannot be moved.
     */
    @SuppressWarnings("deprecation")
    private static void runAltTab(Context mContext, ActivityManager am,
                                  List<RecentTaskInfo> recentTasks) {
        final ActivityManager.RecentTaskInfo previousTask = recentTasks.get(1);

        final ActivityManager.RecentTaskInfo previousTask2 = recentTasks.get(2);
        if (previousTask != null) {
            if (previousTask.id != -1) {
                ResolveInfo app = mContext.getPackageManager().resolveActivity(previousTask.baseIntent, 0);
                if (app != null && app.activityInfo.packageName.equals(Common.getLauncherName(mContext))
                        && previousTask2 != null && previousTask2.id != -1) {
                    altTabAnim(am, previousTask2, mContext);
                } else {
                    try {
                        altTabAnim(am, previousTask, mContext);
                    } catch (Exception e) {
                        altTabAnim(am, previousTask2, mContext);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Brings the task to the front with the default animation, or with a zero custom animation
     * when the "show_animation" preference is false.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private static void altTabAnim(ActivityManager am, RecentTaskInfo task, Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Bundle noAnim = ActivityOptions.makeCustomAnimation(mContext, 0, 0).toBundle();
        if (prefs.getBoolean("show_animation", true))
            am.moveTaskToFront(task.id, 0);
        else
            am.moveTaskToFront(task.id, 0, noAnim);
    }

    /**
     * Sends the requested media key. For previous or next, a Timer thread checks 300 ms later and
     * sends PLAY if nothing is playing by then.
     */
    public static void controlMusic(final Context mContext, int method) {
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        sendTrack(mContext,method,am);

        switch (method) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                Timer longtime = new Timer();
                longtime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!am.isMusicActive()) {
                            sendTrack(mContext,KeyEvent.KEYCODE_MEDIA_PLAY,am);
                        }
                    }
                }, 300);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                longtime = new Timer();
                longtime.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!am.isMusicActive()) {
                            sendTrack(mContext,KeyEvent.KEYCODE_MEDIA_PLAY,am);
                        }
                    }
                }, 300);
                break;
        }
    }

    /**
     * Dispatches a down event and then an up event with the same timestamps and zero repeat count;
     * changeAction copies the down event and changes only its action.
     */
    @SuppressLint("NewApi")
    private static void sendTrack(final Context mContext,int keycode,AudioManager am){
        long eventtime = SystemClock.uptimeMillis();
        KeyEvent keyDown = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN,
                keycode, 0);
        KeyEvent keyUp = KeyEvent.changeAction(keyDown, KeyEvent.ACTION_UP);
         am.dispatchMediaKeyEvent(keyDown);
        am.dispatchMediaKeyEvent(keyUp);
    }

    /**
     * With a root shell, it writes the inverted airplane state directly; otherwise it opens the
     * settings screen for the user.
     */
    public static void toggleAirplane(Context mContext) {
        boolean airplaneOn = Common.isAirplaneTurnedOn(mContext);
        if (RootContext.isRootShellRunning()) {
            setAirplaneWithRoot(mContext, !airplaneOn);
        } else {
            goToAirplaneSetting(mContext);
        }
    }

    /**
     * The broadcast must follow the settings write so that listeners pick up the new
     * airplane_mode_on value.
     */
    private static void setAirplaneWithRoot(Context context, boolean airplaneOn) {
        // toggle airplane mode
        int value = airplaneOn ? 1 : 0;
        RootContext.commandCapture(context, "settings put global airplane_mode_on " + value);

        // Post an intent to reload
        RootContext.commandCapture(context, "am broadcast -a android.intent.action.AIRPLANE_MODE");
    }

    /**
     * Tries the airplane settings screen, then the wireless settings screen, and shows a toast if
     * neither can be started.
     */
    public static void goToAirplaneSetting(Context mContext) {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                AppContext.makeToast(mContext.getString(R.string.cannot_start_action));
            }
        }
    }

    /**
     * Always forces manual brightness mode first. Without root, it moves the stored level by 20
     * and writes it only if the result stays within 10..255. For example, 100 becomes 120,
     * brightnessValue = 10*120/255 ≈ 4.71, and the window receives about 0.471. From 245, raising
     * gives 265, which is out of range, so nothing is written. With root, brightness keycodes are
     * sent instead.
     */
    public static void changeBrightness(Context mContext, boolean increase) {
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (!RootContext.isRootShellRunning()) {
            int value = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 100);
            value = increase ? value + 20 : value - 20;
            float brightnessValue = 10 * (value) / 255f;
            if (value >= 10 && value <= 255) {
                Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, value);
                refreshBrightnessWindow(mContext, brightnessValue);
                try {
                    mContext.startActivity(new Intent(
                            "android.intent.action.SHOW_BRIGHTNESS_DIALOG").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (increase) {
                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_UP);
            } else {
                RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
            }
        }
    }

    /**
     * Divides by 10 to undo the 10x scaling from changeBrightness, so the extra is level/255, a
     * fraction from about 0.04 to 1.0.
     */
    public static void refreshBrightnessWindow(final Context mContext, float value) {
        Intent intent = new Intent(mContext, BlankActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("changeBrightness");
        intent.putExtra("brightnessValue", value / 10);
        mContext.startActivity(intent);
    }

    /**
     * An unset mode reads as -1, so it counts as not automatic.
     */
    public static boolean isAutoBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static boolean hasLightSensor(Context mContext) {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(
                Context.SENSOR_SERVICE);
        // check if device has a light sensor
        return (sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
    }

    /**
     * Records Build.MODEL under "has_brightness_dialog" or "no_brightness_dialog", depending on
     * whether the system brightness dialog started. When it did not, it starts TaskarouService's
     * "brightnessSlider" action. The editor is applied on both paths.
     */
    public static void brightnessDialog(Context mContext) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                mContext)
                .edit();
        try {
            mContext.startActivity(new Intent(
                    "android.intent.action.SHOW_BRIGHTNESS_DIALOG")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (Build.MODEL != null) {
                editor.putString("has_brightness_dialog", Build.MODEL);
            }
        } catch (Exception e) {
            if (Build.MODEL != null) {
                editor.putString("no_brightness_dialog", Build.MODEL);
            }
            mContext.startService(new Intent(mContext,
                    TaskarouService.class)
                    .setAction("brightnessSlider"));
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Toggles the torch on a new thread. Turning it off releases the shared camera. Turning it on
     * opens the camera when needed, attaches a dummy SurfaceTexture as the preview target, sets
     * torch mode and starts the preview. An open failure leaves flashEnabled false.
     */
    public static void switchFlash(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (flashEnabled) {
                    if (mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }
                    flashEnabled = false;
                } else {
                    if (mCamera == null) {
                        try{
                            mCamera = Camera.open();
                            mCamera.setPreviewTexture(new SurfaceTexture(0));
                        }catch(Exception e){
                            flashEnabled = false;
                            return;
                        }
                    }
                    if (mCamera != null) {
                        try {
                            // A camera that rejects torch mode throws here, and the state stays off.
                            Camera.Parameters params = mCamera.getParameters();
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(params);
                            mCamera.startPreview();
                            flashEnabled = true;
                        } catch (Exception e) {
                            flashEnabled = false;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * A cached -1 returns false and a cached 1 returns true at once. Only an unprobed state (0)
     * checks the flash feature and opens the camera. When the flash mode is null, the result is
     * cached as -1 and the method falls through to return false.
     */
    public static boolean hasFlashlight(Context context) {
        if (realFlashlight != -1) {
            if (realFlashlight == 1) {
                return true;
            } else {
                if (context.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    if (mCamera == null) {
                        try{
                            mCamera = Camera.open();
                        }catch(Exception e){
                            realFlashlight = -1;
                            return false;
                        }
                    }
                    // A null flash mode means the camera has no usable flash, so the result is
                    // cached as -1 and the camera is released.
                    if (mCamera != null
                            && mCamera.getParameters().getFlashMode() == null) {
                        realFlashlight = -1;
                        mCamera.release();
                        mCamera = null;
                    } else {
                        if (mCamera != null) {
                            mCamera.stopPreview();
                            mCamera.release();
                            mCamera = null;
                        }
                        realFlashlight = 1;
                        return true;
                    }
                } else
                    realFlashlight = -1;
            }
        }
        return false;
    }

    /**
     * Sends a synthetic down, stepCount moves and an up through Instrumentation. For example, from
     * (0,0) to (100,200) in 4 steps moves through (25,50), (50,100), (75,150) and (100,200). With
     * stepCount 0, the move loop does not run and only the down and up events are sent.
     * SecurityExceptions are printed per event and the gesture continues.
     */
    public static void drag(float fromX, float toX, float fromY, float toY, int stepCount) {
        Instrumentation inst = new Instrumentation();
        long downTime = SystemClock.uptimeMillis();
        float y = fromY;
        float x = fromX;
        float yStep = (toY - fromY) / stepCount;
        float xStep = (toX - fromX) / stepCount;
        MotionEvent event;
        try {
            event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, fromX, fromY, 0);
            inst.sendPointerSync(event);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        }
        for (int i = 0; i < stepCount; ++i) {
            y += yStep;
            x += xStep;
            try {
                event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_MOVE, x, y, 0);
                inst.sendPointerSync(event);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, toX, toY, 0);
        try {
            inst.sendPointerSync(event);
            event.recycle();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses local handles, not the cached static fields, and removes AdminReceiver as device admin
     * only when it is active.
     */
    public static void removeDeviceAdmin(Context context){
        DevicePolicyManager policyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = new ComponentName(context,
                AdminReceiver.class);
        if (policyManager.isAdminActive(componentName)) {
            policyManager.removeActiveAdmin(componentName);
        }
    }

    /**
     * Background fallback for killAppToast when no root shell is available. It repeatedly asks
     * ActivityManager to kill the package's background processes.
     */
    private static class KillTask extends AsyncTask<Void, String, Void> implements
            DialogInterface.OnCancelListener {

        private Context context;
        private String packageName;
        private ActivityManager am;

        private KillTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            // The ActivityManager is fetched here, so doInBackground depends on onPreExecute
            // having run first, which execute() guarantees.
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The do-while calls killBackgroundProcesses exactly 5 times and passes 1000 to
            // Common.sleepThread after each call.
            int i = 5;
            do {
                am.killBackgroundProcesses(packageName);
                Common.sleepThread(1000);
                i--;
            } while (i > 0);
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
