/*
 * Runs device actions through a root helper process, and keeps all of its state in static fields
 * shared across threads. acquireRoot checks root on a background thread. It then copies a jar
 * chosen by Android version from assets into the app's files directory and starts a su process
 * that runs it with app_process. After that, most public methods write one text command line to
 * that process through InputShell, so they need acquireRoot to have succeeded first; callers check
 * isRootShellRunning for this. If a write fails, catchJarError rebuilds the process once under a
 * system_app SELinux context and reports the device as unsupported on any later failure.
 * commandCapture is separate: it runs one-shot shell commands through RootTools.
 */
package com.home.taskarou.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.service.NookTouchButtonService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.Utils;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class RootContext {

    private static final String TAG = "RootContext";
    /**
     * Set by setDisabled when it forwards 33554432, and cleared when it forwards the next 0.
     */
    static boolean shouldRestore;
    /**
     * Becomes true only after the helper process has started without throwing; isRootShellRunning
     * returns it.
     */
    private static boolean hasRootAccess;
    /**
     * Keeps overlapping acquireRoot threads from starting a second helper process at the same
     * time.
     */
    private static boolean acquiringRoot;
    private static int OP_PROJECT_MEDIA = 46;
    private static int OP_SYSTEM_ALERT_WINDOW = 24;
    /**
     * Allows exactly one rebuild of the helper process per app process; catchJarError clears it
     * and nothing sets it back.
     */
    private static boolean firstCatch = true;
    private static InputShell mInputShell = null;
    /**
     * When true, getInputShell starts su with the system_app SELinux context; it is set on the
     * first write failure.
     */
    private static boolean useSupersu = false;
    /**
     * When true, commandCapture asks RootShell for the SYSTEM_APP context. It is set by the
     * delayed retry in getPermissionForNonRoot, or by the first error line a command prints.
     */
    private static boolean useSystemContext = false;


    /**
     * Returns at once; the work runs on a new thread. If root is not granted, both flags stay
     * false, so a later call tries again.
     */
    public static void acquireRoot(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!hasRootAccess && !acquiringRoot) {
                    acquiringRoot = true;
                    if (RootTools.isAccessGiven()) {
                        try {
                            // The process must exist before hasRootAccess turns true, because
                            // callers that see isRootShellRunning() return true write to
                            // mInputShell straight away.
                            getInputShell(context);
                            hasRootAccess = true;
                            startEventDetector(context);
                            // Five seconds later "keycode 0" is written as a probe. If that write
                            // fails, catchJarError rebuilds the process without showing the retry
                            // toast, because it checks for exactly this command string.
                            new Timer().schedule(new DelayedKeycodeTask(), 5000);
                        } catch (Exception e) {
                            hasRootAccess = false;
                            e.printStackTrace();
                        }
                    }
                    acquiringRoot = false;
                }
            }

            class DelayedKeycodeTask extends TimerTask {
                @Override
                public void run() {
                    keycodeCommand(context, 0);
                }
            }
        }).start();
    }


    /**
     * Used without a helper process. When WRITE_SECURE_SETTINGS is missing, both grants are issued
     * through commandCapture. After 5 seconds, a timer thread turns on useSystemContext and issues
     * the secure-settings grant once more in the SYSTEM_APP context.
     */
    public static void getPermissionForNonRoot(Context context) {
        Log.d(TAG, "getPermissionForNonRoot");
        Common.hasAnimationPermission(context);
        Common.hasPermission(context);
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            commandCapture(context, "pm grant com.alvovan.aiogestures android.permission.WRITE_SECURE_SETTINGS");
            commandCapture(context, "pm grant com.alvovan.aiogestures android.permission.SET_ANIMATION_SCALE");
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    useSystemContext = true;
                    commandCapture(context, "pm grant com.alvovan.aiogestures android.permission.WRITE_SECURE_SETTINGS");
                }
            }, 5000);
        }
    }

    private static void startEventDetector(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so "device_has_root" is stored before the service check
        // below runs.
        prefs.edit().putBoolean("device_has_root", true).commit();
        // The service starts only when all four conditions hold: single tap or "long_press_top",
        // Lollipop or later, the service not already running, and "status_startPref" on.
        if ((Common.singleTapForLollipop(context) ||
                prefs.getBoolean("long_press_top", false))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !NookTouchButtonService.isServiceRunning
                && prefs.getBoolean("status_startPref", false))
            context.startService(new Intent(context, NookTouchButtonService.class));
    }

    public static boolean isRootShellRunning() {
        return hasRootAccess;
    }

    /**
     * The asset and the later CLASSPATH must name the same jar. API 22 and later use the mr1 jar,
     * API 21 uses the lollipop jar, and anything older uses input2_jb2. The copy overwrites any
     * earlier file and is read 4096 bytes at a time.
     */
    private static void getInputShell(Context context) throws Exception {
        File file;
        InputStream nookInput;
        byte[] buffer = new byte[4096];
        AssetManager am = context.getResources().getAssets();
        String appDir = context.getFilesDir().getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            file = new File(appDir + "/input_lollipop_mr1.jar");
            nookInput = am.open("input_lollipop_mr1.jar");
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            file = new File(appDir + "/input_lollipop.jar");
            nookInput = am.open("input_lollipop.jar");
        } else {
            file = new File(appDir + "/input2_jb2.jar");
            nookInput = am.open("input2_jb2.jar");
        }

        FileOutputStream fos = new FileOutputStream(file);
        int read = nookInput.read(buffer);
        // An empty asset leaves an empty file and creates no process, so mInputShell keeps its
        // previous value.
        if (read == -1) {
            fos.close();
        } else {
            // copy the whole asset, not just the first buffer
            do {
                fos.write(buffer, 0, read);
                read = nookInput.read(buffer);
            } while (read != -1);
            fos.close();
            nookInput.close();
            if (useSupersu)
                mInputShell = new InputShell("su -cn u:r:system_app:s0", appDir);
            else mInputShell = new InputShell("su", appDir);
        }
    }

    /**
     * Every string in commandsList goes into one RootShell Command with id 99. I/O, timeout and
     * root-denied failures are only printed, so the caller gets no result.
     */
    public static void commandCapture(Context context, String... commandsList) {
        if (useSystemContext)
            Shell.defaultContext = Shell.ShellContext.SYSTEM_APP;
        Exception ex = null;
        try {
            RootTools.getShell(true).add(
                    new Command(99, commandsList) {
                        @Override
                        public void commandOutput(int id, String line) {
                            super.commandOutput(id, line);
                            // The first output line containing "Error" or "Exception" switches
                            // later calls to the SYSTEM_APP context and asks the user to retry.
                            // The failed command is not run again.
                            if (!useSystemContext && (line.contains("Error") || line.contains("Exception"))) {
                                useSystemContext = true;
                                AppContext.makeToast(AppContext.getAppContext().getString(R.string.please_try_again_later_));
                            }
                        }
                    });
        } catch (IOException e) {
            ex = e;
        } catch (TimeoutException e) {
            ex = e;
        } catch (RootDeniedException e) {
            ex = e;
        }

        if (ex != null) ex.printStackTrace();
    }

    private static void sendDownTouchKeys(int downTouchKeys, Context context) {
        mInputShell.runCommand(context, "keyDown " + downTouchKeys);
    }

    private static void sendUpTouchKeys(int upTouchKeys, Context context) {
        mInputShell.runCommand(context, "keyUp " + upTouchKeys);
    }

    static void sleepCommand(Context context) {
        mInputShell.runCommand(context, "sleep");
    }

    public static void keycodeCommand(Context context, int key) {
        mInputShell.runCommand(context, "keycode " + key);
    }

    public static void dataCommand(Context context, int enable) {
        mInputShell.runCommand(context, "toggleData " + enable);
    }

    private static void scrollCommand(Context context, int x, int y, int click, long time) {
        // Writes "point x y code time". tapCommand uses code 0 for touch down and 1 for lift, and
        // performSwipe also sends 2.
        mInputShell.runCommand(context, "point " + x + " " + y + " " + click + " " + time);
    }

    private static void navBar(Context context, int qemu, int clearDisplay) {
        mInputShell.runCommand(context, "navbar " + qemu + " " + clearDisplay);
    }

    public static void unlock(Context context) {
        mInputShell.runCommand(context, "unlock");
    }

    /**
     * Writes "navbar" with the default display's id as the first argument and 1 to hide or 0 to
     * show.
     */
    public static void hideStock(Context context, boolean hide) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (hide)
            navBar(context, display.getDisplayId(), 1);
        else navBar(context, display.getDisplayId(), 0);
    }

    /**
     * Without a root shell, only a failure toast is shown.
     */
    public static void backToTop(final Context context) {
        if (isRootShellRunning()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Swipe, then the move-home key, then swipe again, with 100 ms gaps. This runs on
                    // its own thread so the sleeps do not block the caller.
                    performSwipe(context);
                    Common.sleepThread(100);
                    keycodeCommand(context, KeyEvent.KEYCODE_MOVE_HOME);
                    Common.sleepThread(100);
                    performSwipe(context);
                }
            }).start();
        } else {
            AppContext.makeToast(context.getString(R.string.failed_to_acquire_root_access));
        }
    }

    /**
     * Three points share one start time and move down the screen's centre line. On a 1080 x 1920
     * screen, halfX is 540 and firstY is 384, so the points sit at y 768 (code 0), 1152 (code 2)
     * and 1536 (code 1).
     */
    private static void performSwipe(Context context) {
        int halfX = Common.getScreenWidth(context) / 2;
        int firstY = Common.getScreenHeight(context) / 5;
        long swipe = SystemClock.uptimeMillis();
        scrollCommand(context, halfX, 2 * firstY, 0, swipe);
        scrollCommand(context, halfX, 3 * firstY, 2, swipe);
        scrollCommand(context, halfX, 4 * firstY, 1, swipe);
    }

    /**
     * When "spen_style" is set, the pen service is started after 100 ms on a timer thread.
     */
    public static void screenCapture(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("spen_style", false)) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    screenshotSpen(context);
                }
            }, 100);
        } else {
            // Without spen_style, the order is: root sends KEYCODE_SYSRQ; a home press less than
            // 4000 ms ago gives a retry toast (for example, a press 1500 ms ago); otherwise
            // Lollipop or later opens ScreenCaptureImageActivity, and older versions get a failure
            // toast.
            if (isRootShellRunning())
                keycodeCommand(context, KeyEvent.KEYCODE_SYSRQ);
            else if (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 4000)
                AppContext.makeToast(context.getString(R.string.please_try_again_later_));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                context.startActivity(new Intent(context, ScreenCaptureImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else
                AppContext.makeToast(context.getString(R.string.failed_to_acquire_root_access));
        }
    }

    /**
     * Uses an explicit intent for another package's service. Any exception from startService, for
     * example when that package is absent, ends in a toast instead of a crash.
     */
    private static void screenshotSpen(Context context) {
        Intent spenService = new Intent("com.sec.spen.flashannotatesvc.FLASH_ANNOTATE_ANIMATION_SERVICE");
        spenService.setClassName("com.sec.spen.flashannotatesvc", "com.sec.spen.flashannotatesvc.flashannotateservice");
        spenService.putExtra("IsFreeStyle", false);
        try {
            context.startService(spenService);
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.makeToast(context.getString(R.string.cannot_take_screenshot));
        }
    }

    public static void customPowerMenu(Context context) {
        context.startService(new Intent(context, TaskarouService.class).setAction("showDialog"));
    }

    /**
     * The custom power menu wins when both "show_power" and "hard_startPref" are on. On Lollipop
     * and later, the accessibility service comes next, then the root long press, then the service
     * dialog. Before Lollipop, nothing happens without root.
     */
    public static void powerLongPress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("show_power", false) && prefs.getBoolean("hard_startPref", false)) {
            customPowerMenu(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Common.isAccessibilityServiceEnabled())
                Utils.openPowerMenu(context);
            else if (isRootShellRunning()) {
                openPowerMenuByRoot(context);
            } else {
                CommonAction.serviceDialog(context);
            }
        } else {
            if (isRootShellRunning()) {
                openPowerMenuByRoot(context);
            }
        }
    }

    private static void openPowerMenuByRoot(final Context context) {
        // Holds the power key down for about 1.6 seconds before releasing it, which the input side sees
        // as a long press. The key-up is sent from onPostExecute on the main thread.
        sendDownTouchKeys(KeyEvent.KEYCODE_POWER, context);
        (new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                Common.sleepThread(1600);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                sendUpTouchKeys(KeyEvent.KEYCODE_POWER, context);
            }
        }).execute();
    }

    /**
     * Both timestamps are taken when the strings are built, and the two lines are written back to
     * back without waiting.
     */
    public static void tapCommand(Context context, int x, int y) {
        String downTap = "point " + x + " " + y + " 0 " + SystemClock.uptimeMillis();
        // The finger lifts 20 ms after it touches down.
        String upTap = "point " + x + " " + y + " 1 " + (SystemClock.uptimeMillis() + 20);
        mInputShell.runCommand(context, downTap);
        mInputShell.runCommand(context, upTap);
    }

    public static void setEvent(Context context, int enable) {
        mInputShell.runCommand(context, "setEvent " + enable);
    }

    public static void shutDownCommand(Context context) {
        mInputShell.runCommand(context, "goShutDown");
    }

    public static void rebootCommand(Context context, String command) {
        mInputShell.runCommand(context, "goReboot " + command);
    }

    public static void animateCollapsePanels(Context context) {
        mInputShell.runCommand(context, "animateCollapsePanels");
    }

    public static void collapsePanels(Context context) {
        mInputShell.runCommand(context, "collapsePanels");
    }

    public static void setVisibility(Context context, int enable) {
        mInputShell.runCommand(context, "setVisibility " + enable + " " + enable);
    }

    public static void startFreezingScreen(Context context, int exitAnim) {
        mInputShell.runCommand(context, "startFreezingScreen " + exitAnim);
    }

    public static void setMode(Context context) {
        mInputShell.runCommand(context, "setMode");
    }

    public static void setIconVisibility(Context context, String slot, int visible) {
        mInputShell.runCommand(context, "setIconVisibility " + slot + " " + visible);
    }

    public static void setIcon(Context context, String slot, String iconPackage, int iconId, int iconLevel, String contentDescription) {
        mInputShell.runCommand(context, "setIcon " + slot + " " + iconPackage + " " + iconId + " " + iconLevel + " " + contentDescription);
    }

    /**
     * Does nothing below Android 6.0. A state of 33554432 arms shouldRestore, and a 0 is sent only
     * while armed and disarms it; any other value is sent without touching the flag. For the calls
     * 0, 33554432, 0, 0, only 33554432 and the first 0 reach the process.
     */
    public static void setDisabled(Context context, int state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (state == 33554432) shouldRestore = true;
            else if (state == 0) {
                if (!shouldRestore) return;
                else shouldRestore = false;
            }
            mInputShell.runCommand(context, "disabled " + state);
        }
    }

    public static void topAppWindowChanged(Context context) {
        mInputShell.runCommand(context, "topAppWindowChanged");
    }

    public static void updateStatusIcon(Context context) {
        mInputShell.runCommand(context, "updateStatusIcon");
    }

    public static void expandNotification(Context context, int id) {
        mInputShell.runCommand(context, "expandNotification " + id);
    }

    public static void createProjection(Context context, int mState, int mToken, String mCallingPkg, int mType) {
        mInputShell.runCommand(context, "createProjection " + mState + " " + mToken + " " + mCallingPkg + " " + mType);
    }

    /**
     * Owns the su process. "inputStream" is that process's standard input, and every command goes
     * there as one ASCII line.
     */
    private static class InputShell {
        private Process p;
        private OutputStream inputStream;

        private InputShell(String commands, String appDir) throws Exception {
            // Launches the command given by getInputShell; Runtime.exec splits it on whitespace.
            p = Runtime.getRuntime().exec(commands);
            inputStream = p.getOutputStream();
            // The jar choice must match getInputShell's, or app_process would load a class path
            // that was never copied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                system("export CLASSPATH=" + appDir + "/input_lollipop_mr1.jar");
            else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                system("export CLASSPATH=" + appDir + "/input_lollipop.jar");
            else system("export CLASSPATH=" + appDir + "/input2_jb2.jar");
            // exec makes app_process replace the shell, so each later line goes to the program it
            // starts and no longer to the shell.
            system("exec app_process " + appDir + " com.alvovan.aiogestures.input");
        }

        private void system(String cmd) throws Exception {
            // Each line is flushed so the input program runs it at once; nothing is read back, and
            // a failure only shows up as an exception from this write.
            inputStream.write((cmd + "\n").getBytes("ASCII"));
            inputStream.flush();
        }

        private void close() throws Exception {
            inputStream.flush();
            inputStream.close();
            p.destroy();
        }

        /**
         * Swallows every failure: a failed write hands the same command to catchJarError, and any
         * exception from there is printed too.
         */
        private void runCommand(Context context, String command) {
            try {
                system(command);
            } catch (Exception e) {
                try {
                    catchJarError(context, command);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        /**
         * On the first failure, it records Build.MODEL under "first_jar_error", shows a toast
         * unless this was the "keycode 0" probe, and switches to the system_app su. It then closes
         * this process and starts a new one through getInputShell, which replaces mInputShell. The
         * failed command is not resent. Every later failure only shows the unsupported toast and
         * records "second_jar_error".
         */
        private void catchJarError(Context context, String command) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            if (firstCatch) {
                firstCatch = false;
                if (Build.MODEL != null)
                    editor.putString("first_jar_error", Build.MODEL).commit();
                if (!command.equals("keycode 0"))
                    AppContext.makeToast(context.getString(R.string.please_try_again_later_));
                useSupersu = true;
                try {
                    // A failure while closing is only printed, so the rebuild below still runs.
                    close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    getInputShell(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppContext.makeToast(context.getString(R.string.your_device_is_not_supported));
                if (Build.MODEL != null)
                    editor.putString("second_jar_error", Build.MODEL).commit();
            }
        }
    }
}
