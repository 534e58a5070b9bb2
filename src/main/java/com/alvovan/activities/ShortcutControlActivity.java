/*
 * Handles a shortcut launch whose key-event extra names an action. It prefixes that name with
 * "isShortcut_" and hands it to an ActionRunnable, choosing how and when to run it. The choice
 * depends on the root shell, API level, accessibility service state and one preference. Actions
 * are posted to the main thread at once, after a fixed delay, or once another package is in front.
 * KILL starts the service's boost dialog from a new thread, and a non-root screenshot may open a
 * capture activity instead. The activity finishes in onCreate on every path.
 */
package com.alvovan.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.service.NotificationEvents;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.ActionRunnable;

@SuppressWarnings("WeakerAccess")
public class ShortcutControlActivity extends Activity {
    private final static String TAG = "ShortcutControlActivity";

    /**
     * Both are created only when the service is enabled, which is the only case where
     * onHandleIntent runs and uses them.
     */
    private Handler mHandler;
    private ActionRunnable actionRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the service disabled, the only effect is a toast before finish().
        if (Common.serviceEnabled(this)) {
            mHandler = new Handler();
            actionRunnable = new ActionRunnable(this);

            onHandleIntent(getIntent());
        } else {
            AppContext.makeToast(getString(R.string.service_not_enabled_));
        }
        finish();
    }

    private void onHandleIntent(Intent intent) {
        if (intent != null) {
            final Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey(Intent.EXTRA_KEY_EVENT)) {
                // For example, an extra of "POWER" becomes "isShortcut_POWER", the form every
                // comparison below uses.
                String shortcutString = "isShortcut_" + extras.getString(Intent.EXTRA_KEY_EVENT);

                // The runnable is configured before any branch below posts it or the screenshot
                // branch skips it.
                actionRunnable.setData(shortcutString, false, 0);

                // false only for the power shortcut without root on API 21+ while the accessibility service is off
                boolean needAccessibility = (!shortcutString.equals("isShortcut_POWER") ||
                        RootContext.isRootShellRunning() ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                        Common.isAccessibilityServiceEnabled());

                // MENU, BACK and SCROLL wait for focus to leave this app. So does POWER when
                // needAccessibility is false; in that case the accessibility check just returned
                // false, so that check normally sends it to the 500 ms post.
                if (shortcutString.equals("isShortcut_MENU") || shortcutString.equals("isShortcut_BACK") ||
                        shortcutString.equals("isShortcut_SCROLL") || !needAccessibility) {
                    if (Common.isAccessibilityServiceEnabled()) {
                        // delayedLoop sleeps on the calling thread, here inside onCreate, for up
                        // to about 2 seconds.
                        delayedLoop();
                    } else {
                        // Run the action with a short delay
                        mHandler.postDelayed(actionRunnable, 500);
                    }
                } else if (shortcutString.equals("isShortcut_KILL")) {
                    // Started on its own thread instead of the main-thread handler.
                    Thread thread = new Thread(new BoostServiceStarter());
                    thread.start();
                } else if (shortcutString.equals("isShortcut_SCREENSHOT") &&
                        !RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The preference defaults to false, so ScreenCaptureImageActivity is the
                    // default screenshot path.
                    if(PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                            .getBoolean("spen_style", false)){
                        mHandler.post(actionRunnable);
                    }
                    else {
                        Intent i = new Intent(this, ScreenCaptureImageActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                } else {
                    mHandler.post(actionRunnable);
                }
            }
        }
    }

    // Wait until another package is in the foreground, then run the action
    private void delayedLoop() {
        // Polls 20 times at 100 ms, about 2 seconds in total. If this package stays in front for
        // every poll, nothing is posted. A null current package becomes the string "null", which
        // never matches, so the action posts on the first poll.
        for (int i = 0; i < 20; i++) {
            Common.sleepThread(100);
            String loadApp = String.valueOf(NotificationEvents.getCurrentPackage());

            if (loadApp.equals(getPackageName())) {
                continue;
            }
            if (mHandler == null) {
                mHandler = new Handler();
            }
            if (actionRunnable == null) {
                actionRunnable = new ActionRunnable(this);
            }

            mHandler.post(actionRunnable);
            break;
        }
    }


    // Start the TaskarouService's Boost Dialog
    class BoostServiceStarter implements Runnable {
        @Override
        public void run() {
            Intent i = new Intent(getBaseContext(), TaskarouService.class);
            i.setAction("boostDialog");
            getBaseContext().startService(i);
        }
    }
}
