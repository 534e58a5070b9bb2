/*
 * Keeps a zero-size overlay view whose system UI flags hide the navigation bar, and the status bar
 * too unless a preference says otherwise, in sticky immersive mode. The view switches between
 * focusable params while immersive is active, so it catches back, search and menu keys, and
 * non-focusable params while paused, so keys reach the app below. Pauses end by re-sending a start
 * intent to the service after a delay through mHandler, and onStartCommand then applies the state
 * again. With the blacklist preference on, a Timer polls the foreground package every two seconds
 * and pauses immersive when a blacklisted one appears; screen off cancels the poll and screen on
 * restarts it. The static flags serviceRunning and shouldStartImmersive expose that state to other
 * classes.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.util.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi") public class ImmersiveService extends Service {

	private WindowManager wm;
	private WindowManager.LayoutParams focusableParams;
	private WindowManager.LayoutParams notFocusableParams;

	private SharedPreferences prefs;

	private View mView;

	private static Set<String> returnedBlacklist;
	private String currentPackage;
	private ActivityManager am;
	private Timer timer;

	private boolean backPressed, restartTimer;

	private View.OnTouchListener backListener = new BackTouchListener();
	private Runnable backRunnable = new BackButtonRunnable();
	private View.OnKeyListener mKeyListener = new KeyListener();
	private View.OnSystemUiVisibilityChangeListener mListener = new SystemUiVisibilityListener();
	private BroadcastReceiver mReceiver = new ScreenStateReceiver();

	private Runnable mStartImmersive = new StartServiceRunnable();
	private Runnable mStopImmersive = new StopImmersiveRunnable();
	private Runnable updateImmersive = new UpdateLayoutRunnable();

	private Handler mHandler;

	/**
	 * Re-sends an action-less start intent so onStartCommand applies the flags again; every poster
	 * removes pending copies first, so only the latest delay counts.
	 */
	class StartServiceRunnable implements Runnable {
		public void run() {
			Intent i = new Intent(getBaseContext(), ImmersiveService.class);
			startService(i);
		}
	}

	// Sends a back key press through the accessibility service or the root shell
	class BackButtonRunnable implements Runnable {
		public void run() {
			// The accessibility path wins when both exist; with neither, nothing is sent, though
			// forBack stops the service in that case instead of posting this.
			if (Common.isAccessibilityServiceEnabled()) {
				Utils.execBackButton(getBaseContext());
			} 
			else if (RootContext.isRootShellRunning()){
				RootContext.keycodeCommand(getBaseContext(),
						KeyEvent.KEYCODE_BACK);
			}
		}
	}

	/**
	 * Posted when the monitor sees a blacklisted app: marks the service not running and drops
	 * focus so keys reach that app, without stopping the service.
	 */
	class StopImmersiveRunnable implements Runnable {
		public void run() {
			serviceRunning = false;
			if (mView != null && wm != null) {
				wm.updateViewLayout(mView, notFocusableParams);
			}
			new Timer().schedule(new ResumeImmersiveTask(), 1000);
		}

		class ResumeImmersiveTask extends TimerTask {
			public void run() {
				// The preference is read again after the second passes, so shouldStartImmersive is
				// set only if the blacklist is still on then.
				if (prefs.getBoolean("enable_immersive_blacklist", false)) {
					shouldStartImmersive = true;
				}
			}
		}
	}

	class UpdateLayoutRunnable implements Runnable {
		public void run() {
			if (mView != null) {
				// Posted one second after onStartCommand chooses focusableParams, applying them a
				// second time.
				wm.updateViewLayout(mView, focusableParams);
			}
		}
	}

	/**
	 * Runs on the Timer thread and acts only when the foreground package changes, so staying in a
	 * blacklisted app posts the stop once. Example: currentPackage "a", blacklisted "b" comes up:
	 * stop posted, timer cancelled, currentPackage becomes "b".
	 */
	class BlacklistMonitorTask extends TimerTask {
		// The timer this task runs on; a restart may already have put a new one in timer.
		private final Timer owner = timer;

		public void run() {

			String foregroundTaskPackageName = foregroundPackage();

			if (foregroundTaskPackageName != null && !foregroundTaskPackageName.equals(currentPackage)) {
				if (returnedBlacklist.contains(foregroundTaskPackageName)) {
					// The stop updates the view, so it goes through mHandler to the main thread
					// instead of running on the Timer thread.
					mHandler.post(mStopImmersive);
					owner.cancel();
					// Cleared only if no restart has put a newer timer in the field, so that timer
					// is not lost.
					if (timer == owner) {
						timer = null;
					}
				}
				// Updated for every change, blacklisted or not, so the next tick compares against
				// the latest app.
				currentPackage = foregroundTaskPackageName;
			}
		}
	}

	class BackTouchListener implements View.OnTouchListener {
		/**
		 * After a back press, any touch, including outside touches the window watches for, cuts
		 * the wait for immersive from six seconds to half a second; false leaves the touch
		 * unconsumed.
		 */
		public boolean onTouch(View v, MotionEvent event) {

			if (backPressed) {
				mHandler.removeCallbacks(mStartImmersive);
				mHandler.postDelayed(mStartImmersive, 500L);
			}
			return false;
		}
	}

	class KeyListener implements View.OnKeyListener {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is handled; returning false leaves the event unconsumed either way.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				downAction(v.getContext(), keyCode);
			}
			return false;
		}
	}

	class SystemUiVisibilityListener implements
			View.OnSystemUiVisibilityChangeListener {
		public void onSystemUiVisibilityChange(int visibility) {

			// Exact matches only: any other combination of flags is ignored.
			if (visibility == View.SYSTEM_UI_FLAG_VISIBLE
					|| visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE) {

				// When the bars show, focus is dropped and immersive comes back after 5 s; skipped
				// after a back press, whose own restart is already pending.
				if (!backPressed && mView != null) {
					wm.updateViewLayout(mView, notFocusableParams);
					mHandler.removeCallbacks(mStartImmersive);
					mHandler.postDelayed(mStartImmersive, 5000L);
				}
			}
		}
	}

	class ScreenStateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals(Intent.ACTION_USER_PRESENT)) {

				mHandler.removeCallbacks(mStartImmersive);
				mHandler.postDelayed(mStartImmersive, 3000L);

			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {

				// While still locked, the restart waits for ACTION_USER_PRESENT instead.
				if (!Common.isScreenLocked(context)) {
					mHandler.removeCallbacks(mStartImmersive);
					mHandler.postDelayed(mStartImmersive, 3000L);
				}

				// Restarts the monitor only if screen off cancelled a running one.
				if (restartTimer) {
					restartTimer = false;
					blacklistTimer();
				}

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {

				// restartTimer records whether a poll was running, so screen on knows whether to
				// restart it.
				if (timer != null) {
					timer.cancel();
					timer = null;
					restartTimer = true;
				} else {
					restartTimer = false;
				}
			}
		}
	}

	static Set<String> getReturnedBlacklist() {
		return returnedBlacklist;
	}

	static boolean shouldStartImmersive() {
		return shouldStartImmersive;
	}

	/**
	 * Static, so other classes read them without binding; shouldStartImmersive is set when a
	 * blacklisted app holds immersive back.
	 */
	private static boolean serviceRunning;
	private static boolean shouldStartImmersive;

	public static boolean isServiceRunning() {
		return serviceRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@SuppressWarnings("deprecation")
	private void setVariables() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		// A zero-by-zero overlay: FLAG_WATCH_OUTSIDE_TOUCH gives the touch listener outside
		// events, and FLAG_NOT_TOUCH_MODAL lets touches pass to windows below, while being
		// focusable lets it get key events.
		focusableParams = new WindowManager.LayoutParams(0, 0,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.RGBA_8888);

		// Same as focusableParams plus FLAG_NOT_FOCUSABLE, so keys reach the app underneath;
		// used whenever immersive mode is paused or stopped.
		notFocusableParams = new WindowManager.LayoutParams(
				0,
				0,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		// Bound to the thread that runs onCreate, the main thread for a service; all delayed
		// runnables run there.
		mHandler = new Handler();

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		mView = new View(this);
		mView.setOnTouchListener(backListener);
		// The view starts non-focusable; onStartCommand switches it to focusableParams once the
		// blacklist check passes.
		wm.addView(mView, notFocusableParams);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before the blacklist load and the receiver, which use prefs and mHandler.
		setVariables();

		registerIntentFilter();

		// A copy, since the set that the preferences return must not be changed.
		returnedBlacklist = new HashSet<String>(prefs.getStringSet("immersive_blacklist_lollipop",
				new HashSet<String>()));

		// An empty set gets a literal "null" entry so it is never empty; otherwise one package
		// entry is removed so it is never treated as blacklisted.
		if (returnedBlacklist.isEmpty()) {
			returnedBlacklist.add("null");
		} else {
			returnedBlacklist.remove("com.google.android.gsf.login");
		}
	}

	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceRunning = true;
		backPressed = false;

		mHandler.removeCallbacks(mStartImmersive);

		// Any earlier poll is cancelled; blacklistTimer makes a new one when needed, so repeated
		// starts do not stack polls.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		String action = null;
		// A null intent comes when the system recreates the service; it counts as no action.
		if (intent != null) {
			action = intent.getAction();
		}

		setView();

		if (prefs.getBoolean("enable_immersive_blacklist", false)) {

			String foregroundTaskPackageName = foregroundPackage();

			// Only an action-less start is held back by a blacklisted app; any intent with an
			// action forces immersive on, while the delayed restarts from StartServiceRunnable
			// still respect the blacklist.
			if (foregroundTaskPackageName != null
					&& returnedBlacklist.contains(foregroundTaskPackageName)
					&& action == null) {

				shouldStartImmersive = true;
				serviceRunning = false;
				wm.updateViewLayout(mView, notFocusableParams);
			} else {
				shouldStartImmersive = false;
				serviceRunning = true;

				wm.updateViewLayout(mView, focusableParams);

				mHandler.removeCallbacks(updateImmersive);
				mHandler.postDelayed(updateImmersive, 1000L);

				blacklistTimer();
			}

			// Seeds the monitor's comparison so the app already in front does not trigger it on
			// the first tick.
			currentPackage = foregroundTaskPackageName;

		} else {
			shouldStartImmersive = false;
			serviceRunning = true;
			wm.updateViewLayout(mView, focusableParams);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		shouldStartImmersive = false;

		// Pending restarts are dropped first so none starts the service again after it is
		// destroyed.
		mHandler.removeCallbacks(mStartImmersive);

		if (mView != null && wm != null) {
			wm.updateViewLayout(mView, notFocusableParams);
			wm.removeView(mView);
			mView = null;
		}

		try {
			// Throws IllegalArgumentException if the receiver is not registered; that is caught
			// and logged.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// With the blacklist on, TaskarouService is started with the action "noNotification".
		if (prefs.getBoolean("enable_immersive_blacklist", false)) {
			Intent serviceIntent = new Intent(this, TaskarouService.class);
			serviceIntent.setAction("noNotification");
			startService(serviceIntent);
		}

		super.onDestroy();
	}

	private void blacklistTimer() {
		// Adds a monitor task to the current timer, creating one if null; first check after 2 s,
		// then every 2 s.
		if (timer == null) {
			timer = new Timer();
		}
		timer.schedule(new BlacklistMonitorTask(), 2000L, 2000L);
	}

	private void setView() {
		// The default true hides only navigation; false also hides the status bar with
		// SYSTEM_UI_FLAG_FULLSCREEN.
		if (prefs.getBoolean("immersive_statusbar", true)) {
			mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		mView.setOnKeyListener(mKeyListener);
		mView.setOnSystemUiVisibilityChangeListener(mListener);
	}

	private void registerIntentFilter() {
		try {
			// Unregistering first keeps a second call from registering twice; on the first call it
			// throws, which is caught.
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver, intentFilter);
	}

	private void downAction(Context context, int keyCode) {
		// Other keys are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forBack(context);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			forSearch(context);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			forMenu();
		}
	}

	private void forMenu() {
		if (mView != null && wm != null) {
			wm.updateViewLayout(mView, notFocusableParams);
		}
		// With root, MENU is injected 400 ms after focus drops so it reaches the app below, and
		// immersive returns after 3 s; without root only focus drops and immersive returns after 4
		// s.
		if (RootContext.isRootShellRunning()) {

			new Timer().schedule(new TimerTask() {
				public void run() {
					RootContext.keycodeCommand(getBaseContext(),
							KeyEvent.KEYCODE_MENU);
				}
			}, 400L);

			mHandler.removeCallbacks(mStartImmersive);
			mHandler.postDelayed(mStartImmersive, 3000L);

		} else {
			wm.updateViewLayout(mView, notFocusableParams);

			mHandler.removeCallbacks(mStartImmersive);
			mHandler.postDelayed(mStartImmersive, 4000L);
		}

	}

	/**
	 * The first task's top activity; an empty task list, as newer versions give when the app has
	 * no task of its own, means no foreground package.
	 */
	private String foregroundPackage() {
		// Asks for at most one task, the one in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
	}

	private void forSearch(Context context) {
		// SEARCH is sent through the root shell when it runs, and the service is then stopped.
		if (RootContext.isRootShellRunning()) {
			new Timer().schedule(new TimerTask() {
				public void run() {
					RootContext.keycodeCommand(getBaseContext(),
							KeyEvent.KEYCODE_SEARCH);
				}
			}, 400L);
		}

		// Unlike back and menu, this ends the service, so onDestroy removes the view and no
		// restart is posted.
		wm.updateViewLayout(mView, notFocusableParams);

		stopSelf();

		// The toast is on by default.
		if (prefs.getBoolean("show_toast", true)) {

			AppContext.makeToast(getString(R.string.stopping_immersive_mode_));
		}

	}

	private void forBack(Context context) {
		// backPressed makes the visibility listener skip its own pause and lets touches shorten
		// the restart below.
		if (mView != null && wm != null) {
			wm.updateViewLayout(mView, notFocusableParams);
			backPressed = true;
		}
		// With a way to send keys, back is sent after 300 ms and immersive returns after 6 s;
		// without one, the service stops.
		if (Common.isAccessibilityServiceEnabled()
				|| RootContext.isRootShellRunning()) {
			mHandler.removeCallbacks(backRunnable);
			mHandler.postDelayed(backRunnable, 300L);

			mHandler.removeCallbacks(mStartImmersive);
			mHandler.postDelayed(mStartImmersive, 6000L);
		} else {
			wm.updateViewLayout(mView, notFocusableParams);
			stopSelf();

			if (prefs.getBoolean("show_toast", true)) {

				AppContext.makeToast(getString(R.string.stopping_immersive_mode_));

			}
		}
	}

}
