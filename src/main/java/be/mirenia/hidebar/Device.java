/*
 * Hides or shows the system navigation bar through root commands, using one enum instance whose
 * fields hold the window views, handler and runnables that its inner classes share. initialize
 * must store a context first; showSystembar then builds that state lazily, briefly pins the screen
 * orientation, restarts the system UI process and, on a separate thread, dismisses a non-secure
 * keyguard. When hiding, it also adds an invisible overlay whose layouts are watched to notice the
 * bar coming back, at which point the overlay is removed and RootContext.hideStock is called with
 * false.
 */
package be.mirenia.hidebar;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.stericson.RootTools.RootTools;

import java.util.Iterator;
import java.util.List;

/**
 * Code to hide or show the systembar.
 */
public enum Device {
	INSTANCE;
	private static final String TAG = "Device";
	private boolean mNavbarVisible;
	private WindowManager mWM;
	private LayoutParams inputLayoutParams;
	private LayoutParams fixedLayoutParams;
	private View mInput;
	private View fixedInput;
	private Context mAppContext;
	private KeyguardManager keyguardManager;
	private Handler mHandler;
	/**
	 * Set once the watched overlay has been seen at full screen height, so a later, shorter layout
	 * is read as the bar returning.
	 */
	private boolean shouldRestore;
	private Runnable addInputRunnable;
	private Runnable doWhenRestoreRunnable;
	private Runnable removeFixedInputRunnable;
	private Runnable dismissKeyguard;
	private SharedPreferences prefs;

	public static Device getInstance() {
		return INSTANCE;
	}

	/**
	 * Must run before showSystembar, since initVariables and every runnable read mAppContext.
	 */
	public void initialize(Context context) {
		INSTANCE.mAppContext = context;
	}


	public boolean isNavBarVisible() {
		return mNavbarVisible;
	}

	/**
	 * The runnable fields are created by initVariables on the first call.
	 */
	public void showSystembar(boolean show) {
		// get some handy variables
		initVariables();
		hideNavBarOnly(show);
	}

	/**
	 * forceOrientation reads mWM, mHandler and fixedLayoutParams, so initVariables must run first.
	 * addInputRunnable is posted rather than run, so on the handler's own thread the overlay is
	 * added only after this method has issued the kill and hideStock.
	 */
	private void hideNavBarOnly(boolean show) {
		//force orientation 
		forceOrientation();
		if(show) {
			//show navbar, just kill the systemui and run our runnable variable
			hideBarMethod(mAppContext);
		} else {
			mHandler.post(addInputRunnable);
			// hide navbar, kill the systemui and run our runnable variable
			hideBarMethod(mAppContext);
			// we hide the stock navigation bar
			RootContext.hideStock(mAppContext, true);
		}

		mNavbarVisible = show;
	}

	private void hideBarMethod(Context context) {
		// restart the system ui, then try to dismiss the keyguard
	        killNavBar(context);

		new Thread(dismissKeyguard).start();
	}

	/**
	 * With busybox the process is killed by name; otherwise its pid is looked up among running
	 * services, and no command is sent when getPid returns -1.
	 */
	private void killNavBar(Context context) {
		if(RootTools.isBusyboxAvailable())
		{
			RootContext.commandCapture(context, "busybox killall com.android.systemui");     			
		} else {
			if(getPid(mAppContext) > 0) {			
				RootContext.commandCapture(context, "kill " + getPid(mAppContext));    		
			}
		}    
	}

