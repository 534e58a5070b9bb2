/*
 * Runs an accessibility service that watches system events to detect gestures on the status bar
 * strip, long presses on system UI soft keys, the power menu opening and navigation bar
 * visibility, and answers each by posting actionRunnable on mHandler with a location key.
 * onAccessibilityEvent dispatches by event type into detector methods. Those methods share static
 * timestamps and package history, which other services read through the static getters. Overlay
 * views are switched between touchable and untouchable layouts, and delayed runnables switch them
 * back. prefs, wm, mHandler, actionRunnable and the default text sets are read without null
 * checks, so they need to be set before events arrive.
 */
package com.home.taskarou.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class NotificationEvents extends AccessibilityService {

	/**
	 * Uptime of the latest TYPE_VIEW_CLICKED event, read by other classes through
	 * getClickedEventTime.
	 */
	private static long clickedEventTime;

	/**
	 * Packages of the previous and latest window state changes. Comparing them shows a move into
	 * or out of system UI.
	 */
	protected static CharSequence previousPackage;
	protected static CharSequence currentPackage;

	private static final String TAG = "NotificationEvents";
	/**
	 * Set after a long press at the top whose configured intent is present and is not
	 * "isApp_SCREEN". Exposed through the static accessor pair.
	 */
	private static boolean shouldCollapsePanel;

	protected static final String SYSTEM_UI = "com.android.systemui";
	protected View accessibilityView;
	protected View mViewError;
	protected WindowManager wm;

	/**
	 * currentEventTime is the time of the latest window state change. eventTime is the uptime when
	 * a long press was armed. errorDownTime is the time of the last outside touch on the strip.
	 * firstX and firstY are the pointer position sampled 50 ms after that touch.
	 */
	protected static long currentEventTime, eventTime, errorDownTime, firstX, firstY;

	/**
	 * animationValue holds the scale to put back after the temporary 0.2 setting, and
	 * animationChangedTime records when that setting was made.
	 */
	protected float animationValue;
	protected long animationChangedTime, connectedTime;
	/**
	 * Uptime of the last system UI window change seen by singleAndLongPress. It is used to ignore
	 * repeated system UI changes within 1 s.
	 */
	private long lastSystemUiTime;

	protected Vibrator vibrator;
	protected static boolean pauseService;

	protected ActionRunnable actionRunnable;
	protected Handler mHandler;

	/**
	 * stopDetector stays true for 1 s after a long press fires, so the same press cannot fire
	 * twice.
	 */
	protected static boolean stopDetector, needKeys;
	protected boolean overrideCall, overrideCamera, overrideDown, overrideUp, overrideSearch, overrideFocus, overrideBrightUp,
			overrideBrightDown, navbarVisibility, previousVisibility, overrideMenu, overrideHome, overrideBack, overrideRecents, cameraPressed;
	protected long keyDownTime;
	protected String location;
	/**
	 * Set by the window scan: 1 is a horizontal bar of navbar height, 2 a vertical bar on the
	 * right edge, 3 a vertical bar on the left edge, and 0 a vertical bar that matches neither
	 * edge.
	 */
	protected int navbarPosition;
	private String IMAGE_VIEW = "android.widget.ImageView";
	/**
	 * The soft key flags are refreshed on each accepted long click. longClickPerformed debounces
	 * long clicks for 500 ms.
	 */
	private boolean softHomeEnabled, softBackEnabled, softRecentEnabled, longClickPerformed;
	protected Set<String> defaultHomeText, defaultBackText, defaultOverviewText, custom_key_set;

	/**
	 * True while mViewError uses the zero-size back block layout. The next key or outside touch
	 * puts it back to dotNotTouchable.
	 */
	protected boolean shouldRemoveBackBlock;
	protected SharedPreferences.Editor editor;
	protected SharedPreferences prefs;
	protected View.OnKeyListener backKeyListener = new BackBlockKeyListener();
	private Runnable doubleTapRunnable = new DoubleTapRunnable();
	private Runnable longPressRunnable = new LongPressRunnable();
	protected View.OnTouchListener mErrorListener = new ErrorViewTouchListener();
	private Runnable restoreAnimationRunnable = new RestoreAnimationScaleRunnable();
	private Runnable restoreNavbarRunnable = new RestoreNavbarUntouchableRunnable();
	private Runnable singleTapDetector = new SingleTapPositionRunnable();

	protected boolean homeViewTouched;
	private WindowManager.LayoutParams backBlockLP;
	private WindowManager.LayoutParams dotCanTouch;
	protected WindowManager.LayoutParams dotNotTouchable;

	protected Runnable updateUntouchableRunnable = new UpdateDotNotTouchableRunnable();
	private CharSequence eventClassName;
	private long previousEventTime;
	protected View mViewAlertLandscape;
	protected View mViewAlert;
	protected ActivityManager am;
	protected PowerManager pm;
	protected View mNavBarView;
	protected long alertTappedTime;
	/**
	 * Time of the last ACTION_UP on the strip. LongPressRunnable needs at least 1 s to have passed
	 * since then.
	 */
	long errorUpTime;

	public static boolean isShouldCollapsePanel() {
		return shouldCollapsePanel;
	}

	public static void setShouldCollapsePanel(boolean shouldCollapsePanel) {
		NotificationEvents.shouldCollapsePanel = shouldCollapsePanel;
	}

	public static long getEventTime() {
		return eventTime;
	}

	public static long getErrorDownTime() {
		return errorDownTime;
	}

	public static void setErrorDownTime(long errorDownTime) {
		NotificationEvents.errorDownTime = errorDownTime;
	}

	public static CharSequence getCurrentPackage() {
		return currentPackage;
	}

	public static long getClickedEventTime() {
		return clickedEventTime;
	}

	/**
	 * Handles four event types: clicks record a time, window-set changes update navbar visibility,
	 * window state changes run the tap, power menu and hide-after-home logic, and long clicks run
	 * soft key detection.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// With the screen off or the service paused, every event is dropped, and no timestamps or
		// package history are updated.
		if (!Common.isScreenActive(this) || pauseService)
			return;
		int eventType = event.getEventType();
		if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
			clickedEventTime = SystemClock.uptimeMillis();
		} else if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
			// getWindows is only queried on API 22 and above, and only when both the navbar double
			// tap option and the status trigger are enabled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && prefs.getBoolean("navbar_double_tap", false)
					&& prefs.getBoolean("status_startPref", false)) {
				// Reset before the scan, so if no system window matches a navbar shape the bar
				// counts as hidden. When several windows match, the last match sets the position.
				navbarVisibility = false;
				List<AccessibilityWindowInfo> windows = getWindows();
				for (AccessibilityWindowInfo w : windows) {
					Rect bound = new Rect();
					w.getBoundsInScreen(bound);
					// skip non-system windows and the status bar itself
					if (w.getType() != AccessibilityWindowInfo.TYPE_SYSTEM
							|| (bound.left == bound.top && bound.left == 0 && bound.bottom - bound.top == Common
									.getStatusBarHeight(this)))
						continue;
					// Example: a system window 1080 wide and exactly one navbar height tall is a
					// bottom bar, so position 1. A window one navbar height wide whose right edge
					// equals the real width and whose left edge is not 0 is position 2.
					if (bound.bottom - bound.top == Common.getNavbarHeight(this)) {
						navbarVisibility = true;
						navbarPosition = 1;
					} else if (bound.right - bound.left == Common.getNavbarHeight(this)) {
						if (bound.right == Common.getRealWidth(this) && bound.left != 0) {
							navbarVisibility = true;
							navbarPosition = 2;
						} else if (bound.right != Common.getRealWidth(this) && bound.left == 0) {
							navbarVisibility = true;
							navbarPosition = 3;
						} else {
							navbarPosition = 0;
						}
					}
				}
				// The overlay is relaid out only when visibility flips, not on every window
				// change.
				if (accessibilityView != null && previousVisibility != navbarVisibility) {
					wm.updateViewLayout(accessibilityView, getNavbarUntouchable());
				}
				previousVisibility = navbarVisibility;
			}
		} else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			// currentPackage is overwritten before the null check. previousPackage is not updated
			// on that early return, so the next comparison still uses the last valid package.
			currentPackage = event.getPackageName();

			eventClassName = event.getClassName();
			if (currentPackage == null || eventClassName == null)
				return;
            // The power menu check runs before the status trigger check, so it depends only on its
            // own preferences.
            powerMenuDetector();
			if (prefs.getBoolean("status_startPref", false)) {
				currentEventTime = event.getEventTime();
				// Before Lollipop, single tap takes priority, and when it is enabled double tap is
				// not checked. From Lollipop on, taps and long presses go through
				// singleAndLongPress.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (prefs.getBoolean("single_tap", false))) {
					phoneSingleTap(event);
				} else if ((prefs.getBoolean("double_tap_right", false) || prefs.getBoolean("double_tap", false))) {
					doubleTap(event);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& (Common.singleTapForLollipop(this) || prefs.getBoolean("long_press_top", false))) {
					singleAndLongPress(event);
					// lastSystemUiTime is recorded after singleAndLongPress has run, so that
					// method compares against the previous system UI change, not this one.
					if (currentPackage.equals(SYSTEM_UI))
						lastSystemUiTime = SystemClock.uptimeMillis();
				}
			}
			// Before Lollipop, the immersive service is started again whenever the foreground
			// switches to a different package that is not system UI and not in its blacklist.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ImmersiveService.shouldStartImmersive()) {
				if (previousPackage != null && !currentPackage.equals(SYSTEM_UI)) {
					if (!previousPackage.equals(currentPackage)
							&& !ImmersiveService.getReturnedBlacklist().contains(currentPackage)) {
						startService(new Intent(this, ImmersiveService.class));
					}
				}
			}
			// Hide after home: the launcher came to the foreground while immersive mode was not
			// visible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && prefs.getBoolean("hide_after_home", false) && previousPackage != null
					&& !Common.immersiveVisibility(this) && currentPackage.equals(Common.getLauncherName(this))) {
				// The switch to the launcher came from another package within 1 s of a home press.
				if (!previousPackage.equals(currentPackage)
						&& (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 1000)) {
					if (Common.hasAnimationPermission(this)) {
						try {
							IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager
									.getService(WINDOW_SERVICE));
							// A second change within 1 s keeps the larger value, so the 0.2 set
							// last time is not saved as the value to restore. Example: saved 1.0,
							// current 0.2, result 1.0.
							if (SystemClock.uptimeMillis() - animationChangedTime < 1000)
								animationValue = Math.max(animationValue, windowManager.getAnimationScale(0));
							else
								animationValue = windowManager.getAnimationScale(0);
							// The restore is reposted so it runs 1 s after the latest change, not
							// after the first one.
							mHandler.removeCallbacks(restoreAnimationRunnable);
							mHandler.postDelayed(restoreAnimationRunnable, 1000);

							windowManager.setAnimationScale(0, 0.2f);
							animationChangedTime = SystemClock.uptimeMillis();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					// From API 23, synthetic swipes are used. Older versions toggle enableForAll
					// off and on instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						touchThread();
					} else {
						CommonAction.enableForAll(getBaseContext(), false);
						CommonAction.enableForAll(getBaseContext(), true);
					}
				} else {
					// The home press came while the launcher was already in front, and it is
					// accepted only within 200 ms.
					if (previousPackage.equals(currentPackage)
							&& (SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime() < 200)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (mNavBarView != null)
								wm.updateViewLayout(mNavBarView, getTouchableLayout());
							touchThread();
						} else {
							CommonAction.enableForAll(getBaseContext(), false);
							CommonAction.enableForAll(getBaseContext(), true);
						}
					}
				}
			}
			// Updated last, so every check above compares against the window before this event.
			previousPackage = currentPackage;

		} else if (eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
			// A long click on a system UI ImageView is treated as a possible soft navigation key
			// press.
			if (prefs.getBoolean("hard_startPref", false)) {
				if (event.getPackageName().equals(SYSTEM_UI)) {
					if (event.getClassName() != null) {
						if (event.getClassName().toString().equals(IMAGE_VIEW)) {
							softKeyDetector(event);
						}
					}

				}
			}
		}

	}

	/**
	 * Runs only when TaskarouService has not received the global actions intent. A
	 * GlobalActionsDialog window is then replaced by the app's own dialog. If the pause flag is
	 * set, it is consumed once and the system menu stays open.
	 */
	private void powerMenuDetector() {
        if (!TaskarouService.isGlobalActionsIntentGet()){
            if (prefs.getBoolean("show_power", false) && prefs.getBoolean("hard_startPref", false)) {
                if (eventClassName.toString().contains("GlobalActionsDialog")) {
                    if (TaskarouService.isPausePowerMenu())
                        TaskarouService.setPausePowerMenu(false);
                    else {
                        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        startService(new Intent(this, TaskarouService.class).setAction("showDialog"));
                    }
                }
            }
        }
	}

	/**
	 * Makes the navbar view a full-screen touchable layer, then starts the swipe thread.
	 */
	protected void touchThread() {
		if (mNavBarView != null)
			wm.updateViewLayout(mNavBarView, getTouchableLayout());
		new Thread(new SwipeScreenRunnable()).start();
	}

	/**
	 * Drags at half the screen width, from 3/5 to 2/5 of the height, up to 10 times with 100 ms
	 * between them, and stops early once homeViewTouched becomes true. Example: on 1080x1920 the
	 * drag runs at x 540 from y 1152 to 768.
	 */
	class SwipeScreenRunnable implements Runnable {

		@Override
		public void run() {
			// Cleared first, so a true value left from an earlier run does not skip all the drags.
			homeViewTouched = false;
			int i = 0;
			while (i < 10 && !homeViewTouched) {
				Common.sleepThread(100);
				CommonAction.drag(Common.getScreenWidth(getBaseContext()) / 2, Common.getScreenWidth(getBaseContext())/2,
						Common.getScreenHeight(getBaseContext()) * 3 / 5, Common.getScreenHeight(getBaseContext()) * 2/ 5,3);
				i++;
			}
		}
	}

	/**
	 * Each soft key counts as enabled only if it has a stored long-press intent and its show
	 * option is on. The check is skipped while BasicService reports the paused state with the
	 * trigger hidden.
	 */
	private void softKeyDetector(AccessibilityEvent event) {
		if (!longClickPerformed) {
			softHomeEnabled = prefs.getString("SOFT_HOME_LONG_intent", null) != null
					&& prefs.getBoolean("show_soft_home", false);
			softBackEnabled = prefs.getString("SOFT_BACK_LONG_intent", null) != null
					&& prefs.getBoolean("show_soft_back", false);
			softRecentEnabled = prefs.getString("SOFT_RECENT_LONG_intent", null) != null
					&& prefs.getBoolean("show_soft_recent", false);
			if (softHomeEnabled || softBackEnabled || softRecentEnabled) {
				if (!BasicService.isFrom_pause_service() || BasicService.isTriggerVisible()) {
					longClickPerformed = true;
					// The timer clears the debounce flag on its own thread, 500 ms after the long
					// click.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							longClickPerformed = false;
						}
					}, 500);
					actionDetection(event);
				}
			}
		}
	}

	/**
	 * Matches the first event text, or null when there is none, and the content description
	 * against the default label sets. Back is checked first and works without root. Overview and
	 * home need a running root shell, and any other label falls back to recents.
	 */
	private void actionDetection(AccessibilityEvent event) {
		List<CharSequence> texts = event.getText();
		CharSequence firstText = texts.isEmpty() ? null : texts.get(0);
		if (defaultBackText.contains(firstText) || defaultBackText.contains(event.getContentDescription())) {
			backButtonDetection();
		} else if (RootContext.isRootShellRunning()) {
			if (defaultOverviewText.contains(firstText)
					|| defaultOverviewText.contains(event.getContentDescription())) {
				recentButtonDetection();
			} else if (defaultHomeText.contains(firstText) || defaultHomeText.contains(event.getContentDescription())) {
				homeButtonDetection();
			} else
				recentButtonDetection();
		}
	}

	/**
	 * Pauses touch handling before running the recents long-press action.
	 */
	private void recentButtonDetection() {
		if (softRecentEnabled) {
			pauseTouch();
			actionRunnable.setData("SOFT_RECENT_LONG", 0);
			mHandler.post(actionRunnable);
		}
	}

	/**
	 * Runs only on API 23 and above. Vibration is optional and uses the stored strength, which
	 * defaults to 20.
	 */
	private void homeButtonDetection() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (softHomeEnabled) {
				if (prefs.getBoolean("vibrate_feedback", true))
					vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
				pauseTouch();
				actionRunnable.setData("SOFT_HOME_LONG", 0);
				mHandler.post(actionRunnable);
			}
		}
	}

	/**
	 * With root, touch is paused. Without root, the strip switches to the zero-size back block
	 * layout until the next key or outside touch.
	 */
	private void backButtonDetection() {
		if (softBackEnabled) {
            if (RootContext.isRootShellRunning())
				pauseTouch();
			else if (mViewError != null) {
				wm.updateViewLayout(mViewError, backBlockLP);
				shouldRemoveBackBlock = true;
			}
			actionRunnable.setData("SOFT_BACK_LONG", 0);
			mHandler.post(actionRunnable);
		}
	}

	/**
	 * Runs on a new thread. It sets the root event state to 0, then back to 1 after 100 ms on a
	 * timer thread.
	 */
	private void pauseTouch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RootContext.setEvent(getBaseContext(), 0);
				new Timer().schedule(new ResetPauseTouchEventTask(), 100);
			}

			class ResetPauseTouchEventTask extends TimerTask {

				@Override
				public void run() {
					RootContext.setEvent(getBaseContext(), 1);
				}
			}
		}).start();
	}

	/**
	 * A brief system UI window followed within 600 ms by a different package counts as a single
	 * tap. Example: system UI at 1000 and an app at 1400 gives 400, below 600, so SINGLE_TAP fires
	 * unless recents was pressed within the last 500 ms.
	 */
	private void phoneSingleTap(AccessibilityEvent event) {
		if (previousPackage == null || eventClassName == null)
			return;
		// System UI events with no text are ignored, and they do not update previousEventTime.
		if (!currentPackage.equals(SYSTEM_UI) || !event.getText().isEmpty()) {
			if (!eventClassName.toString().toLowerCase(Locale.US).contains("recent")
					&& (!eventClassName.toString().toLowerCase(Locale.US).contains("brightness"))) {
				if (previousPackage.equals(SYSTEM_UI) && !currentPackage.equals(SYSTEM_UI)
						&& (currentEventTime - previousEventTime < 600)) {
					if (SystemClock.uptimeMillis() - TaskarouService.recentPressedTime > 500) {
						location = "SINGLE_TAP";
						actionForSingleTap();
					}
				}
				previousEventTime = currentEventTime;
			}
		}

	}

	/**
	 * Entering system UI from another package makes the strip touchable so a second tap can land
	 * on it.
	 */
	private void doubleTap(AccessibilityEvent event) {
		if (previousPackage == null || eventClassName == null)
			return;
		if (!eventClassName.toString().toLowerCase(Locale.US).contains("recent")
				&& (!eventClassName.toString().toLowerCase(Locale.US).contains("brightness"))) {
			if (!previousPackage.equals(SYSTEM_UI) && currentPackage.equals(SYSTEM_UI) && mViewError != null) {
				updateDotTouchable();
				// The strip becomes untouchable again after 350 ms minus the time since the last
				// outside touch, with 400 as the upper bound. Example: 100 ms after the touch, the
				// delay is 250 ms.
				mHandler.postDelayed(updateUntouchableRunnable,
						Math.min(400, 350 - (SystemClock.uptimeMillis() - errorDownTime)));
			}
		}
	}

	class UpdateDotNotTouchableRunnable implements Runnable {

		@Override
		public void run() {
			if (mViewError != null) {
				updateDotNotTouchable();
			}

		}

	}

	private void actionForSingleTap() {
		actionRunnable.setData(location, 0);
		mHandler.post(actionRunnable);
	}

	/**
	 * Fires when the window change came within 300 ms of the outside touch and recents was not
	 * pressed in the last 500 ms. The double_tap option takes precedence over double_tap_right.
	 */
	class DoubleTapRunnable implements Runnable {
		@Override
		public void run() {
			if (Math.abs(currentEventTime - errorDownTime) < 300
					&& (currentEventTime - BasicService.getRecentPressedTime() > 500)) {
				if (prefs.getBoolean("double_tap", false))
					location = "DOUBLE_TAP";
				else
					location = "DOUBLE_TAP_RIGHT";
				actionForDoubleTap();
			}
		}
	}

	/**
	 * A zero-size layout. Unlike the strip layouts it omits FLAG_NOT_FOCUSABLE, so the window can
	 * take key focus while the back block is active.
	 */
	protected void backBlockParam() {
		backBlockLP = new WindowManager.LayoutParams();
		backBlockLP.format = PixelFormat.TRANSLUCENT;
		backBlockLP.height = 0;
		backBlockLP.width = 0;
		backBlockLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		backBlockLP.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
	}

	/**
	 * A full-width strip of status bar height at the top that receives touches.
	 */
	protected void canBeTouched() {
		dotCanTouch = new WindowManager.LayoutParams();
		dotCanTouch.width = WindowManager.LayoutParams.MATCH_PARENT;
		dotCanTouch.height = Common.getStatusBarHeight(this);
		dotCanTouch.gravity = Gravity.TOP;
		dotCanTouch.format = PixelFormat.TRANSLUCENT;
		dotCanTouch.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dotCanTouch.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	}

	/**
	 * Same geometry as dotCanTouch, but with FLAG_NOT_TOUCHABLE and FLAG_SHOW_WHEN_LOCKED. This is
	 * the strip's resting layout.
	 */
	protected void notTouchable() {
		dotNotTouchable = new WindowManager.LayoutParams();
		dotNotTouchable.width = WindowManager.LayoutParams.MATCH_PARENT;
		dotNotTouchable.height = Common.getStatusBarHeight(this);
		dotNotTouchable.gravity = Gravity.TOP;
		dotNotTouchable.format = PixelFormat.TRANSLUCENT;
		dotNotTouchable.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		dotNotTouchable.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
	}

	private void updateDotTouchable() {
		if (mViewError != null) {
			wm.updateViewLayout(mViewError, dotCanTouch);

		}
	}

	private void updateDotNotTouchable() {
		if (mViewError != null)
			wm.updateViewLayout(mViewError, dotNotTouchable);
	}

	/**
	 * On Lollipop and above, system dialogs such as the notification shade are closed first. Any
	 * pending action is removed so that only the latest location runs.
	 */
	private void actionForDoubleTap() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mHandler.removeCallbacks(actionRunnable);
		actionRunnable.setData(location, 0);
		mHandler.post(actionRunnable);
	}

	/**
	 * The overlay is one navbar thick and 1/divider of the screen long along the bar. It is offset
	 * one navbar height off screen unless immersive mode is on and the bar is visible. Example:
	 * bottom bar on a 1080-wide phone with a navbar height of 144 gives 135x144 at y -144.
	 */
	protected WindowManager.LayoutParams getNavbarUntouchable() {
		WindowManager.LayoutParams accessibilityLayout = new WindowManager.LayoutParams();
		if (navbarPosition == 0 || navbarPosition == 1) {
			if (inImmersiveMode() && navbarVisibility)
				accessibilityLayout.y = 0;
			else
				accessibilityLayout.y = -Common.getNavbarHeight(this);
			accessibilityLayout.width = getViewWidth();
			accessibilityLayout.height = Common.getNavbarHeight(this);
		} else if (navbarPosition == 2 || navbarPosition == 3) {
			if (inImmersiveMode() && navbarVisibility)
				accessibilityLayout.x = 0;
			else
				accessibilityLayout.x = -Common.getNavbarHeight(this);
			accessibilityLayout.width = Common.getNavbarHeight(this);
			accessibilityLayout.height = getViewWidth();
		}
		// On a locked screen, width 0 hides the overlay.
		if (Common.isScreenLocked(this))
			accessibilityLayout.width = 0;
		accessibilityLayout.gravity = getViewGravity();
		accessibilityLayout.format = PixelFormat.TRANSLUCENT;
		accessibilityLayout.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		accessibilityLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		return accessibilityLayout;
	}

	/**
	 * Full width, zero height, not focusable, and watches outside touches.
	 */
	protected WindowManager.LayoutParams getNotFocusableLayout() {
		return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 0,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN),
				PixelFormat.TRANSLUCENT);

	}

	/**
	 * Returns false so the key still reaches normal handling after the block is lifted.
	 */
	class BackBlockKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			removeBackBlock();
			return false;
		}
	}

	/**
	 * Guarded by the flag, so the strip layout is reset only once per block.
	 */
	private void removeBackBlock() {
		if (shouldRemoveBackBlock) {
			if (mViewError != null)
				wm.updateViewLayout(mViewError, dotNotTouchable);
			shouldRemoveBackBlock = false;
		}
	}

	/**
	 * Samples the pointer position from NookTouchButtonService. It is posted 50 ms after an
	 * outside touch.
	 */
	class SingleTapPositionRunnable implements Runnable {

		@Override
		public void run() {
			firstX = NookTouchButtonService.getCurrentX();
			firstY = NookTouchButtonService.getCurrentY();

		}

	}

	/**
	 * ACTION_UP is a tap on the touchable strip. In single-trigger mode the double_tap option
	 * picks the location. Otherwise the left half gives DOUBLE_TAP and the right half gives
	 * DOUBLE_TAP_RIGHT. Example: real width 1080 and x 300 gives DOUBLE_TAP.
	 */
	class ErrorViewTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				if (Common.onlyOne(getBaseContext())) {
					if (prefs.getBoolean("double_tap", false))
						location = "DOUBLE_TAP";
					else
						location = "DOUBLE_TAP_RIGHT";
				} else if (event.getX() < Common.getRealWidth(v.getContext()) / 2)
					location = "DOUBLE_TAP";
				else
					location = "DOUBLE_TAP_RIGHT";
				errorUpTime = event.getEventTime();
				// The pending double tap check is dropped because the tap was seen directly.
				mHandler.removeCallbacks(doubleTapRunnable);
				actionForDoubleTap();
				break;
			// A touch outside the strip. It schedules a position sample, makes the navbar overlay
			// touchable for 300 ms, and on a locked screen makes the strip touchable for 400 ms.
			case MotionEvent.ACTION_OUTSIDE:
				if (((Common.singleTapForLollipop(getBaseContext()) || prefs.getBoolean("long_press_top", false)) && prefs
						.getBoolean("status_startPref", false))) {
					mHandler.removeCallbacks(singleTapDetector);
					mHandler.postDelayed(singleTapDetector, 50);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && prefs.getBoolean("status_startPref", false)
						&& prefs.getBoolean("navbar_double_tap", false) && wm != null && accessibilityView != null
						&& mHandler != null) {
					wm.updateViewLayout(accessibilityView, getNavbarTouchable());
					mHandler.removeCallbacks(restoreNavbarRunnable);
					mHandler.postDelayed(restoreNavbarRunnable, 300);
				}
				if (Common.isScreenLocked(getBaseContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						&& prefs.getBoolean("status_startPref", false) && prefs.getBoolean("double_tap", false)
						&& mViewError != null) {
					mHandler.removeCallbacks(updateUntouchableRunnable);
					mHandler.postDelayed(updateUntouchableRunnable, 400);
					updateDotTouchable();
				}
				// Recorded after the checks above. doubleTap, singleAndLongPress and
				// LongPressRunnable all measure against this time.
				errorDownTime = event.getEventTime();
				removeBackBlock();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			default:
				break;
			}
			// Always returns false, so the touch is never consumed here.
			return false;
		}
	}

	/**
	 * Puts the navbar overlay back to untouchable 300 ms after an outside touch.
	 */
	class RestoreNavbarUntouchableRunnable implements Runnable {

		@Override
		public void run() {
			if (accessibilityView != null)
				wm.updateViewLayout(accessibilityView, getNavbarUntouchable());
		}

	}

	/**
	 * Full-screen layout for the navbar view while synthetic swipes run.
	 */
	protected WindowManager.LayoutParams getTouchableLayout() {
		return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN),
				PixelFormat.TRANSLUCENT);

	}

	/**
	 * Leaving system UI cancels a pending long press. Entering system UI is skipped if the
	 * detector is stopped, or if the previous window was also system UI and the last system UI
	 * change was within 1 s.
	 */
	private void singleAndLongPress(AccessibilityEvent event) {
		if (currentPackage == null || previousPackage == null)
			return;
		if (!eventClassName.toString().toLowerCase(Locale.US).contains("recent")
				&& (!eventClassName.toString().toLowerCase(Locale.US).contains("brightness"))) {
			if (!currentPackage.equals(SYSTEM_UI)) {
				mHandler.removeCallbacks(longPressRunnable);
			} else {
				if (previousPackage.equals(SYSTEM_UI)
						&& (SystemClock.uptimeMillis() - lastSystemUiTime < 1000)
						|| stopDetector)
					return;
				// A quick tap has three parts: pointer up within 300 ms, an outside touch within
				// 500 ms, and no pull in the last 1 s. It goes back, then runs SINGLE_TAP.
				if (SystemClock.uptimeMillis() - NookTouchButtonService.getUpTime() < 300
						&& SystemClock.uptimeMillis() - errorDownTime < 500
						&& SystemClock.uptimeMillis() - ActionRunnable.getPulledTime() > 1000) {
					if (NookTouchButtonService.notSwipe() && Common.singleTapForLollipop(this)) {
						CommonAction.performBack(getBaseContext());
						actionRunnable.setData("SINGLE_TAP", 0);
						mHandler.post(actionRunnable);
					}
				} else {
					eventTime = SystemClock.uptimeMillis();
					// The delay is at least 500 ms. A setting of 400 gives 500, and 700 gives 700.
					// The long press is armed only if the touch is still newer than that delay.
					int longPressTime = Math.max(prefs.getInt("long_press_for_button", 400), 500);

					if (prefs.getBoolean("long_press_top", false)
							&& SystemClock.uptimeMillis() - errorDownTime < longPressTime)
						mHandler.postDelayed(longPressRunnable, longPressTime);
				}
			}
		}
	}

	/**
	 * Fires only when pointer up and strip up are both at least 1 s old, there is no swipe,
	 * recents was not pressed in the last 500 ms, and the detector is not stopped.
	 */
	class LongPressRunnable implements Runnable {
		class ResetStopDetectorTask extends TimerTask {
			@Override
			public void run() {
				stopDetector = false;
			}
		}

		@Override
		public void run() {
			if (SystemClock.uptimeMillis() - NookTouchButtonService.getUpTime() >= 1000
					&& SystemClock.uptimeMillis() - errorUpTime >= 1000
					&& NookTouchButtonService.notSwipe()
					&& SystemClock.uptimeMillis() - TaskarouService.recentPressedTime > 500
					&& !stopDetector) {
				// Blocks repeats for 1 s. A timer thread clears the flag afterward.
				stopDetector = true;
				new Timer().schedule(new ResetStopDetectorTask(), 1000);
				actionRunnable.setData("LONG_PRESS_TOP", 2);
				mHandler.post(actionRunnable);
				String intent = prefs.getString("LONG_PRESS_TOP_intent", null);
				if ((intent != null && !intent.equals("isApp_SCREEN")))
					shouldCollapsePanel = true;
			}
		}
	}

	/**
	 * Puts back the animation scale at index 0 saved before the temporary 0.2 setting.
	 */
	class RestoreAnimationScaleRunnable implements Runnable {
		@Override
		public void run() {
			try {
				IWindowManager.Stub.asInterface(ServiceManager.getService(WINDOW_SERVICE)).setAnimationScale(0,
						animationValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * True when the portrait alert view's height differs from the display height, or the landscape
	 * alert view's width differs from the display width.
	 */
	private boolean inImmersiveMode() {
		int height = getResources().getDisplayMetrics().heightPixels;
		int width = getResources().getDisplayMetrics().widthPixels;
		return mViewAlert != null && height != mViewAlert.getHeight()
				|| mViewAlertLandscape != null && width != mViewAlertLandscape.getWidth();
	}

	/**
	 * Same geometry as getNavbarUntouchable but without FLAG_NOT_TOUCHABLE. Keep the two in step.
	 */
	protected WindowManager.LayoutParams getNavbarTouchable() {
		WindowManager.LayoutParams accessibilityLayout = new WindowManager.LayoutParams();
		if (navbarPosition == 0 || navbarPosition == 1) {
			if (inImmersiveMode() && navbarVisibility)
				accessibilityLayout.y = 0;
			else
				accessibilityLayout.y = -Common.getNavbarHeight(this);
			accessibilityLayout.width = getViewWidth();
			accessibilityLayout.height = Common.getNavbarHeight(this);
		} else if (navbarPosition == 2 || navbarPosition == 3) {
			if (inImmersiveMode() && navbarVisibility)
				accessibilityLayout.x = 0;
			else
				accessibilityLayout.x = -Common.getNavbarHeight(this);
			accessibilityLayout.width = Common.getNavbarHeight(this);
			accessibilityLayout.height = getViewWidth();
		}
		if (Common.isScreenLocked(this))
			accessibilityLayout.width = 0;
		accessibilityLayout.gravity = getViewGravity();
		accessibilityLayout.format = PixelFormat.TRANSLUCENT;
		accessibilityLayout.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		accessibilityLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		return accessibilityLayout;
	}

	/**
	 * Gives the overlay length along the bar. getNavbarUntouchable and getNavbarTouchable use it.
	 */
	protected int getViewWidth() {
		int divider = 8;
		boolean isTablet = Common.isTablet(this);
		boolean isLandscape = TaskarouService.isLandscape(this);
		if (isTablet && isLandscape)
			divider = 5;
		if (isTablet && !isLandscape)
			divider = 7;
		// Vertical bars (positions 2 and 3) use the real height, the rest use the real width. On a
		// phone 1080 / 8 = 135 px; tablets use 5 in landscape and 7 in portrait.
		return navbarPosition == 2 || navbarPosition == 3 ? Common.getRealHeight(this) / divider : Common.getRealWidth(this) / divider;
	}

	/**
	 * For the "right" setting: positions 0 and 1 are bottom-right, 2 is top-right and 3 is
	 * bottom-left. For any other setting: 0 and 1 are bottom-left, 2 stays bottom-right and 3 is
	 * top-left.
	 */
	protected int getViewGravity() {
		int gravity = Gravity.BOTTOM | Gravity.RIGHT;
		String position = prefs.getString("trigger_position", "right");
		switch (position) {
		case "right":
			switch (navbarPosition) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				gravity = Gravity.TOP | Gravity.RIGHT;
				break;
			case 3:
				gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			}
			break;
		default:
			// "left", "center" and any other value
			switch (navbarPosition) {
			case 0:
				gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case 1:
				gravity = Gravity.BOTTOM | Gravity.LEFT;
			case 2:
				break;
			case 3:
				gravity = Gravity.TOP | Gravity.LEFT;
				break;
			}
		}

		return gravity;
	}
}
