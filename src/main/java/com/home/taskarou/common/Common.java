/*
 * Static helpers for the gesture service and its settings screens. They probe device state
 * (screen, keyguard, bars, audio, connectivity, running tasks and services), check and try to
 * obtain permissions, read feature switches from the default shared preferences, turn key codes
 * into readable names, and list installed launchers, dialers, keyboards and camera apps. A few
 * static fields cache results across calls: the navigation-bar probe, the secure-settings
 * permission, the keyguard manager, and the accessibility and root flags that other components set
 * and read. AppCache builds a map of launchable activities off to the side and publishes it with
 * one atomic swap, so readers always see a complete map.
 */
package com.home.taskarou.common;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.Device;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.MainActivity;
import com.alvovan.aiogestures.R;
import com.alvovan.aiogestures.SplashScreen;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationService;

import de.mrapp.android.preference.sample.TabletActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class Common {
    private static final String TAG = Common.class.getName();

    /**
     * Stored only through setShouldDismissDialog and read back through isShouldDismissDialog;
     * nothing in this class acts on it.
     */
    private static boolean shouldDismissDialog;
    /**
     * Refreshed by checkAccessibility or set directly; updateNotificationService reads it when its
     * timer fires, not when it is scheduled.
     */
    private static boolean accessibilityEnabled;
    /**
     * Fetched lazily on the first isScreenLocked call and reused after that, so the Context passed
     * later is not consulted again.
     */
    private static KeyguardManager keyguardManager;
    /**
     * Set once a write to a global setting succeeds in hasPermission; while it is true,
     * hasPermission returns true without checking again.
     */
    private static boolean hasSecurePermission;
    /**
     * Tri-state cache for hasNavigationBar: -1 means not yet probed, 0 means no bar, 1 means a bar
     * was found.
     */
    private static int hasBar = -1;
    private static boolean rootAvailable;

    public static boolean isShouldDismissDialog() {
        return shouldDismissDialog;
    }

    public static void setShouldDismissDialog(boolean shouldDismissDialog) {
        Common.shouldDismissDialog = shouldDismissDialog;
    }

    /**
     * Resolves an activity's icon from its own application's resources. It falls back to the
     * default activity icon when those resources can't be loaded or the activity declares no icon
     * (resource id 0).
     */
    static Drawable getFullResIcon(ActivityInfo info, PackageManager packageManager) {
        Resources resources = null;

        try {
            resources = packageManager.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            //Do Nothing
        }

        if (resources != null) {
            int iconId = info.getIconResource();
            if (iconId != 0) {
                return Common.getFullResIcon(resources, iconId, packageManager);
            }
        }

        return packageManager.getDefaultActivityIcon();
    }

    @SuppressLint("NewApi")
    private static Drawable getFullResIcon(Resources resources, int iconId, PackageManager packageManager) {
        Drawable drawable;
        try {
            drawable = resources.getDrawable(iconId);
        } catch (Resources.NotFoundException e) {
            drawable = packageManager.getDefaultActivityIcon();
        }
        return drawable;
    }

    /**
     * Before API 23 overlays need no runtime grant, so the answer is true. Otherwise, when the
     * grant is missing, CommonAction.removeDeviceAdmin is called before false is returned, so a
     * plain check has a side effect.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
            return true;
        else {
            CommonAction.removeDeviceAdmin(context);
        }

        return false;
    }

    /**
     * Works like hasOverlayPermission but for the write-system-settings grant, and also calls
     * removeDeviceAdmin when that grant is missing.
     */
    public static boolean hasWritePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context))
            return true;
        else {
            CommonAction.removeDeviceAdmin(context);
        }

        return false;
    }

    @SuppressLint("NewApi")
    public static boolean isScreenLocked(Context context) {
        if (keyguardManager == null)
            keyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Only runs the check below API 21, and only when the manufacturer string matches. Any one of
     * four stored preference flags then counts as a stylus being present. From Lollipop on, the
     * result is always false.
     */
    public static boolean hasSpen(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Check S Pen on Samsung Device
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung"))
                result = prefs.getBoolean("spen_available", false) || prefs.getBoolean("stylus_startPref", false)
                        || prefs.getBoolean("spen_style", false) || prefs.getBoolean("has_hover", false);
        }

        return result;
    }

    /**
     * Asks for up to five running tasks, but only the first one returned decides the result.
     */
    static boolean isAppRunning(Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> procInfos = activityManager.getRunningTasks(5);

        // Only the most recent task is considered
        for (final ActivityManager.RunningTaskInfo runningTaskInfo : procInfos) {
            // The first task counts only if its top or base activity is of this package; the loop
            // always returns on its first pass.
            if (!runningTaskInfo.topActivity.getPackageName().equals(packageName)) {
                if (runningTaskInfo.baseActivity.getPackageName().equals(packageName)) {
                    // Top running but with different base
                } else {
                    return false;
                }
            }
            // A matching task still reports false when no activity in it is running.
            return runningTaskInfo.numRunning != 0;
        }

        return false;
    }

    /**
     * Resolves the current default home activity. A single space, not null or empty, comes back
     * when nothing resolves, so callers can compare or display the result without a null check.
     */
    public static String getLauncherName(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(homeIntent, 0);

        if (res == null || res.activityInfo == null || res.activityInfo.packageName == null)
            return " ";

        return res.activityInfo.packageName;
    }

    /**
     * From API 21 on, this is true whatever the stored flag says.
     */
    public static boolean powerMenuAvailable(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("power_menu_available", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Exact, case-sensitive match on process name over the running app processes.
     */
    public static boolean isProcessRunning(String processName, Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Negative values are clamped to a 1 ms sleep. An interruption is printed and not rethrown.
     */
    public static void sleepThread(int sleepValue) {
        try {
            Thread.sleep((sleepValue < 0) ? 1 : sleepValue);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes the manifest versionName with "v" for display.
     */
    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return ("v" + pInfo.versionName);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Probes once and caches the answer in hasBar. hasBar is set to 0 before probing, so a
     * negative result is also cached and later calls don't probe again. getIdentifier returns 0
     * for a missing dimen, and getDimensionPixelSize(0) then throws NotFoundException, which
     * leaves that height at 0. A bar is reported only when the status-bar height is positive, the
     * navigation or system bar height is positive, and the real display is larger than the usable
     * area in at least one direction.
     */
    public static boolean hasNavigationBar(Context context) {
        if (hasBar == 0) {
            return false;
        } else if (hasBar == 1) {
            return true;
        } else {
            hasBar = 0;
            int navigation_id = 0, system_id = 0, status_id = 0;
            int navigationBarHeight = 0;
            int systemBarHeight = 0;
            int statusBarHeight = 0;

            try {
                navigation_id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                status_id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                system_id = context.getResources().getIdentifier("system_bar_height", "dimen", "android");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                navigationBarHeight = context.getResources().getDimensionPixelSize(navigation_id);
            } catch (Resources.NotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }

            try {
                systemBarHeight = context.getResources().getDimensionPixelSize(system_id);
            } catch (Resources.NotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }

            try {
                statusBarHeight = context.getResources().getDimensionPixelSize(status_id);
            } catch (Resources.NotFoundException notFoundException) {
                notFoundException.printStackTrace();
            }

            // Sums the height and width differences between the real and usable display sizes. A
            // bar at the bottom or at the side makes this positive.
            int realHeight = getNavigationBarHeight(context) + getNavigationBarWidth(context);

            if (statusBarHeight > 0 && (navigationBarHeight + systemBarHeight) > 0 && realHeight > 0) {
                hasBar = 1;
                return true;
            } else
                return false;
        }
    }

    @SuppressLint("NewApi")
    private static int getNavigationBarHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize.y - getScreenHeight(context);
    }

    @SuppressLint("NewApi")
    private static int getNavigationBarWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize.x - getScreenWidth(context);
    }

    /**
     * Missing settings read as -1. Any one setting holding one of its known values is enough to
     * report true, even a value of 0.
     */
    public static boolean hasExpandedDesktop(Context context) {
        int expandedDesktopState = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
        int immersiveMode = Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);
        int expandedDesktopStyle = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_style", -1);
        boolean hasStyle = expandedDesktopStyle == 0 || expandedDesktopStyle == 1 || expandedDesktopStyle == 2;
        boolean hasState = expandedDesktopState == 0 || expandedDesktopState == 1;
        boolean hasMode = immersiveMode == 0 || immersiveMode == 1 || immersiveMode == 2 || immersiveMode == 3;

        return (hasState || hasMode || hasStyle);
    }

    /**
     * Builds the system prompt for activating a device admin component, with a short fixed
     * explanation string.
     */
    public static Intent devicePolicyIntent(ComponentName componentName) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Other");
        return intent;
    }

    /**
     * Waits 500 ms on a Timer thread, then asks NotificationService to refresh its dot, but only
     * if the accessibility flag is set at that moment.
     */
    public static void updateNotificationService(final Context context) {
        Timer notificationServiceTimer = new Timer();
        notificationServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAccessibilityServiceEnabled())
                    context.startService(new Intent(context, NotificationService.class).setAction("update_dot"));
            }
        }, 500);
    }

    /**
     * True exactly when the store package is installed. Any lookup failure counts as absent.
     */
    public static boolean hasGooglePlay(Context context) {
        boolean market = false;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            market = true;
        } catch (Exception e) {
        }

        return market;
    }

    /**
     * Same installed-package check as hasGooglePlay, for the search app package.
     */
    public static boolean hasGoogleSearch(Context context) {
        boolean googleSearch = false;
        try {
            context.getPackageManager().getPackageInfo("com.google.android.googlequicksearchbox", 0);
            googleSearch = true;
        } catch (Exception e) {
        }

        return googleSearch;
    }

    /**
     * On API 23+, both the write-settings and the overlay grants must be present. Those checks may
     * call removeDeviceAdmin. After that, any one of the four start preferences turns the service
     * on.
     */
    public static boolean serviceEnabled(Context context) {
        boolean enabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasWritePermission(context))
                return false;
            else if (!hasOverlayPermission(context))
                return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false)
                || prefs.getBoolean("status_startPref", false) || prefs.getBoolean("hard_startPref", false))
            enabled = true;

        return enabled;
    }

    public static boolean isAccessibilityServiceEnabled() {
        return accessibilityEnabled;
    }

    public static void setAccessibilityEnabled(boolean enabled) {
        accessibilityEnabled = enabled;
    }

    /**
     * Clears the flag first, so it ends up true only when an enabled generic-feedback
     * accessibility service belongs to the same package as SplashScreen.
     */
    public static void checkAccessibility(Context context) {
        accessibilityEnabled = false;
        final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        final List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
        for (final AccessibilityServiceInfo service : runningServices) {
            final ResolveInfo resolveInfo = service.getResolveInfo();
            if (resolveInfo != null) {
                if (SplashScreen.class.getPackage().getName().equals(resolveInfo.serviceInfo.packageName)) {
                    accessibilityEnabled = true;
                }
            }
        }
    }

    /**
     * setPackage limits the view intent to the store app. rateUsActivity relies on
     * ActivityNotFoundException when that app is missing.
     */
    public static Intent googlePlayIntent(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        goToMarket.setPackage("com.android.vending");
        return goToMarket;
    }

    public static boolean collectData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        boolean dataCollection = (year == 2016);

        return ((prefs.getBoolean("send_statistics", false) && dataCollection));
    }

    /**
     * Splits on runs of non-digits, skips "0" entries, names each code and joins with "+". For
     * example, "24+25" gives "Volume Up+Volume Down".
     */
    public static String keyToString(String value) {
        String[] keyCodeString = value.trim().split("[^0-9]+");
        List<String> keyCodeOutput = new ArrayList<>();
        for (int i = 0; i < keyCodeString.length; i++) {
            if (keyCodeString[i] != null && !keyCodeString[i].equals("0"))
                keyCodeOutput.add(keyToString(Integer.parseInt(keyCodeString[i])));
        }

        return TextUtils.join("+", keyCodeOutput);
    }

    @SuppressLint("NewApi")
    public static String keyToString(Integer keyCode) {
        if (keyCode == null)
            return String.valueOf(keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                return "Home";
            case KeyEvent.KEYCODE_BACK:
                return "Back";
            case KeyEvent.KEYCODE_CALL:
                return "Call";
            case KeyEvent.KEYCODE_ENDCALL:
                return "End Call";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "DPad Up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "DPad Down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "DPad Left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "DPad Right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "DPad Center";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "Volume Up";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "Volume Down";
            case KeyEvent.KEYCODE_POWER:
                return "Power";
            case KeyEvent.KEYCODE_CAMERA:
                return "Camera";
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return "Headset Hook";
            case KeyEvent.KEYCODE_FOCUS:
                return "Camera Focus";
            case KeyEvent.KEYCODE_MENU:
                return "Menu";
            case KeyEvent.KEYCODE_NOTIFICATION:
                return "Notification";
            case KeyEvent.KEYCODE_SEARCH:
                return "Search";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "Media Play/Pause";
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "Media Stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "Media Next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "Media Previous";
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "Media Rewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "Media Fast Forward";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "Start";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "Select";
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return "Volume Mute";
            case KeyEvent.KEYCODE_PAGE_UP:
                return "Page Up";
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return "Page Down";
            case KeyEvent.KEYCODE_MOVE_HOME:
                return "Home";
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return "Media Record";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "Media Pause";
            case KeyEvent.KEYCODE_ZOOM_IN:
                return "Zoom In";
            case KeyEvent.KEYCODE_ZOOM_OUT:
                return "Zoom Out";
            case KeyEvent.KEYCODE_ASSIST:
                return "Assist";
            case KeyEvent.KEYCODE_3D_MODE:
                return "3D Mode";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "Media Play";
            case KeyEvent.KEYCODE_APP_SWITCH:
                return "App Switch";
            case KeyEvent.KEYCODE_MUSIC:
                return "Music";
            case 176:
                return "Settings";
            case KeyEvent.KEYCODE_FUNCTION:
                return "Function";
            case KeyEvent.KEYCODE_MUTE:
                return "Mic Mute";
            default:
                // For names like "KEYCODE_NUMPAD_ENTER", drops the first word and capitalises the
                // rest, giving "Numpad Enter". Codes the platform can't name come back as digits,
                // so they fail the prefix test and are returned as numbers.
                String sKey = KeyEvent.keyCodeToString(keyCode);
                if (sKey.startsWith("KEYCODE_")) {
                    String[] keySplit = sKey.toLowerCase(Locale.US).split("_");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < keySplit.length; i++) {
                        char[] cKey = keySplit[i].trim().toCharArray();
                        cKey[0] = Character.toUpperCase(cKey[0]);
                        if (i > 1)
                            sb.append(" ");
                        sb.append(cKey);
                    }
                    return sb.toString();
                }
                return String.valueOf(keyCode);
        }
    }

    /**
     * Usable size from getSize, which leaves out system decorations such as the navigation bar.
     * The getReal* variants include them.
     */
    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getSize(realSize);
        return realSize.x;
    }

    public static int getRealWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize.x;
    }

    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getSize(realSize);
        return realSize.y;
    }

    public static int getRealHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize.y;
    }

    /**
     * Reports only whether the platform knows a mobile network type, not whether it is currently
     * connected.
     */
    public static boolean hasMobileConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
            return (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
        else
            return false;
    }

    /**
     * Vibrate-only ringer mode also counts as mute.
     */
    public static boolean isMute(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        return (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * Reads the secure setting with 5000 as the default and clamps the result to 5000–10000. For
     * example, 3000 becomes 5000 and 30000 becomes 10000.
     */
    public static long getTimeout(Context context) {
        long timeout = Settings.Secure.getInt(context.getContentResolver(), "lock_screen_lock_after_timeout", 5000);
        if (timeout < 5000)
            timeout = 5000;
        else if (timeout > 10000)
            timeout = 10000;
        return timeout;
    }

    /**
     * Returns true when WRITE_SECURE_SETTINGS is held or was proven earlier. With a root shell it
     * issues a pm grant but still returns false on this call. Without root it writes back the
     * current policy_control value; success caches the permission and returns true. A null current
     * value or a SecurityException gives false.
     */
    public static boolean hasPermission(Context context) {
        boolean granted = true;
        if (context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED
                && !hasSecurePermission) {
            if (RootContext.isRootShellRunning())
                RootContext.commandCapture(context, "pm grant com.alvovan.aiogestures android.permission.WRITE_SECURE_SETTINGS");
            else {
                // Writing back the current value succeeds only with the secure settings permission
                String oldValue = Settings.Global.getString(context.getContentResolver(), "policy_control");
                if (oldValue != null) {
                    try {
                        Settings.Global.putString(context.getContentResolver(), "policy_control", oldValue);
                        hasSecurePermission = true;
                        return granted;
                    } catch (SecurityException ex) {
                        hasSecurePermission = false;
                        ex.printStackTrace();
                    }
                }
            }
            granted = false;
        }

        return granted;
    }

    /**
     * True only when SET_ANIMATION_SCALE is already held on API 21+. A root grant attempt is made
     * when it is missing, but that call still returns false.
     */
    public static boolean hasAnimationPermission(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (context.checkCallingOrSelfPermission("android.permission.SET_ANIMATION_SCALE")
                    == PackageManager.PERMISSION_GRANTED)
                granted = true;
            else if (RootContext.isRootShellRunning())
                RootContext.commandCapture(context, "pm grant com.alvovan.aiogestures android.permission.SET_ANIMATION_SCALE");
        }

        return granted;
    }

    /**
     * sendKeyDownUpSync blocks until the key is handled and must not run on the main thread, so it
     * runs on a new thread. Callers get no result.
     */
    public static void simulateKeystroke(final int keyCode) {
        new Thread(new Runnable() {
            public void run() {
                new Instrumentation().sendKeyDownUpSync(keyCode);
            }
        }).start();
    }

    public static boolean hasVibrator(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    /**
     * Reads the global airplane flag; a missing value counts as off.
     */
    public static boolean isAirplaneTurnedOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * The first enabled preference decides: immersive toggle, then built-in toggle, then the
     * system UI bar, and otherwise immersive visibility. In the built-in branch, only
     * expanded_desktop_state 1 or immersive_mode 1–3 hides the bar.
     */
    public static boolean isBarVisible(Context context) {
        boolean isBarVisible = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("immersive_toggle", false))
            isBarVisible = immersiveVisibility(context);
            // Built-in Toggle
        else if (prefs.getBoolean("built_in_toggle", false)) {
            int expandedDesktopState = Settings.System.getInt(context.getContentResolver(), "expanded_desktop_state", -1);
            int immersiveMode = Settings.System.getInt(context.getContentResolver(), "immersive_mode", -1);

            if (expandedDesktopState == 1 || immersiveMode == 1 || immersiveMode == 2 || immersiveMode == 3)
                isBarVisible = false;
        }
        // System UI Bar
        else if (prefs.getBoolean("systemui_statusbar", false))
            isBarVisible = Device.getInstance().isNavBarVisible();
            // Immersive Mode
        else
            isBarVisible = immersiveVisibility(context);

        return isBarVisible;
    }

    /**
     * On API 21+ with secure-settings access, visibility is the inverse of the expanded-desktop
     * state. Otherwise it is the inverse of whether ImmersiveService reports itself running.
     * Calling hasPermission here may attempt a grant.
     */
    public static boolean immersiveVisibility(Context context) {
        boolean isBarVisible = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasPermission(context)) {
            if (CommonAction.getExpandedDesktopState(context.getContentResolver()))
                isBarVisible = false;
            else
                isBarVisible = true;
        } else {
            if (ImmersiveService.isServiceRunning())
                isBarVisible = false;
            else
                isBarVisible = true;
        }

        return isBarVisible;
    }

    /**
     * Package names of enabled input methods. A package with several input methods appears once
     * per method.
     */
    public static List<String> getKeyboardList(Context context) {
        List<String> keyboards = new ArrayList<>();
        List<InputMethodInfo> inputMethods = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
        if (!inputMethods.isEmpty()) {
            for (InputMethodInfo imi : inputMethods)
                keyboards.add(imi.getPackageName());
        }

        return keyboards;
    }

    /**
     * Package names of every activity that handles the home intent. A package can appear more than
     * once.
     */
    public static List<String> getLauncherList(Context context) {
        List<String> packages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst)
                packages.add(resolveInfo.activityInfo.packageName);
        }

        return packages;
    }

    /**
     * A tel: URI is set because dial activities match on that data scheme; without it, fewer
     * handlers would resolve.
     */
    public static List<String> getDialerList(Context context) {
        List<String> packages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setData(Uri.parse("tel:888888888"));
        List<ResolveInfo> lst = pm.queryIntentActivities(i, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst)
                packages.add(resolveInfo.activityInfo.packageName);
        }

        return packages;
    }

    /**
     * All five conditions must hold. A running root shell switches the soft back overlay off.
     */
    public static boolean softBackOverlay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return (prefs.getBoolean("show_soft_back", false) && prefs.getBoolean("hard_startPref", false)
                && prefs.getBoolean("soft_back_long", false) && !RootContext.isRootShellRunning()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Tries the store-only intent first, then the same market URI for any handler, and shows a
     * toast when neither can be launched.
     */
    public static void rateUsActivity(Context context) {
        try {
            context.startActivity(Common.googlePlayIntent(context));
        } catch (ActivityNotFoundException e) {
            Intent otherMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            otherMarket.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(otherMarket);
            } catch (Exception ex) {
                AppContext.makeToast(context.getString(R.string.google_play_not_found_));
            }
        }
    }

    /**
     * The isTablet resource flag decides which activity's static showMessage displays the text.
     */
    public static void displayMessage(Context context, int stringID) {
        if (Common.isTablet(context))
            TabletActivity.showMessage(context.getString(stringID), stringID);
        else
            MainActivity.showMessage(context.getString(stringID), stringID);
    }

    /**
     * Targets the package that contains SplashScreen. FLAG_ACTIVITY_NEW_TASK lets this start from
     * a non-activity context.
     */
    public static void appUninstallation(Context context) {
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                Uri.parse("package:" + SplashScreen.class.getPackage().getName()));
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

    /**
     * Package names of activities that handle the image-capture intent, in the order the package
     * manager returns them.
     */
    public static List<String> getCameraPackageList(Context context) {
        List<String> cameraList = new ArrayList<>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> lst = manager.queryIntentActivities(cameraIntent, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst)
                cameraList.add(resolveInfo.activityInfo.packageName);
        }

        return cameraList;
    }

    /**
     * Runs the same query as getCameraPackageList, so index i here lines up with index i there.
     */
    public static List<CharSequence> getCameraAppName(Context context) {
        List<CharSequence> appNames = new ArrayList<>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> lst = manager.queryIntentActivities(cameraIntent, 0);
        if (!lst.isEmpty()) {
            for (ResolveInfo resolveInfo : lst)
                appNames.add(packageToAppName(context, resolveInfo.activityInfo.packageName));
        }

        return appNames;
    }

    /**
     * Returns the label the package manager reports, or "(unknown)" when the package isn't
     * installed.
     */
    public static String packageToAppName(Context context, String packageName) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        android.content.pm.ApplicationInfo ai = null;
        try {
            ai = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing
        }
        String packageToAppName = (String) (ai != null ? packageManager.getApplicationLabel(ai) : "(unknown)");

        return packageToAppName;
    }

    /**
     * Always returns the device-default dialog theme, whatever is stored in preferences.
     */
    public static int themeColorForDialog(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
        return android.R.style.Theme_DeviceDefault_Dialog;
    }

    @SuppressLint("NewApi")
    public static boolean isScreenActive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? pm.isInteractive() : pm.isScreenOn());
    }

    /**
     * True only on API 21+ with both the single-tap and the status-start preferences enabled.
     */
    public static boolean singleTapForLollipop(Context context) {
        boolean singleTapHoverForLollipop = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean androidLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean singleTapPref = prefs.getBoolean("single_tap", false);
        boolean singleTapHovering = prefs.getBoolean("status_startPref", false);

        if (androidLollipop && singleTapPref && singleTapHovering)
            singleTapHoverForLollipop = true;

        return singleTapHoverForLollipop;
    }

    /**
     * On API 21+, an enabled left double tap makes this true. If both sides are enabled, it is
     * true only when their stored actions are equal; the defaults "1" and "2" differ, so unset
     * actions give false. If neither side is enabled, it is false. Exactly one side enabled leaves
     * it true.
     */
    public static boolean onlyOne(Context context) {
        boolean onlyOne = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean first = prefs.getBoolean("double_tap", false);
        boolean second = prefs.getBoolean("double_tap_right", false);

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && first)) {
            onlyOne = true;
        } else if (first && second)
            onlyOne = (prefs.getString("DOUBLE_TAP", "1").equals(prefs.getString("DOUBLE_TAP_RIGHT", "2")));
        else if (!first && !second)
            onlyOne = false;

        return onlyOne;
    }

    public static boolean isOpAllowed(Context context, int mode) {
        return checkOp(context, mode);
    }

    /**
     * Calls the hidden checkOp(int, int, String) through reflection. Any reflection or invocation
     * failure is printed and treated as not allowed. Below API 19 the answer is always false.
     */
    public static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method method = manager.getClass().getMethod("checkOp", Integer.TYPE, Integer.TYPE,
                        String.class);
                int property = (Integer) method.invoke(manager, op, Binder.getCallingUid(),
                        context.getApplicationContext().getPackageName());
                if (AppOpsManager.MODE_ALLOWED == property)
                    return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Log.e(TAG, "Below API 19 cannot invoke!");

        return false;
    }

    /**
     * Matches by fully qualified class name across every running service the platform reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Checks a runtime permission by name for this app.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isFloatWindowOpAllowed(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Common.checkPermission(context, "android:system_alert_window");
    }

    /**
     * Checks an app-op by its string name. When the op is in its default mode, the answer falls
     * back to whether PACKAGE_USAGE_STATS is held as a permission.
     */
    public static boolean checkPermission(Context context, String op) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        final AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        final int result = manager.checkOp(op, Binder.getCallingUid(), context.getPackageName());
        if (result == AppOpsManager.MODE_DEFAULT)
            return (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED);

        return (result == AppOpsManager.MODE_ALLOWED);
    }


    /**
     * All five conditions must hold. longBack can stand in for the hard-keys start preference.
     */
    public static boolean shouldDisableSearch(Context context, boolean longBack) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean longDown = (prefs.getString("SOFT_HOME_LONG_intent", null) != null);
        boolean softHome = prefs.getBoolean("show_soft_home", false);
        boolean hardKeys = (prefs.getBoolean("hard_startPref", false) || longBack);
        boolean sdk23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean rootChecked = RootContext.isRootShellRunning();

        return (longDown && softHome && hardKeys && sdk23 && rootChecked);
    }

    public static boolean isRootAvailable() {
        return rootAvailable;
    }

    public static void setRootAvailable(boolean availability) {
        rootAvailable = availability;
    }

    /**
     * Both flag sets make the overlay non-focusable and non-modal so touches outside it pass
     * through. With keyboard detection on, FLAG_ALT_FOCUSABLE_IM is added so the overlay interacts
     * with the input method despite being non-focusable.
     */
    public static int getMarginFlags(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return (prefs.getBoolean("keyboard_detection", false)
                ?
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                :
                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Starts at 72 px, takes the platform dimen when it exists, then lets any gap between the real
     * and usable size override it. A height gap wins over a width gap because it is checked last.
     */
    public static int getNavbarHeight(Context context) {
        int height = 72;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }

        if (Common.getScreenWidth(context) < Common.getRealWidth(context))
            height = Common.getRealWidth(context) - Common.getScreenWidth(context);
        if (Common.getScreenHeight(context) < Common.getRealHeight(context))
            height = Common.getRealHeight(context) - Common.getScreenHeight(context);

        return height;
    }

    /**
     * The stored height is used only inside 1–199, and the platform dimen overrides it when
     * present. The result is scaled by 1.5 and truncated, so 24 gives 36 and 25 gives 37.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 24;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int storedHeight = prefs.getInt("calculated_status_bar_height", 24);
        if (storedHeight > 0 && storedHeight < 200)
            height = storedHeight;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            height = context.getResources().getDimensionPixelSize(resourceId);

        return (int) (height * 1.5);
    }

    /**
     * Holds an immutable snapshot map of launchable activities, keyed by component name. Readers
     * take the current map without locking.
     */
    public static class AppCache {
        private static AtomicReference<Map<ComponentName, ApplicationInfo>> mAppsCache
                = new AtomicReference<Map<ComponentName, ApplicationInfo>>(Collections.<ComponentName, ApplicationInfo>emptyMap());

        public static Map<ComponentName, ApplicationInfo> getCacheSnapshot() {
            return mAppsCache.get();
        }

        /**
         * Builds a new map from every launcher activity, skipping entries whose ApplicationInfo
         * can't be built; a repeated component keeps the last entry. The map is published only if
         * the cache still holds the map seen at the start. When another load swapped in between,
         * this returns false and that load's map stays. Any exception returns false and leaves the
         * cache unchanged.
         */
        public static boolean loadCache(Context context) {
            PackageManager manager = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = new ArrayList<ResolveInfo>();

            try {
                apps = manager.queryIntentActivities(mainIntent, 0);
                if (apps == null) {
                    Log.e(TAG, "Unable to retrieve device applications!");
                    return false;
                }

                Map<ComponentName, ApplicationInfo> currentCache = mAppsCache.get();
                ActivityInfo activity = null;
                final int count = apps.size();
                Map<ComponentName, ApplicationInfo> stagingCache = new HashMap<ComponentName, ApplicationInfo>(count);

                for (int i = 0; i < count; i++) {
                    activity = apps.get(i).activityInfo;
                    if (activity != null) {
                        final ApplicationInfo app = ApplicationInfo.getApplicationInfo(activity, context);
                        if (app != null)
                            stagingCache.put(app.mComponentName, app);
                    }
                }

                return mAppsCache.compareAndSet(currentCache, stagingCache);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

}