	private void initVariables() {
		// prevent some really dumb NPEs.....
		if(prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		if(mHandler == null)
			mHandler = new Handler();
		if(mInput == null) {
			mInput = new View(mAppContext);
		}
		if(mWM == null)
			mWM = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

		// Zero width and full height keep this window invisible, and SCREEN_ORIENTATION_LOCKED
		// holds the current orientation while it is attached.
		if(fixedLayoutParams == null) {
			fixedLayoutParams = new LayoutParams();
			fixedLayoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
			fixedLayoutParams.gravity = android.view.Gravity.LEFT;
			fixedLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			fixedLayoutParams.width = 0;
			fixedLayoutParams.height = LayoutParams.MATCH_PARENT;
			fixedLayoutParams.format = PixelFormat.TRANSPARENT;
			fixedLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		}
		// Same invisible strip without the orientation lock, so its height follows the space the
		// system bars leave, which restoreDetector compares with the screen height.
		if(inputLayoutParams == null) {
			inputLayoutParams = new LayoutParams();
			inputLayoutParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
			inputLayoutParams.gravity = android.view.Gravity.LEFT;
			inputLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
			inputLayoutParams.width = 0;
			inputLayoutParams.height = LayoutParams.MATCH_PARENT;
			inputLayoutParams.format = PixelFormat.TRANSPARENT;
		}
		if(addInputRunnable == null) {
			addInputRunnable = new AddInputViewRunnable();
			doWhenRestoreRunnable = new RemoveInputViewRunnable();
			removeFixedInputRunnable = new RemoveFixedInputRunnable();
			dismissKeyguard = new UnlockKeyguardRunnable();
		}
	}

	private void forceOrientation() {
		// add an invisible view that locks the current screen orientation
		if (fixedInput == null) {
			fixedInput = new View(mAppContext);

			mWM.addView(fixedInput, fixedLayoutParams);
			mHandler.removeCallbacks(removeFixedInputRunnable);
			// remove it again 10 seconds later
			mHandler.postDelayed(removeFixedInputRunnable, 10000);
		}
	}
	/**
	 * Example: on a 1920-pixel-high display an overlay of height 1920 marks the bar as gone; a
	 * later layout at 1776 then schedules the restore 100 ms ahead, replacing any pending one so a
	 * burst of layouts runs it once.
	 */
	private void restoreDetector(View fullView) {
		//to get screen height
		int screenHeight = mAppContext.getResources().getDisplayMetrics().heightPixels;
		if(fullView != null && screenHeight <= fullView.getHeight()) {
			shouldRestore = true;
		} else {
			if(shouldRestore) {
				mHandler.removeCallbacks(doWhenRestoreRunnable);
				mHandler.postDelayed(doWhenRestoreRunnable, 100);
			}
		}
	}

	/**
	 * Height comes before width, and each axis is scaled on its own: a 100x50 bitmap asked for
	 * height 200 and width 100 is scaled by 1 across and 4 down.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}

	private int getPid(Context context) {

		int id = -1;
		ActivityManager activityManager =
				(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {
			// Returns the pid of the first running service whose class is SystemUIService, or -1
			// if none matches.
			List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(9999);
			if (services != null) {
				Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();
				while (true) {
					if (!iterator.hasNext())
						break;
					ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
					if (!"com.android.systemui.SystemUIService".equals(serviceInfo.service.getClassName()))
						continue;
					id = serviceInfo.pid;
					break;
				}
			}
		}

		return id;
	}

	class AddInputViewRunnable implements Runnable {

		@Override
		public void run() {
			// This restore, 10 seconds ahead, runs even if the layout listener never sees the bar
			// return.
			mHandler.removeCallbacks(doWhenRestoreRunnable);
			mHandler.postDelayed(doWhenRestoreRunnable, 10000);
			mWM.addView(mInput, inputLayoutParams);
			//we should detect when the navbar is gone and reappears
			mInput.getViewTreeObserver()
			.addOnGlobalLayoutListener(new RestoreDetectorListener());
		}

		class RestoreDetectorListener implements ViewTreeObserver.OnGlobalLayoutListener {

			@Override
			public void onGlobalLayout() {
				restoreDetector(mInput);
			}
		}
	}

	class RemoveInputViewRunnable implements Runnable {

		@Override
		public void run() {
			// Clearing shouldRestore stops further layouts from scheduling a restore; nulling
			// mInput makes initVariables create a fresh view next time.
			shouldRestore = false;
			if (mInput != null) {
				mWM.removeView(mInput);
				mInput = null;
			}
			if(!mNavbarVisible) {
				RootContext.hideStock(mAppContext, false);
			}
		}
	}
	/**
	 * Runs on the thread hideBarMethod starts, so the sleeps do not block mHandler's thread;
	 * secure keyguards are left untouched.
	 */
	class UnlockKeyguardRunnable implements Runnable {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if(keyguardManager == null)
				keyguardManager = (KeyguardManager) mAppContext.getSystemService(Context.KEYGUARD_SERVICE);
	        // wait up to 100 times 50 ms for the keyguard to lock, then unlock it
			if(!keyguardManager.isKeyguardSecure()) {
				for(int i=100; i>0; i--) {
					if(keyguardManager.isKeyguardLocked()) {
		        		RootContext.unlock(mAppContext);
		        		// remove the orientation view 3 seconds later
						mHandler.removeCallbacks(removeFixedInputRunnable);
						mHandler.postDelayed(removeFixedInputRunnable, 3000);
						return;
		        	}
        			Common.sleepThread(50);
				}
				return;
			}

		}
	}

	class RemoveFixedInputRunnable implements Runnable {

		@Override
		public void run() {
			if (fixedInput != null) {
				mWM.removeView(fixedInput);
				fixedInput = null;
			}
		}
	}

}
