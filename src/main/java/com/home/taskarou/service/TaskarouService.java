/*
 * Runs as a background service that keeps edge and corner gesture triggers on screen and shows
 * overlay dialogs for a custom power menu, reboot and power-off confirmation, and a brightness
 * slider. onStartCommand dispatches on the action string of each start command. ActionReceiver
 * reacts to screen, dream, user and system-dialog broadcasts, and to the service's own toggle,
 * create, destroy and pause actions. Bound clients use TasKarouServiceBinder to restyle the
 * triggers, and root availability decides what each power-menu row does. Uptime stamps shared
 * between the receiver, the dialogs and the click listeners throttle repeats and tell a system
 * power menu the app opened itself from one it should replace.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.alvovan.activities.BlankActivity;
import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.CommonForPreference;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.powermenu.PowerAdapterNonRoot;
import com.home.taskarou.powermenu.PowerMenuAdapter;
import com.home.taskarou.powermenu.ScreenCaptureImageActivity;
import com.home.taskarou.trigger.ActionRunnable;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.Utils;
import com.pribelio.supercleanmaster.widget.circleprogress.BoostDialog;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InlinedApi") 
public class TaskarouService extends BasicService{
	
	private static final String TAG = TaskarouService.class.getSimpleName();
	
	/**
	 * Set true the first time a "globalactions" close-dialogs broadcast passes the preference
	 * checks in ActionReceiver; nothing here sets it back to false.
	 */
	private static boolean globalActionsIntentGet;
	/**
	 * One-shot flag: row 0 of the non-root menu sets it before opening the system power menu, and
	 * the next qualifying "globalactions" broadcast clears it instead of closing that menu and
	 * showing the custom one.
	 */
	private static boolean pausePowerMenu;
	
	private AlertDialog powerMenuDialog;
	private AlertDialog brightnessDialog;
	
	private BoostDialog boostDialog;
	/**
	 * Row picked in the reboot choice dialog, 0 for a normal reboot and 1 for recovery, read by
	 * CustomListener when OK is pressed.
	 */
	private int index;
	/**
	 * Last row clicked in the power menu, compared by PowerMenuDismissListener against the
	 * screenshot row.
	 */
	private int powerMenuDialogPosition;
	
	/**
	 * Uptime in milliseconds of the last menu click or custom menu launch; the "globalactions"
	 * path opens the custom menu only when more than 1000 ms have passed since it.
	 */
	private long powerMenuShownTime;
	/**
	 * Uptime of the last start command that was handled, used to drop commands arriving within 100
	 * ms of it.
	 */
	private long startCommandTime;
	
	private DialogInterface.OnClickListener mDialogListener = new PowerMenuClickListener();
	private final BroadcastReceiver mReceiver = new ActionReceiver();
	private DialogInterface.OnClickListener rebootButtonListener = new RebootChoiceListener();
	
	/**
	 * Reused for every close-system-dialogs broadcast this service sends; those broadcasts also
	 * come back to ActionReceiver.
	 */
	private Intent closeMenu = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	
	public static boolean isGlobalActionsIntentGet() {
		return globalActionsIntentGet;
	}

	public static boolean isServiceRunning() {
		return serviceRunning;
	}
	
	public static long getHomePressedTime() {
		return homePressedTime;
	}
	
	public static boolean isPausePowerMenu() {
		return pausePowerMenu;
	}

	public static void setPausePowerMenu(boolean pause) {
		pausePowerMenu = pause;
	}
	
	/**
	 * Lets bound clients restyle the triggers live; every method checks its trigger for null, so
	 * calls made while triggers don't exist do nothing.
	 */
	public class TasKarouServiceBinder extends Binder {
		public void updateHorizontalEdge (HorizontalTrigger.HorizontalTriggerEdge e,boolean visibility) {
			if (mHTrigger != null)
				mHTrigger.updateView(e, visibility);
		}
		
		public void updateCornerEdgeView (CornerTrigger.CornerTriggerEdge e,boolean vis) {
		    if (mCTrigger != null)
		        mCTrigger.updateView(e, vis);
		}
		
		public void updateEdgesThickness(int thickness) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesThickness(thickness);
		}
		
		public void updateAllEdges(){
			if (mHTrigger!=null)
				mHTrigger.updateEdgesHeight();
		}
		
		public void updateCornerSize (int px) {
			if (mCTrigger != null)
				mCTrigger.updateEdgesThickness(px);
		}
		
		public void updateEdgesHeight(int height){
			if (mHTrigger!=null) 
				mHTrigger.updateEdgesHeight();
		}
		
		/**
		 * The color goes to both edge and corner triggers, the same pair ActionReceiver recolors
		 * when a daydream starts and stops.
		 */
		public void updateEdgesColor(int newColor) {
			if (mHTrigger!=null)
				mHTrigger.updateEdgesColor(newColor);
			if (mCTrigger!=null)
				mCTrigger.updateEdgesColor(newColor);
		}	
	}

	
	class PowerMenuClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The position is remembered for PowerMenuDismissListener, which sends the screenshot
			// broadcast only for the screenshot row.
			powerMenuDialogPosition = which;
			// This broadcast also reaches ActionReceiver, which closes the brightness and boost
			// dialogs. The uptime stamped next keeps the "globalactions" path from reopening the
			// custom menu within 1000 ms.
			sendBroadcast(closeMenu);
			powerMenuShownTime = SystemClock.uptimeMillis();
			// Rows depend on root: with a root shell rows 0 to 4 are power off, reboot,
			// screenshot, bar-detection hiding and airplane mode. Without one they are the system
			// power menu, screenshot activity, bar-detection hiding, mute and flashlight. Row 5
			// behaves the same in both.
			switch (which) {
			case 0:
				if (RootContext.isRootShellRunning()) {
					powerOffDialog();
				} else {
					// Set before the system power menu opens 100 ms later, so ActionReceiver lets
					// that one menu stay instead of replacing it.
					pausePowerMenu = true;
					new Timer().schedule(new OpenPowerMenuTask(),100);		
				}
				break;
			case 1:
				if (RootContext.isRootShellRunning()){
					rebootDialog();
				} else {
					new Timer().schedule(new ScreenCaptureActivityTask(),200);		
				}
				break;
			case 2:
				if (RootContext.isRootShellRunning()){ 
					// The capture runs on a Timer thread 500 ms after the click rather than on the
					// UI thread.
					new Timer().schedule(new ScreenCaptureTask(),500);		
				} else {
					CommonAction.hideBarDetection(getBaseContext());
				}
				break;
			case 3:
				if (RootContext.isRootShellRunning()){ 
					CommonAction.hideBarDetection(getBaseContext());
				} else {
					CommonAction.toggleMute(getBaseContext(), false);
				}
				break;
			case 4:
				if (RootContext.isRootShellRunning()){ 
					CommonAction.toggleAirplane(getBaseContext());
				} else {
					new Thread(new FlashlightToggleRunnable()).start();
				}
				break;
			case 5:
				// Without a mobile connection this row toggles mute; otherwise it flips mobile
				// data to the opposite of its current state.
				if (!Common.hasMobileConnection(getBaseContext())) {	
					CommonAction.toggleMute(getBaseContext(), false);
				} else {
					if (mDataConManager.getMobileDataEnabled()) {	
						mDataConManager.switchMobileEnableState(false);	
					} else {
						mDataConManager.switchMobileEnableState(true);	
					}
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * Runs on its own thread, and the flashlight is switched only when the device reports
		 * having one.
		 */
		class FlashlightToggleRunnable implements Runnable {	
			@Override
			public void run() {
				if (CommonAction.hasFlashlight(getBaseContext()))
					CommonAction.switchFlash(getBaseContext());
			}
		}
		
		class OpenPowerMenuTask extends TimerTask {
	        @Override
	        public void run() {		 
	        	Utils.openPowerMenu(getBaseContext());
	        }
		}
		
		class ScreenCaptureActivityTask extends TimerTask {
	        @Override
	        public void run() {		 
	        	// The activity is started only on Lollipop or later, so on older versions the task
	        	// does nothing; NEW_TASK is needed because a service context starts it.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	        		startActivity(new Intent(getBaseContext(), ScreenCaptureImageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        }
		}
		
		class ScreenCaptureTask extends TimerTask {
	        @Override
	        public void run() {		 
	        	RootContext.screenCapture(getBaseContext());
	        }
		}

	}
	
	/**
	 * Returns the shared mOrientation field; the context argument is not read.
	 */
	public static int checkOrientation(Context context) {
		return mOrientation;
	}
	
	/**
	 * Uses the orientation recorded by onConfigurationChanged. When neither landscape nor portrait
	 * has been recorded it compares screen size: 1920 by 1080 gives 1920 - 1080 = 840 > 0, so
	 * landscape, while 1080 by 1920 gives portrait.
	 */
	public static boolean isLandscape(Context context) {
        boolean landscape = true;
 
        if (currentOrientation==Configuration.ORIENTATION_LANDSCAPE){
        	landscape = true;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
        	landscape = false;
        } else {	
        	landscape = Common.getScreenWidth(context) - Common.getScreenHeight(context) > 0;
        }
        
        return landscape;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Common.hasOverlayPermission(this);
		
		// When the service is disabled in settings it stops itself at once. None of the setup
		// below runs then, and the receiver stays unregistered.
		if (Common.serviceEnabled(this)) {
			RootContext.acquireRoot(TaskarouService.this);
			setVariables();
			initializeTriggers();
			fakeNotification();
			registerIntentFilter();
			new CommonForPreference(this);
			Common.checkAccessibility(this);
			Common.updateNotificationService(this);
			if (Common.shouldDisableSearch(this, false))
				RootContext.setDisabled(this, 0x02000000);
			// Set last, so isServiceRunning reports true only after setup has finished.
			serviceRunning = true;
		} else {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {		
		// Debounce: a command arriving within 100 ms of the last handled one is ignored, though
		// super.onStartCommand still runs. With commands at 1000 and 1050 ms the second is
		// dropped, while one at 1150 ms is handled.
		if (SystemClock.uptimeMillis() - startCommandTime > 100) {
			if (intent!=null && intent.getAction()!=null) {
				// Preferences and editor are created here when missing, so the branches below can
				// use them even if a command comes first.
				if (prefs == null)
					prefs = PreferenceManager.getDefaultSharedPreferences(TaskarouService.this);
				if (editor == null)
					editor = prefs.edit();

				String action = intent.getAction();
				if (action.equals("acquireRoot")) {
				    if (!RootContext.isRootShellRunning())
                        RootContext.acquireRoot(getBaseContext());
					updateViews();
				} else if (action.equals("noNotification")) {
					updateNotification();
				} else if (action.equals("hideAtBoot")) {
					doWhenBoot();
				} else if (action.equals("showDialog")){
					// "showDialog", "boostDialog" and "brightnessSlider" each toggle: a request
					// while the dialog shows dismisses it, otherwise the dialog is created.
					if (powerMenuDialog!=null && powerMenuDialog.isShowing()){
						powerMenuDialog.dismiss();
					} else {
						showPowerMenuDialog();
					}
				} else if (action.equals("boostDialog")) {
					// The boost dialog is handled only below Android N; on N and later this action
					// does nothing.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						if (boostDialog!=null && boostDialog.isShowing()){
						    boostDialog.dismissDialog();
                        } else {
                            boostDialog = new BoostDialog(this);
						}
                    }
				} else if (action.equals("brightnessSlider")) {
					if (brightnessDialog!=null && brightnessDialog.isShowing()){
						brightnessDialog.dismiss();
					} else {
						customBrightnessSlider(this);
					}
				}
			} else {
				// A start with no intent or no action just refreshes the views.
				updateViews();
			}
			// Stamped only when a command was handled, so dropped commands don't extend the quiet
			// window.
			startCommandTime = SystemClock.uptimeMillis();
		}
		return super.onStartCommand(intent, flag, startId);
	}
	
	/**
	 * Used for the "hideAtBoot" command; views and listener are created only when the screen is
	 * locked at that moment.
	 */
	private void doWhenBoot() {
	    if (Common.isScreenLocked(getBaseContext())) 
	        createViewAndListener();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Other orientation values are ignored, so currentOrientation only ever holds landscape or
		// portrait from here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			currentOrientation = newConfig.orientation;
			orientationChanged();
			if (mHandler == null)
				mHandler = new Handler();
			// Removing before posting keeps a single pending rotationRunnable, so rapid rotations
			// push it back until 500 ms after the last one.
			mHandler.removeCallbacks(rotationRunnable);
			mHandler.postDelayed(rotationRunnable, 500);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder whose methods reach this service's triggers.
		return new TasKarouServiceBinder();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceRunning = false;	
		removeTriggers();
		removeAlertView();
		removeErrorView();
		stopForeground(true);
		stopService(new Intent(this, ImmersiveService.class));
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as when onCreate stopped a disabled service.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides or restores both triggers, then flips triggerVisible. The flag flips on every call,
	 * even when hidden views are not restored because neither touch nor stylus start is enabled.
	 */
	private void toggleHotspot(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		if (triggerVisible) {
			if (mCTrigger != null)
				mCTrigger.destroyViews();
			if (mHTrigger != null)
			    mHTrigger.destroyViews();
		} else {
		    if (prefs.getBoolean("touch_startPref", false) || 
                prefs.getBoolean("stylus_startPref", false)) {
    		    if (mHTrigger != null)
    				mHTrigger.updateViews();
    		    // Corner triggers come back only while "basic_ui" is on, which defaults to true.
    		    if (mCTrigger != null && prefs.getBoolean("basic_ui", true))
    		        mCTrigger.updateViews();
		    }
		}
		triggerVisible = !triggerVisible;
		manageRestoreNotifications(); 
	}
	
	@SuppressLint("InlinedApi")
	private void registerIntentFilter() {
		// Unregistering first keeps a repeated call from registering the receiver twice; the
		// exception for a receiver not yet registered is ignored.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
		intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
		intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(TOGGLE_VIEWS); 
		intentFilter.addAction(DESTROY_VIEWS);
		intentFilter.addAction(CREATE_VIEWS);
		intentFilter.addAction(PAUSE_SERVICE);
		intentFilter.addAction(Intent.ACTION_DELETE);
		registerReceiver(mReceiver,intentFilter);
	}
	
	class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			// During a daydream both triggers turn transparent; when it stops they take the
			// "myColor" preference, gray by default.
			if (action.equals(Intent.ACTION_DREAMING_STARTED)) {
			    if (mHTrigger != null)
			        mHTrigger.updateEdgesColor(Color.TRANSPARENT);
			    if (mCTrigger != null)
			        mCTrigger.updateEdgesColor(Color.TRANSPARENT);
			} else if (action.equals(Intent.ACTION_DREAMING_STOPPED)) {
				final int defColor=prefs.getInt("myColor", Color.GRAY);
				if (mHTrigger!=null) 
					mHTrigger.updateEdgesColor(defColor);
                if (mCTrigger != null)
                    mCTrigger.updateEdgesColor(defColor);
			} else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
				context.stopService(new Intent(context,ImmersiveService.class));
			} else if (action.equals(DESTROY_VIEWS)) {
				if (mHTrigger != null)
					mHTrigger.destroyViews();
                if (mCTrigger != null)
                    mCTrigger.destroyViews();
			} else if (action.equals(CREATE_VIEWS)) {
				recreateTrigger();
			} else if (action.equals(PAUSE_SERVICE)) {
				// Marks that visibility was changed by pausing; the "globalactions" path then
				// opens the custom power menu only while triggers are visible.
				from_pause_service = true;
				// Visible triggers mean pause: NotificationService is paused and the triggers
				// hidden. Otherwise they are shown again, with an optional toast.
				// NotificationService is also told to destroy or create its views when
				// updateStatusBar() is true and accessibility is enabled.
				if (triggerVisible) {
					NotificationService.setPauseService(true);
					toggleHotspot(context);
					if (updateStatusBar() && Common.isAccessibilityServiceEnabled())
						startService(new Intent(getBaseContext(), NotificationService.class).setAction("destroy_views"));
				} else {
		            if (prefs.getBoolean("show_toast", true))
		            	AppContext.makeToast(getString(R.string.service_started));
					NotificationService.setPauseService(false);
					toggleHotspot(context);
					if (updateStatusBar() && Common.isAccessibilityServiceEnabled())
						startService(new Intent(getBaseContext(), NotificationService.class).setAction("create_views"));
				}
			} else if (action.equals(TOGGLE_VIEWS)) {
				// A plain toggle clears the pause mark, so the power menu is no longer held back
				// by it.
				from_pause_service = false;
				toggleHotspot(context);		
			} else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Any close-system-dialogs broadcast, including the ones this service sends
				// itself, closes the brightness and boost dialogs first.
				String reason = intent.getStringExtra("reason");
				
				if (brightnessDialog != null)
					brightnessDialog.dismiss();
				
				if (boostDialog != null)
					boostDialog.dismissDialog();
				
				// A home press recorded by ActionRunnable within the last 500 ms also closes the
				// custom power menu.
				if (SystemClock.uptimeMillis() - ActionRunnable.getHomePressedTime() < 500 && powerMenuDialog != null)
					powerMenuDialog.dismiss();
				if (reason != null && reason.equals("homekey")){
					homePressedTime = SystemClock.uptimeMillis();
					if (powerMenuDialog!=null) 
					    powerMenuDialog.dismiss();
				} else if (reason != null && reason.equals("recentapps")) {
					recentPressedTime=SystemClock.uptimeMillis();
				} else if (reason != null && reason.equals("globalactions") && 
				        prefs.getBoolean("show_power", false) &&
						prefs.getBoolean("hard_startPref", false)) {
					// Reached only when both "show_power" and "hard_startPref" are on; from here
					// the system power menu is swapped for the custom one.
					globalActionsIntentGet = true;
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || RootContext.isRootShellRunning()) && 
					        (!from_pause_service || triggerVisible)) {
						// If the app opened the system menu itself, the flag is consumed once and
						// that menu is left alone.
						if (pausePowerMenu) {
							pausePowerMenu = false;
						} else {
							// Close-system-dialogs is sent five times, at 0, 100, 200, 300 and 400
							// ms, rather than once, covering that whole window.
							new Thread(new Runnable() {
							    public void run() {		
							        for (int i=0;i<=4;i++)
							            new Timer().schedule(new CloseMenuTask(),(100*i));
							    }
							    
							    class CloseMenuTask extends TimerTask {
							        @Override
							        public void run() {         
							            context.sendBroadcast(closeMenu);
							        }
							    }
							}).start();
						    // Throttle: the custom menu opens at most once per 1000 ms of uptime,
						    // and clicks in the menu restart that window too.
						    if (SystemClock.uptimeMillis() - powerMenuShownTime > 1000) {
						    	powerMenuShownTime = SystemClock.uptimeMillis();
						    	RootContext.customPowerMenu(getBaseContext());
						    }
						}		
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Cancels pending rotation work. On a locked screen it rebuilds the views and
				// listener; unlocking or screen off removes them again.
				screenOnTime = SystemClock.uptimeMillis();
				mHandler.removeCallbacks(rotationRunnable);
				if (Common.isScreenLocked(getBaseContext())) 
					createViewAndListener();
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (!Common.isScreenLocked(getBaseContext())) {
					removeViewsAndRestore();
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {	
				removeViewsAndRestore();
			}
		}
	}

	/**
	 * The chosen row is kept in index through RebootChoiceListener and read by CustomListener when
	 * OK is pressed, so it is reset each time the dialog is built.
	 */
	private void rebootDialog() {
		// The dialog opens with a normal reboot checked.
		index = 0;
		final String[] items = {getString(R.string.reboot),getString(R.string.recovery)};
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
				Common.themeColorForDialog(this)))
		.setTitle(R.string.reboot_device)
		.setSingleChoiceItems(items, 0,rebootButtonListener)	
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		// A locked screen uses the error window type which, together with FLAG_SHOW_WHEN_LOCKED,
		// puts the overlay above the keyguard; otherwise the alert type is used.
		if (Common.isScreenLocked(this)){
           dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        } else {
           dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		dialog.show();
		// The OK button exists only after show(). Replacing its listener here removes the
		// automatic dismiss, so CustomListener dismisses the dialog itself before running its
		// command.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener(dialog,getBaseContext(),"reboot"));
		// Starts BlankActivity through the root shell right after the dialog is shown.
		RootContext.commandCapture(this,"am start -n com.alvovan.aiogestures/com.alvovan.activities.BlankActivity");		
	}
	
	/**
	 * Same window handling as rebootDialog, but OK shuts the device down through the root shell.
	 */
	private void powerOffDialog() {	
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
				Common.themeColorForDialog(this)))
		.setTitle(R.string.power_off)
		.setMessage(R.string.your_device_will_shut_down_)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		if (Common.isScreenLocked(this)){
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		} else {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener(dialog,getBaseContext(),"power_off"));
	}
	
	/**
	 * Runs a root command from a dialog's OK button: "power_off" shuts down, and "reboot" goes
	 * into recovery when index is 1 and reboots normally otherwise. Any other command only
	 * dismisses.
	 */
	private class CustomListener implements View.OnClickListener {
		String mCommand;
		AlertDialog dialog;
		
		private CustomListener(AlertDialog dialog,Context context,String command) {
			mCommand = command;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
			if (mCommand.equals("power_off")) { 
				RootContext.shutDownCommand(getBaseContext());
			} else if (mCommand.equals("reboot")) { 
				if (index==1) {
					RootContext.rebootCommand(getBaseContext(), "recovery");
				} else {
					RootContext.rebootCommand(getBaseContext(), null);
				}
			}	
		}
	}
	
	/*
	 * Choice dialog listener for reboot
	 */
	private class RebootChoiceListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Negative values identify dialog buttons rather than list rows, so only a row tap
			// updates index.
			if (which >= 0) 
				index = which;
		}	
	}
	
	/**
	 * Shows a top-centered, undimmed overlay with an auto-brightness checkbox and a slider. The
	 * slider works in steps of 25 brightness units: a stored brightness of 200 gives progress 8,
	 * and a missing setting defaults to 100, which is progress 4.
	 */
	public void customBrightnessSlider(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.brightness_dialog, null, false);

		final CheckBox autoBrightBox = (CheckBox) view.findViewById(R.id.autoBright);
		final SeekBar slider = (SeekBar) view.findViewById(R.id.brightness_slider);
		if (CommonAction.isAutoBrightness(context)) {
			autoBrightBox.setChecked(true);
		} else {
			autoBrightBox.setChecked(false);
		}
		slider.setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100)/25);

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When the drag ends, progress divided by 10 goes to BlankActivity under
				// "changeBrightness", so progress 8 sends 0.8.
				float value = (float) (seekBar.getProgress()/10.0);	
				Intent intent = new Intent(context, BlankActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("changeBrightness");
				intent.putExtra("brightnessValue",value);
				context.startActivity(intent);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Each move writes progress times 25 to the system setting, so progress 8 stores
				// 200.
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,progress*25);
			}
		});

		autoBrightBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click reads the current mode, switches to the other one and sets the box to
				// match, so the box follows the real mode.
				if (CommonAction.isAutoBrightness(context)) {
					Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					autoBrightBox.setChecked(false);
				} else {
					Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					autoBrightBox.setChecked(true);
				}
			}
		});

		builder.setView(view);
		brightnessDialog = builder.create();
		brightnessDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		brightnessDialog.setCanceledOnTouchOutside(true);
		brightnessDialog.setOnKeyListener(new BrightnessDialogKeyListener());
		brightnessDialog.getWindow().getAttributes().gravity=Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		brightnessDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		brightnessDialog.show();
	}
	
	class BrightnessDialogKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Any key event closes the slider. Returning false leaves the key to normal handling,
			// so a volume or back key keeps its usual effect.
			dialog.dismiss();
			return false;
		}	
	}
	
	private void showPowerMenuDialog() {
		// Shown only with a root shell or on Lollipop and later; otherwise the request does
		// nothing.
		if (RootContext.isRootShellRunning() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault_Dialog));
			// True when home was pressed within the last 3000 ms; only the non-root adapter
			// receives it.
			boolean homePressed = SystemClock.uptimeMillis() - homePressedTime < 3000;			
			if (RootContext.isRootShellRunning()) {          				
                builder.setAdapter(new PowerMenuAdapter(this), mDialogListener);
			} else {
                builder.setAdapter(new PowerAdapterNonRoot(this,homePressed), mDialogListener);
			}
			powerMenuDialog = builder.create();
			// On a locked screen the menu uses the error window type plus FLAG_SHOW_WHEN_LOCKED so
			// it appears over the keyguard.
			if (Common.isScreenLocked(this)){
				powerMenuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
				powerMenuDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} else {
				powerMenuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			powerMenuDialog.setCanceledOnTouchOutside(true);
			powerMenuDialog.setOnDismissListener(new PowerMenuDismissListener());
			powerMenuDialog.show();
		}	
	}
	
	class PowerMenuDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {	
			// The screenshot row is read at dismissal time, so it reflects the last item clicked. A
			// dialog closed without any click keeps the earlier value. It is row 2 of the root menu
			// and row 1 of the other.
			if (powerMenuDialogPosition == (RootContext.isRootShellRunning() ? 2 : 1)) {
				sendBroadcast(new Intent("com.home.taskarou.powermenu.screenshot"));
			} else {
				// Every dismissal whose remembered row is not the screenshot row ends here,
				// including cancels by touching outside.
				sendBroadcast(new Intent("com.home.taskarou.powermenu.dismissdialog"));
			}	
		}	
	}
}
