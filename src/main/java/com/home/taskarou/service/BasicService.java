package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import be.mirenia.hidebar.Device;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.handroid.apps.quicksettings.utils.DataConManager;
import com.home.taskarou.common.Common;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BasicService extends Service
{
    private static final String TAG = "BasicService";

    protected String CREATE_VIEWS = "com.alvovan.aiogestures.CREATE_VIEWS";
    protected String DESTROY_VIEWS = "com.alvovan.aiogestures.DESTROY_VIEWS";
    protected String PAUSE_SERVICE = "com.alvovan.aiogestures.PAUSE_SERVICE";
    protected String TOGGLE_VIEWS = "com.alvovan.aiogestures.MINIMIZE_TRIGGERS";
    protected static int mOrientation;
    protected static int currentOrientation;
    protected static long screenOnTime;
    protected static long recentPressedTime;
    protected static long homePressedTime;
    protected static boolean triggerVisible = true;

    protected static boolean from_pause_service;
    protected static boolean serviceRunning;

    public static boolean isFrom_pause_service() {
        return from_pause_service;
    }

    public static boolean isTriggerVisible() {
        return triggerVisible;
    }

    /**
     * Method returns the time in UpTimeMillis when the Recents Button was
     * longpressed
     *
     * @return the uptime in milliseconds of the last Recents long press
     */
    public static long getRecentPressedTime() {
        return recentPressedTime;
    }

    /**
     * Display changes within one second after t are ignored.
     */
    public static void setScreenOnTime(long t) {
        screenOnTime = t;
    }

    /**
     * A zero-size, non-focusable overlay; FLAG_WATCH_OUTSIDE_TOUCH still delivers outside touches
     * to its listener.
     */
    protected WindowManager.LayoutParams getErrorLP() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.height = 0;
        params.width = 0;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        return params;
    }

    protected WindowManager.LayoutParams getAlertLP() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.height = 0;
        params.width = 0;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        return params;
    }

    /** The 5 seconds counter to update the triggers */
    private Runnable fiveSecondsRunnable = new FiveSecondsRunnable();
    /** View to listen for touches on the unlockscreen */
    private View mViewAlert;
    /** View to listen for touches on the unlockscreen */
    private View mViewError;
    /** Touch Listener to identify touches on the alert shown after 5 secs */
    private View.OnTouchListener mAlertListener = new AlertViewTouchListener();
    protected DataConManager mDataConManager;
    /* Window manager used to add and remove the overlay views */
    private WindowManager wm;
    private Device dev;

    protected CornerTrigger mCTrigger;
    protected HorizontalTrigger mHTrigger;
    /** Store internal preferences */
    protected SharedPreferences.Editor editor;

    protected Handler mHandler;
    private boolean shouldUpdate;

    private boolean isTaskRunning;

    /** Listener used to monitor screen and detect orientation changes */
    DisplayManager.DisplayListener mDisplayListener = new DisplayChangeListener();
    protected SharedPreferences prefs;
    /**
     * Touch Listener to identify touches on lockscreen while 5 secs counter
     * runs
     */
    private View.OnTouchListener mErrorListener = new ErrorViewTouchListener();

    /* Runnable to recreate triggers when orientation is changed */
    protected Runnable rotationRunnable = new RecreateTriggerRunnable();

    /**
     * This method defines required variables for the service
     */
    protected void setVariables() {
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(BasicService.this);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        dev = Device.getInstance();
        dev.initialize(BasicService.this);

        /* declare the data connection manager in the service */
        mDataConManager = new DataConManager(BasicService.this);

        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers display events on the looper of the calling thread.
        dm.registerDisplayListener(mDisplayListener, null);
        orientationChanged();
    }

    /**
     * Method to define if the device's orientation has changed
     */
    protected void orientationChanged() {
        // The rotation read here is replaced by 0 below whenever "auto_rotation" is on or missing,
        // so callers see a non-zero angle only when that preference is false.
        switch (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                mOrientation = 0;
                break;
            case Surface.ROTATION_90:
                mOrientation = 90;
                break;
            case Surface.ROTATION_180:
                mOrientation = 180;
                break;
            case Surface.ROTATION_270:
                mOrientation = 270;
                break;
        }
        // Reads prefs, so setVariables must assign prefs before calling this method; an earlier
        // call throws NullPointerException.
        if (prefs.getBoolean("auto_rotation", true)) {
            mOrientation = 0;
        }
    }

    /**
     * Method to start a temporary service to show notification
     */
    protected void fakeNotification() {
        // start a temp service that shows a notification
        startService(new Intent(BasicService.this, TemporaryService.class));
        // put the service in the foreground after one second
        final Timer myTimer = new Timer();
        // The one second delay lets TemporaryService start before this service moves to the
        // foreground; the task runs on the Timer thread, not the main thread.
        myTimer.schedule(new ForegroundNotificationTask(), 1000);
    }

    /**
     * Method to update the Notification view to show the appropriate text
     */
    protected void updateNotification() {
        if (triggerVisible) {
            fakeNotification();
        } else {
            putInForeground(true);
        }
    }

    /**
     * Method to create the trigger views that don't exist yet
     */
    protected void updateViews() {
        // prefs is reloaded so preference changes made since setVariables are read.
        prefs = PreferenceManager.getDefaultSharedPreferences(BasicService.this);

        if (prefs.getBoolean("stylus_startPref", false)
                || prefs.getBoolean("touch_startPref", false)) {
            if (mHTrigger == null) {
                mHTrigger = new HorizontalTrigger(BasicService.this);
                mHTrigger.updateViews();
            }
            // The corner trigger is created only when "basic_ui" is on or missing; existing
            // triggers are kept unchanged.
            if (mCTrigger == null && prefs.getBoolean("basic_ui", true)) {
                mCTrigger = new CornerTrigger(BasicService.this);
                mCTrigger.updateViews();
            }
        }
    }

    /**
     * Method that spawns {@link RestoreNotificationTask} after half a second
     */
    protected void manageRestoreNotifications() {
        Timer removeNotificationTimer = new Timer();
        // Like fakeNotification, this runs 500 ms later on a Timer thread.
        removeNotificationTimer.schedule(new RestoreNotificationTask(), 500);
    }

    /**
     * Method to recreate the triggers created by the service, in case they are
     * dropped during an orientation change
     */
    protected void recreateTrigger() {
        // Triggers are rebuilt only while enabled and visible; a null trigger is left null, so a
        // rotation never creates new triggers.
        if ((prefs.getBoolean("stylus_startPref", false)
                || prefs.getBoolean("touch_startPref", false)) && triggerVisible) {
            if (mHTrigger != null) {
                mHTrigger.destroyViews();
                mHTrigger.updateViews();
            }
            if (mCTrigger != null) {
                mCTrigger.destroyViews();
                // The corner view is always destroyed but rebuilt only if "basic_ui" still holds,
                // so turning it off removes the view on the next rotation.
                if (prefs.getBoolean("basic_ui", true)) {
                    mCTrigger.updateViews();
                }
            }
        }
    }

    /**
     * Method removes trigger view from the Screen
     */
    protected void removeTriggers() {
        if (mHTrigger != null) {
            mHTrigger.destroyViews();
            mHTrigger = null;
        }

        if (mCTrigger != null) {
            mCTrigger.destroyViews();
            mCTrigger = null;
        }
    }

    class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int id) {
        }

        @Override
        public void onDisplayChanged(int id) {
            orientationChanged();

            // try to avoid screen on event orientation change
            long now = SystemClock.uptimeMillis();
            // Display changes within one second of screenOnTime are ignored so a screen-on event
            // is not treated as a rotation; removing the pending callback first means a burst of
            // changes yields a single recreate, run 500 ms after the last one.
            if ((now - screenOnTime) > 1000) {
                mHandler.removeCallbacks(rotationRunnable);
                // give half a second to place the gesture views correctly
                mHandler.postDelayed(rotationRunnable, 500);
            }
        }

        @Override
        public void onDisplayRemoved(int id) {
        }
    }

    /**
     * Class to accept touches on the lockscreen while the 5 seconds
     * counter runs
     */
    class ErrorViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch on the lockscreen while the countdown runs restarts it with the full
            // timeout, so the alert view appears only after that long without touches.
            if (Common.isScreenLocked(getBaseContext()) && isTaskRunning) {
                mHandler.removeCallbacks(fiveSecondsRunnable);
                mHandler.postDelayed(fiveSecondsRunnable, Common.getTimeout(v.getContext()));
            }

            // Returning false leaves the touch unconsumed, so the event is not held by this
            // overlay.
            return false;
        }
    }

    class AlertViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            removeViewsAndRestore();
            return false;
        }
    }

    class FiveSecondsRunnable implements Runnable {
        @Override
        public void run() {
            // The countdown is over whichever branch runs, so createViewAndListener may start a
            // new one.
            isTaskRunning = false;

            // If the screen was unlocked before the timeout, nothing is torn down and any leftover
            // overlay is removed instead.
            if (Common.isScreenLocked(getBaseContext())) {
                shouldUpdate = true; // make sure we recreate the views in case
                // they are destroyed
                removeErrorView();

                if (updateTrigger()) {
                    if (mCTrigger != null) mCTrigger.destroyViews();
                    if (mHTrigger != null) mHTrigger.destroyViews();
                }

                if (updateStatusBar() && Common.isAccessibilityServiceEnabled()) {
                    // send notification service to destroy gesture views
                    startService(new Intent(getBaseContext(), NotificationService.class).setAction("destroy_views"));
                }

                // The alert view is added only when something was torn down above, so the next
                // touch on it calls removeViewsAndRestore and rebuilds those views.
                if (updateTrigger() || updateStatusBar()) addAlertView();
            } else {
                removeViewsAndRestore();
            }
        }
    }

    class ServiceStoppedRunnable implements Runnable {
        @Override
        public void run() {
            AppContext.makeToast(getString(R.string.service_stopped));
        }
    }

    class RestoreNotificationTask extends TimerTask {
        @Override
        public void run() {
            if (triggerVisible) {
                fakeNotification();
            } else {
                putInForeground(true);
            }
        }
    }

    class ForegroundNotificationTask extends TimerTask {
        @Override
        public void run() {
            putInForeground(true);
        }
    }

    class RecreateTriggerRunnable implements Runnable {
        @Override
        public void run() {
            recreateTrigger();
        }
    }

    /**
     * This method causes the service to be restarted as a foreground service,
     * making a notification shown on the Status Bar
     *
     * @param force_foreground true to start the foreground notification, false to stop it
     */
    @SuppressLint({ "NewApi", "ResourceAsColor" })
    protected void putInForeground(boolean force_foreground) {
        if (force_foreground) {
            Intent intent;
            // The tap intent follows from_pause_service: a paused service broadcasts
            // PAUSE_SERVICE, otherwise MINIMIZE_TRIGGERS. FLAG_UPDATE_CURRENT with request code 0
            // replaces any earlier intent with the same action.
            if (from_pause_service) {
                intent = new Intent(PAUSE_SERVICE);
            } else {
                intent = new Intent(TOGGLE_VIEWS);
            }

            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setShowWhen(false)
                    .setContentIntent(PendingIntent.getBroadcast(BasicService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            if (!triggerVisible) {
                notificationBuilder.setContentText(getString(R.string.tap_to_restore_the_service));
                // From Lollipop a toast is shown, otherwise ticker text; it is posted through
                // mHandler because this method also runs on Timer threads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mHandler.post(new ServiceStoppedRunnable());
                } else {
                    notificationBuilder.setTicker(getString(R.string.tap_to_restore_the_service));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_note_arrow_left_normal);
            } else {
                // Before Lollipop the arrow is the large icon and the small icon is zeropixel24.
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_stat_note_arrow_left_normal)).setSmallIcon(R.drawable.zeropixel24);
            }
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            // The same id is used on every call, so each call replaces the shown notification
            // instead of adding one.
            startForeground(TemporaryService.NOTIFICATION_ID, notificationBuilder.build());
        } else this.stopForeground(true);
    }

    /**
     * Method to create the Error view and start the 5 seconds counter
     */
    protected void createViewAndListener() {
        // The countdown starts only if triggers or status bar gestures are active, and only once:
        // while isTaskRunning is true further calls do nothing.
        if (updateTrigger() || updateStatusBar()) {
            if (!isTaskRunning) {
                isTaskRunning = true;
                addErrorView();
                mHandler.removeCallbacks(fiveSecondsRunnable);
                mHandler.postDelayed(fiveSecondsRunnable, Common.getTimeout(getBaseContext()));
            }
        }
    }

    /**
     * Method to remove the Alert view and restore the Triggers, if they were
     * shown earlier
     */
    protected void removeViewsAndRestore() {
        // Clearing isTaskRunning and the pending countdown first stops FiveSecondsRunnable from
        // firing after the views are gone and adding the alert view back.
        isTaskRunning = false;
        mHandler.removeCallbacks(fiveSecondsRunnable);
        removeErrorView();
        removeAlertView();

        // shouldUpdate is set only when the countdown expired on the lockscreen, so triggers and
        // gesture views are rebuilt only if that path destroyed them; it is cleared at once so a
        // second call does nothing.
        if (shouldUpdate) {
            shouldUpdate = false;
            if (updateTrigger()) {
                if (mHTrigger != null) {
                    mHTrigger.updateViews();
                }
                if (mCTrigger != null && prefs.getBoolean("basic_ui", true)) {
                    mCTrigger.updateViews();
                }
            }

            if (updateStatusBar() && Common.isAccessibilityServiceEnabled()) {
                // send notification service to recreate gesture views
                startService(new Intent(getBaseContext(), NotificationService.class).setAction("create_views"));
            }
        }
    }

    /**
     * Method to remove the alert view
     */
    protected void removeAlertView() {
        if (mViewAlert != null) {
            wm.removeView(mViewAlert);
            mViewAlert = null;
        }
    }

    /**
     * Method to remove the error view (during 5 second counter)
     */
    protected void removeErrorView() {
        if (mViewError != null) {
            wm.removeView(mViewError);
            mViewError = null;
        }
    }

    boolean updateStatusBar() {
        if (prefs.getBoolean("status_startPref", false)) {
            if (prefs.getBoolean("double_tap", false)
                    || prefs.getBoolean("double_tap_right", false)
                    || Common.singleTapForLollipop(BasicService.this)
                    || prefs.getBoolean("long_press_top", false)
                    || prefs.getBoolean("navbar_double_tap", false)) return true;
        }
        // Even with status bar gestures off, this is true when Common.softBackOverlay returns
        // true.
        return Common.softBackOverlay(BasicService.this);
    }

    boolean updateTrigger() {
        // false while the triggers are hidden, so the lockscreen countdown ignores them.
        return triggerVisible && (prefs.getBoolean("touch_startPref", false)
                || prefs.getBoolean("stylus_startPref", false));
    }

    private void addErrorView() {
        // The null check stops the view from being added twice; removeErrorView nulls it so it can
        // be added again.
        if (mViewError == null) {
            mViewError = new View(getBaseContext());
            mViewError.setOnTouchListener(mErrorListener);
            wm.addView(mViewError, getErrorLP());
        }
    }

    private void addAlertView() {
        if (mViewAlert == null) {
            mViewAlert = new View(getBaseContext());
            mViewAlert.setOnTouchListener(mAlertListener);
            wm.addView(mViewAlert, getAlertLP());
        }
    }

    /**
     * This method initializes the triggers when they haven't been created
     */
    protected void initializeTriggers() {
        if (prefs.getBoolean("stylus_startPref", false)
                || prefs.getBoolean("touch_startPref", false)) {
            // Existing triggers are destroyed and nulled first, so both are always new instances
            // with views added once.
            removeTriggers();
            if (mHTrigger == null) {
                mHTrigger = new HorizontalTrigger(BasicService.this);
            }
            mHTrigger.updateViews();
            if (prefs.getBoolean("basic_ui", true)) {
                if (mCTrigger == null) {
                    mCTrigger = new CornerTrigger(BasicService.this);
                }
                mCTrigger.updateViews();
            }
        }
    }
}
