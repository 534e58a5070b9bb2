package com.home.taskarou.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.trigger.ActionRunnable;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Root-only service that reads raw touch events from an input device and turns a short tap near
 * the screen edges into a back action.
 */
public class NookTouchButtonService extends Service {
	
	/**
	 * A device index from 0 upward is appended to this prefix while the scan looks for the
	 * touchscreen node.
	 */
	private final String basicDeviceId = "/dev/input/event";
	int currentNumberOfDevice;
	private boolean keyGot;
	private boolean hasButton;
	
	private Thread mGetKeysThread;
	private static boolean mThreadRunning;
	public static boolean isServiceRunning;
	private static long currentX = 0;
	private static long currentY = 0;
	private static long upTime = 0;
	private static int xMax = 0;
	private static int yMax = 0;
	private static float statusBarRatio;
	private static String deviceName;
	private List<LowLevelKeyEventListener> mLowLevelKeyEventListenerList;
	private static final String TAG = "NookTouchButtonService";
	protected SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Handler mHandler;
	private ActionRunnable actionRunnable;
	private Runnable checkDeviceRunnable = new DeviceCheckRunnable();

	public static boolean ismThreadRunning() {
		return mThreadRunning;
	}

	// Setting false ends the event reader after its next event.
	public static void setmThreadRunning(boolean mThreadRunning) {
		NookTouchButtonService.mThreadRunning = mThreadRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static long getCurrentX() {
		return currentX;
	}

	public static long getCurrentY() {
		return currentY;
	}
	
	public static long getUpTime() {
		return upTime;
	}
	
	public static int getyMax() {
		return yMax;
	}

	public static String getDevice() {
		return deviceName;
	}
	
	/**
	 * A touch counts as a tap only if it moved less than a tenth of each axis range since the
	 * first position. Example: with xMax 1080 and yMax 1920, the limits are 108 and 192.
	 */
	public static boolean notSwipe() {
		boolean notSwipe = false;
		
		if (Math.abs(NotificationService.firstX - currentX) < (xMax/10)
				&& Math.abs(NotificationService.firstY - currentY) < (yMax/10)) {
			notSwipe = true;
		}
		
		// These ratios place the touch within the screen. A touch inside the inner area, one
		// within 300 ms of a click, or any zero coordinate or axis maximum cancels the tap. The
		// zero checks also cover the float division by a zero maximum.
		float currentXRatio = (float) currentX / (float) xMax;
		float currentYRatio = (float) currentY / (float) yMax;
		
		if ((currentXRatio > statusBarRatio && currentYRatio > statusBarRatio
				&& currentXRatio < 1f - statusBarRatio && currentYRatio < 1f - statusBarRatio)
				|| (SystemClock.uptimeMillis() - NotificationEvents.getClickedEventTime() < 300)
				|| currentX == 0 || currentY == 0 || xMax == 0 || yMax == 0) {
			notSwipe = false;
		}
		
		return notSwipe;
	}
	
	private static boolean isNumber(String str) {
	    boolean isnumber = false;
	    
	    try {
	        Integer.parseInt(str);
	        isnumber = true;
	    } catch (Exception e) {}
	    
	    return isnumber;
	}
	
	@Override
	public void onDestroy() {
		if (mHandler != null) mHandler.removeCallbacks(checkDeviceRunnable);
		mThreadRunning = false;
		isServiceRunning = false;
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Below API 21, or without a running root shell, the service stops before any listener or
		// scan is set up.
		if (!RootContext.isRootShellRunning() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {			
			stopSelf();
			return;
		}
		
		setVariables();
		checkDeviceName();
	}
	
	private void setVariables() {
		isServiceRunning = true;
		mHandler = new Handler();
		actionRunnable = new ActionRunnable(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		mLowLevelKeyEventListenerList = new Vector<LowLevelKeyEventListener>();
		// Status bar height as a share of the shorter screen side. For example, 72 / 1080 gives
		// about 0.067. If this is 0, every touch would count as inside the inner area, so 0.1 is
		// used instead.
		statusBarRatio = (float) Common.getStatusBarHeight(this)
				/ (float) Math.min(Common.getScreenHeight(this),
				Common.getScreenWidth(this));
		if (statusBarRatio == 0f) statusBarRatio = 0.1f;
	}
	
	private void checkDeviceName() {
		// The scan runs only once per process, because deviceName is static and outlives the
		// service; a later start reads the device found then.
		if (deviceName == null && mGetKeysThread == null) {
			mHandler.removeCallbacks(checkDeviceRunnable);
			mHandler.post(checkDeviceRunnable);
		} else if (deviceName != null) {
			runDetector();
		}
	}
	
	private void runDetector() {
		if (!mThreadRunning && mGetKeysThread == null) {
			mThreadRunning = true;
			mGetKeysThread = new Thread(new GetKeys());
			mGetKeysThread.start();
		}
		
		//process key events
		addLowLevelKeyEventListener(new TouchKeyListener());
	}
	
	private void touchDetector() {
		// A back action needs all five timing and position checks to pass. The last check stops it
		// from firing within a second of a pull.
		if (Common.singleTapForLollipop(this)
				&& (SystemClock.uptimeMillis() - NotificationEvents.getEventTime()) < 300
				&& notSwipe()
		        && (SystemClock.uptimeMillis() - NotificationEvents.getErrorDownTime()) < 500
		        && (SystemClock.uptimeMillis() - ActionRunnable.getPulledTime()) > 1000) {
				
			CommonAction.performBack(getBaseContext());
			actionRunnable.setData("SINGLE_TAP", 0);
			mHandler.post(actionRunnable);
		}
	}
	
	class TouchKeyListener extends LowLevelKeyEventListener {
		@Override
		void onKey(LowLevelKeyEvent evt) {
			// Linux input codes: 53 and 54 are the multitouch X and Y positions.
			if (evt.mCode == 53) {
				currentX = evt.mValue;
			} else if (evt.mCode == 54) {
				currentY = evt.mValue;
			}			
			
            // Code 330 with value 0 means the finger was lifted, on devices that report it.
            // Without it, a tracking ID (code 57) of 0xFFFFFFFF marks the same lift.
            if (hasButton && evt.mCode == 330 && evt.mValue == 0) {
            	if (NotificationEvents.isShouldCollapsePanel()) {
            		NotificationEvents.setShouldCollapsePanel(false);
    	        	RootContext.collapsePanels(getBaseContext());
            	} else {  
            		upTime = SystemClock.uptimeMillis();
	    			touchDetector();
            	}
            } else if (evt.mCode == 57 && evt.mValue == 4294967295L){
            	if (NotificationEvents.isShouldCollapsePanel()) {
            		NotificationEvents.setShouldCollapsePanel(false);
    	        	RootContext.collapsePanels(getBaseContext());
            	} else {                                   		
            		upTime = SystemClock.uptimeMillis();
		    		touchDetector();
            	}
			}
		}
    }
	
	class DeviceCheckRunnable implements Runnable  {
		@Override
		public void run() {
			// Each run tests the next event node. The command output schedules the following run,
			// so the scan moves forward only while output keeps arriving.
			if (!keyGot) {
				NookTouchButtonService.this.getDeviceName(
						currentNumberOfDevice, basicDeviceId
								.concat(Integer.toString(currentNumberOfDevice)));
				currentNumberOfDevice++;
			}
		}
	}
	
	public abstract class LowLevelKeyEventListener implements EventListener {
		abstract void onKey(LowLevelKeyEvent evt);
	}

	public class LowLevelKeyEvent extends EventObject {

		private static final long serialVersionUID = 1L;
		long mSeconds, mMicroseconds;
		int mCode,mType;
		long mValue;

		public LowLevelKeyEvent(Object source, long seconds,
				long microseconds,int type ,int scanCode, long value) {
			super(source);
			mSeconds = seconds;
			mMicroseconds = microseconds;
			mCode = scanCode;
			mValue = value;
			mType = type;
		}
		
		public long getSeconds(){
			return mSeconds;
		}
		
		public long getMicroseconds(){
			return mMicroseconds;
		}
		
		public int getScanCode(){
			return mCode;
		}
		public int getType(){
			return mType;
		}
		public long getValue(){
			return mValue;
		}

	}

	public void addLowLevelKeyEventListener(LowLevelKeyEventListener l) {
		// The duplicate check depends on object identity, because the listeners do not override
		// equals.
		if (!mLowLevelKeyEventListenerList.contains(l)) {
			mLowLevelKeyEventListenerList.add(l);
		}
	}

	public void removeKeyEventListener(LowLevelKeyEventListener l) {
		if (mLowLevelKeyEventListenerList.contains(l)) {
			mLowLevelKeyEventListenerList.remove(l);
		}
	}

	/**
	 * The Vector is iterated without locking, so changing it while an event is dispatched could
	 * throw.
	 */
	private void fireLowLevelKeyEvent(LowLevelKeyEvent evt) {
		Iterator<LowLevelKeyEventListener> listeners = mLowLevelKeyEventListenerList
				.iterator();
		while (listeners.hasNext()) {
			listeners.next().onKey(evt);
		}
	}

	/**
	 * Reads two bytes as a little-endian unsigned value. Example: bytes 0x35 and 0x00 give 53.
	 */
	private int intFromBytes(byte[] b, int o) {
		return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
	}

	/**
	 * Reads four bytes as a little-endian unsigned 32-bit value in a long, so all bits set gives
	 * 4294967295 and not -1.
	 */
	private long longFromBytes(byte[] b, int o) {
		return ((long) (b[o + 0] & 0xFF)) | ((long) (b[o + 1] & 0xFF) << 8)
				| ((long) (b[o + 2] & 0xFF) << 16)
				| ((long) (b[o + 3] & 0xFF) << 24);
	}
	
	private void getDeviceName(final int number, final String device) {
		final String command = "getevent -il " + device;

		try {
			RootTools.getShell(true).add(new Command(number,
					new String[] { command }) {
				@Override
				public void commandOutput(int id, final String line) {
					super.commandOutput(id, line);

					if (line.contains("BTN_TOUCH")) {
						hasButton = true;
					}

					// Every output line restarts the 500 ms timer for the next device. The scan
					// stops once a device reports X positions or the index reaches 99.
					if (keyGot) {
						mHandler.removeCallbacks(checkDeviceRunnable);
					} else if (currentNumberOfDevice >= 99) {
						mHandler.removeCallbacks(checkDeviceRunnable);
					} else {
						mHandler.removeCallbacks(checkDeviceRunnable);
						mHandler.postDelayed(checkDeviceRunnable, 500);

						// The first device that lists multitouch X is taken as the touchscreen.
						// Its name is saved and both axis ranges are queried.
						if ((line.contains("ABS_MT_POSITION_X"))) {
							if (device != null) {
								keyGot = true;
							}

							deviceName = device;
							
							if (Build.MODEL != null){
								editor.putString(deviceName, Build.MODEL).commit();
							}
							
							editor.putString("input_device_name", deviceName).commit();	
							
							getAxisMaxValue(deviceName,
									"ABS_MT_POSITION_X");
							getAxisMaxValue(deviceName,
									"ABS_MT_POSITION_Y");
						}
					}
				}
			});
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
	private void getAxisMaxValue(final String device,
			final String axis) {

		final String command = "getevent -il " + device + " | grep " + axis;
		
		try {
			RootTools.getShell(true).add(new Command(0, new String[] {command}) {
				@Override
				public void commandOutput(int id, final String line) {
					super.commandOutput(id, line);
					
					// Expects grep lines whose third comma-separated field is "max N". maxParts must
					// have two parts; otherwise indexing throws, and only the outer catch would
					// catch it.
					List<String> items = Arrays.asList(line.split("\\s*,\\s*"));					
					if (items.size() > 2) {
						String maxString = items.get(2);
						
						String[] maxParts = maxString.split(" ");
						String first = maxParts[0];
						String second = maxParts[1];						
						
						if (first.equals("max") && isNumber(second)) {							
							if (axis.equals("ABS_MT_POSITION_X")) {
								xMax = Integer.parseInt(second);
								
								// The event reader starts only after the X maximum is known. The Y
								// maximum may still be 0 for a short time, and notSwipe treats
								// that as no tap.
								runDetector();
							} else if (axis.equals("ABS_MT_POSITION_Y")) {
								yMax = Integer.parseInt(second);
							}
						}						
					}
				}
			});
		} catch (Exception e) {
	        e.printStackTrace();
		}
	}
	
	/**
	 * Reads the raw input_event records of the touch screen as root: seconds, microseconds, a
	 * 16-bit type, a 16-bit code and a 32-bit value, with the two time fields 4 bytes each on a
	 * 32-bit device and 8 bytes each on a 64-bit one.
	 */
	private class GetKeys implements Runnable {
		@Override
		public void run() {	
			int timeSize = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? 8 : 4;
			byte[] record = new byte[2 * timeSize + 8];
			try {
				Process reader = Runtime.getRuntime().exec(new String[] {"su", "-c", "cat " + deviceName});
				DataInputStream events = new DataInputStream(reader.getInputStream());
				while (mThreadRunning) {
					events.readFully(record);
					fireLowLevelKeyEvent(new LowLevelKeyEvent(NookTouchButtonService.this,
							longFromBytes(record, 0), longFromBytes(record, timeSize),
							intFromBytes(record, 2 * timeSize), intFromBytes(record, 2 * timeSize + 2),
							longFromBytes(record, 2 * timeSize + 4)));
				}
				reader.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mThreadRunning = false;
			mGetKeysThread = null;
		}
	}
}
