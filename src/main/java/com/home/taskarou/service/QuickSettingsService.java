/*
 * Shows a floating quick-settings dialog of toggle buttons from a started Service and keeps each
 * button's icon and label in step with the device state. onCreate inflates the layout, gives every
 * button the same click and long-click listener, hands five buttons to their toggle controllers,
 * builds the dialog as a system alert window and registers a battery receiver and a
 * close-system-dialogs receiver. The battery receiver picks the dialog icon from the charge level
 * and is where show() is called. A Timer polls once a second and, while the screen is active,
 * posts a refresh through a main-thread Handler that redraws every button. Any dismissal
 * broadcasts DISMISS_DIALOG and stops the service, and onDestroy unregisters the receivers and
 * cancels the timer.
 */
package com.home.taskarou.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.handroid.apps.quicksettings.utils.AirplaneToggleController;
import com.handroid.apps.quicksettings.utils.BluetoothToggleController;
import com.handroid.apps.quicksettings.utils.DataConManager;
import com.handroid.apps.quicksettings.utils.GpsToggleController;
import com.handroid.apps.quicksettings.utils.PhoneRotationToggleController;
import com.handroid.apps.quicksettings.utils.WifiToggleController;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onBind returns null, so the service is only ever started. All its state lives in fields that
 * onCreate sets up and that the inner listeners, receivers, runnables and timer tasks read.
 */
public class QuickSettingsService extends Service {
		
	/**
	 * Each controller owns one button, given to it in initToggleButton, and redraws it in
	 * doOnActivityResume. DataConManager gets no button; this class draws the mobile data icon
	 * itself.
	 */
	private BluetoothToggleController mBluetoothToggleController;
	private WifiToggleController mWifiToggleController;
	private GpsToggleController mGpsToggleController;
	private PhoneRotationToggleController mPhoneRotationToggleController;
	private DataConManager mDataConManager;
	private AirplaneToggleController mAirplaneToggleController; 
	
	/**
	 * Some buttons change role with the hardware. The flashlight button becomes a mute toggle when
	 * there is no flash, the mobile button becomes an account-sync toggle when there is no mobile
	 * connection, and the keyboard button opens system Settings.
	 */
	private Button btnToggleWifi;
	private Button btnToggleBluetooth;
	private Button btnTogglePhoneRotation;
	private Button btnTogglePhoneBrightness; 
	private Button btnToggleFlashlight;
	private Button btnToggleMobileNetwork; 
	private Button btnToggleGpsSettings;
	private Button btnToggleAirPlane;
	private Button btnToggleKeyboard;
	
    /**
     * Notification to dismiss UI.
     */
    private static final String DISMISS_DIALOG = 
            "com.home.taskarou.powermenu.dismissdialog";
    
    /**
     * One instance is kept so removeCallbacks can drop a pending post before the click handler
     * posts again; fast repeated taps leave at most one queued GPS toggle.
     */
    private Runnable gpsRunnable = new GpsToggleRunnable();
    private Runnable refreshRunnable = new RefreshToggleRunnable();
	/**
	 * Created in onCreate, so it posts to the main thread. The timer thread goes through it
	 * because the buttons may only be touched on that thread.
	 */
	private Handler mHandler;
    
    /**
     * The dialog is read from the receivers, the timer tasks and onDestroy, so every use outside
     * onCreate checks it or relies on onCreate having built it.
     */
    AlertDialog.Builder builder;
    AlertDialog dialog;  
        
    /**
     * Holds two integer keys: "previous_brightness" for the no-sensor max/normal toggle and
     * "manualBrightnessLevel" for the auto/manual toggle.
     */
    private SharedPreferences prefs; 
    private SharedPreferences.Editor editor;
               
    /**
     * Registering it for the sticky battery broadcast is what first shows the dialog; see
     * BatteryInfoReceiver.
     */
    private BroadcastReceiver mBatInfoReceiver = new BatteryInfoReceiver();
    private final BroadcastReceiver mReceiver = new SystemDialogReceiver();
    private View.OnClickListener viewOnClickListener = new ToggleClickListener();
    private View.OnLongClickListener viewOnLongClickListener = new LongClickListener(); 
            
    /**
     * Set to null whenever it is cancelled, either by the screen check or by onDestroy, so the
     * null checks tell whether polling is still live.
     */
    private Timer mTimer;
   
    
	@Override
	public void onCreate() {
		super.onCreate();		
		// Shared preferences holding saved brightness levels
        	prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	// One shared editor; each write calls commit(), which saves synchronously before
        	// returning.
        	editor = prefs.edit();		    	
    	mBluetoothToggleController = new BluetoothToggleController(getApplicationContext());
        mWifiToggleController = new WifiToggleController(getApplicationContext());
        mGpsToggleController = new GpsToggleController(getApplicationContext());
        mPhoneRotationToggleController = new PhoneRotationToggleController(getApplicationContext());
        mAirplaneToggleController = new AirplaneToggleController(getApplicationContext());        
    	// Inflated with no parent because the builder below sets this view as the dialog's
    	// content.
    	View view = LayoutInflater.from(this).inflate(R.layout.quick_toggles, null, false);
        mDataConManager = new DataConManager(getApplicationContext());
        
        //initialize views
     	btnToggleWifi = (Button) view.findViewById(R.id.btn_togle_wifi);
       	btnToggleWifi.setOnClickListener(viewOnClickListener);
       	btnToggleWifi.setOnLongClickListener(viewOnLongClickListener);
        
        btnToggleBluetooth = (Button) view.findViewById(R.id.btn_togle_bluetooth);
        btnToggleBluetooth.setOnClickListener(viewOnClickListener);
       	btnToggleBluetooth.setOnLongClickListener(viewOnLongClickListener);

       	btnTogglePhoneRotation = (Button) view.findViewById(R.id.btn_togle_phone_rotation);
       	btnTogglePhoneRotation.setOnClickListener(viewOnClickListener);
       	btnTogglePhoneRotation.setOnLongClickListener(viewOnLongClickListener);
       	
       	btnToggleKeyboard = (Button) view.findViewById(R.id.btn_togle_keyboard);
       	btnToggleKeyboard.setOnClickListener(viewOnClickListener);
       	btnToggleKeyboard.setOnLongClickListener(viewOnLongClickListener);      	
       	
       	btnToggleMobileNetwork = (Button) view.findViewById(R.id.btn_togle_mobile_data);
       	btnToggleMobileNetwork.setOnClickListener(viewOnClickListener);
       	btnToggleMobileNetwork.setOnLongClickListener(viewOnLongClickListener);
       	
       	btnToggleFlashlight = (Button) view.findViewById(R.id.btn_togle_flashlight);
       	btnToggleFlashlight.setOnClickListener(viewOnClickListener);
       	btnToggleFlashlight.setOnLongClickListener(viewOnLongClickListener);
       	
       	btnTogglePhoneBrightness = (Button) view.findViewById(R.id.btn_togle_brightness);
       	btnTogglePhoneBrightness.setOnClickListener(viewOnClickListener);
       	btnTogglePhoneBrightness.setOnLongClickListener(viewOnLongClickListener);
       	
       	btnToggleGpsSettings = (Button) view.findViewById(R.id.btn_togle_gps_settings);
       	btnToggleGpsSettings.setOnClickListener(viewOnClickListener);
       	btnToggleGpsSettings.setOnLongClickListener(viewOnLongClickListener);

       	
       	btnToggleAirPlane = (Button) view.findViewById(R.id.btn_togle_airplane);       	
       	btnToggleAirPlane.setOnClickListener(viewOnClickListener);
       	btnToggleAirPlane.setOnLongClickListener(viewOnLongClickListener);
       	
       	// Each controller gets a one-element array holding only its own button. The data,
       	// flashlight, brightness and keyboard buttons are drawn by this class instead.
       	mBluetoothToggleController.initToggleButton(new Button[]{btnToggleBluetooth});
        mWifiToggleController.initToggleButton(new Button[]{btnToggleWifi});
        mGpsToggleController.initToggleButton(new Button[]{btnToggleGpsSettings});
        mPhoneRotationToggleController.initToggleButton(new Button[]{btnTogglePhoneRotation});
        mAirplaneToggleController.initToggleButton(new Button[]{btnToggleAirPlane});
           	
       	// Must be created on the thread running onCreate so its posts run on the main looper.
       	mHandler = new Handler();
	       
		// Check permission on a background thread
		new Thread(new PermissionCheckRunnable()).start();

	    // Schedule to run every second, check if screen is still active
    	// If it is, then update info
    	if (mTimer == null) {
    		// Scheduled below with no delay and a 1000 ms period, so the first refresh is posted
    		// straight away.
    		mTimer = new Timer(); 
    	}
    	
        mTimer.schedule(new ScreenActiveTimerTask(), 0, 1000);
        
        // Uses the dark Holo dialog theme.
        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setView(view);
        // The title, time included, is built once here and the refresh never rebuilds it, so it
        // shows the time the dialog was created.
        builder.setTitle(buildTitle());
 
        dialog = builder.create();
        // A Service has no activity window to attach to, so the dialog needs the system alert
        // window type; this must be set before show().
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogDismissListener());
        
        // Unregistering first means a second registration never stacks up. The
        // IllegalArgumentException thrown when the receiver was not yet registered is caught and
        // only printed.
        try {
			unregisterReceiver(this.mBatInfoReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
        // once. That calls onReceive, which sets the icon and shows the dialog.
        registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
        
        // Save previous brightness value
        int fallback = 50;
    	// Reads 50 when the setting is missing.
    	int curBrightValue = Settings.System.getInt(getBaseContext()
    				.getContentResolver(),	Settings.System.SCREEN_BRIGHTNESS, fallback);
    	// 255 is the top of the 0-255 setting range. Saving it would make the no-sensor toggle
    	// restore max to max, so a reading of 120 is stored while a reading of 255 keeps the older
    	// saved value.
    	if (curBrightValue != 255) {
    		editor.putInt("previous_brightness", curBrightValue).commit();
    	}
    	
        //listens for home menu & recent apps
        registerIntentFilter();
        
    }
        
	/**
	 * Uses the same unregister-then-register pattern as the battery receiver, so calling it twice
	 * leaves one registration.
	 */
	private void registerIntentFilter() {
		try {
			unregisterReceiver(this.mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}       
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mReceiver, filter);
	}
    
    /**
     * Tablets always answer false and so keep their labels. On other devices rotation 90 or 270
     * counts as landscape, and 0 or 180 counts as portrait.
     */
    private boolean phoneLandscape() {
    	if (Common.isTablet(this.getBaseContext())) {    		
    		return false;
    	}
    	
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		switch (wm.getDefaultDisplay().getRotation()) {	
		case Surface.ROTATION_90:
			return true;
		case Surface.ROTATION_270:
			return true;
		}
		return false;
	}
        
    /**
     * The flash state is read from the static CommonAction.flashEnabled flag, not from the camera.
     * Without a flash the same button shows the mute state instead.
     */
    private void updateFlashlightButton() {
    	if (!CommonAction.hasFlashlight(this)) {
    		// Display Toggle/Sound
    		soundIcon(this);	
    	} else {
    		if (CommonAction.flashEnabled) btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_flash_on_white_36dp, 0, 0);
    		else btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_flash_off_grey600_36dp, 0, 0);
    	}
    }
    
	/**
	 * Sets a label as well as an icon. The portrait refresh only fills empty labels, so the sound
	 * label set here is kept.
	 */
	private void soundIcon(Context c) {
        if (Common.isMute(c)) {
        	btnToggleFlashlight.setText(getString(R.string.sound_off));
        	btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_notifications_off_grey600_36dp, 0, 0);	
        } else {
        	btnToggleFlashlight.setText(getString(R.string.sound_on));
        	btnToggleFlashlight.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_notifications_white_36dp, 0, 0);
        }
    }
    
    /** Update the brightness button: auto/manual mode with a light sensor,
     * 	otherwise max/normal level
     */
    
    private void updateBrightness() {
    	// With a light sensor the icon shows the mode, auto or manual. A missing setting reads as
    	// -1, which is not automatic, so it gets the manual icon.
    	if (CommonAction.hasLightSensor(this)) {
    		int brightMode = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    		
        	if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
        		btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brightness_auto_white_36dp, 0, 0);	
        	} else {
        		btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brightness_low_white_36dp, 0, 0);
        	}
    		
    	} else {
    		// A missing setting reads as 100, which is below 255 and so shows as normal.
    		int curBrightValue = Settings.System.getInt(getBaseContext()
        			.getContentResolver(),	Settings.System.SCREEN_BRIGHTNESS, 100);
    		if (curBrightValue == 255) {
    			btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brightness_7_white_36dp, 0, 0);
    			btnTogglePhoneBrightness.setText(R.string.max);
    		} else {
    			btnTogglePhoneBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_brightness_6_white_36dp, 0, 0);
    			btnTogglePhoneBrightness.setText(R.string.normal);
    		}
    	}    	    	    	
    }

    /** Check to see if mobile connectivity exists, and set button icon accordingly
     */
   	private void updateDataNetworkButtonUI() {   		
   		// Without a mobile connection the button stands for account sync, so its icon comes from
   		// the master sync flag.
   		if (!Common.hasMobileConnection(this)) {
   			syncIcon();
   		} else {
   		   	if (mDataConManager.getMobileDataEnabled()) {
   		   		btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_signal_cellular_3_bar_white_36dp, 0, 0);
   		   	} else {
   		   		btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_signal_cellular_off_grey600_36dp, 0, 0);
   		   	}
   		}
   	}

    private void syncIcon() {
		// Both branches set the same label; only the icon shows whether master sync is on.
		if (ContentResolver.getMasterSyncAutomatically()) {
			btnToggleMobileNetwork.setText(getString(R.string.account_sync));
			btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sync_white_36dp, 0, 0);
		} else {
			btnToggleMobileNetwork.setText(getString(R.string.account_sync));
			btnToggleMobileNetwork.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sync_disabled_grey600_36dp, 0, 0);
		}  		
    }
	    
   	/**
   	 * Names the data usage screen by explicit component in the settings package. If no such
   	 * activity exists, startActivityWithDialogDismiss shows a toast and still dismisses the
   	 * dialog.
   	 */
   	private void launchMobileData() {
   		String preKitKatClass = "com.android.settings.Settings$DataUsageSummaryActivity";
   		Intent launchIntent = new Intent();
   		launchIntent.setComponent(new ComponentName("com.android.settings", preKitKatClass));
        startActivityWithDialogDismiss(launchIntent);        
   	}
   	
   	private void launchSyncSettings() {
       	Intent activityIntent = new Intent(Settings.ACTION_SYNC_SETTINGS);
       	startActivityWithDialogDismiss(activityIntent);   		
   	}
   	
   	private void launchSoundSettings() {
   		Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
   		startActivityWithDialogDismiss(intent);   		
   	}
   	
   	/**
   	 * Flips the system brightness mode. Going from automatic to manual puts back the saved manual
   	 * level: a saved 128 becomes setting 128 and window brightness 128/255*10, about 5.02. Going
   	 * to automatic, which includes an unreadable mode of -1, first saves the current level if it
   	 * is 1 or more. The context argument is used only for refreshBrightnessWindow.
   	 */
   	private void toggleAutoBrightness(Context context) {
   		ContentResolver resolver = getContentResolver();
   		boolean auto = false;
   		
   		// Toggle brightness auto state
   		int brightMode = Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    		
        if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
        	auto = true;
        	brightMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        } else {
        	brightMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        }
    	Settings.System.putInt(resolver, 
    			Settings.System.SCREEN_BRIGHTNESS_MODE, brightMode);
    	
    	
    	// -1 means nothing has been saved yet. Since only levels of 1 or more are ever stored, the
    	// check also skips an unreadable level.
    	int prevLevel = prefs.getInt("manualBrightnessLevel", -1);
    	if (auto && prevLevel >= 1) {
    		Settings.System.putInt(resolver, 
    				Settings.System.SCREEN_BRIGHTNESS, prevLevel);
    		// Scales the 0-255 setting onto the 0-10 range that refreshBrightnessWindow takes, the
    		// same scale as the 10f maximum in the click handler.
    		float brightness = ((float) prevLevel / (float) 255) * 10.0f;
    		// Set Brightness
    		CommonAction.refreshBrightnessWindow(context, brightness);
    	} else {
    		int curLevel = Settings.System.getInt(resolver, 
    				Settings.System.SCREEN_BRIGHTNESS, -1);
    		if (curLevel >= 1) {
	    		editor.putInt("manualBrightnessLevel", curLevel).commit();
    		}
    	}     
    }
   	
   	/**
   	 * Builds "h:mm" followed by a non-breaking space and the date in the "EEE, MMMM d" pattern,
   	 * marked up as HTML so the date renders smaller than the time.
   	 */
   	private Spanned buildTitle() {
   		Time t = new Time();
   		t.setToNow(); 
   		int hours = t.hour;
   		int minutes = t.minute;
   		// Padded below so that 7 minutes reads "07".
   		String mnts = Integer.toString(minutes);
   		
		String curDate = new SimpleDateFormat("EEE, MMMM d", Locale.getDefault()).format(Calendar
				.getInstance().getTime());
  
   		String formattedTitle = "";
   		// For Chinese and Japanese the day-of-month character 日 is appended after the date.
   		if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())
   				|| Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			formattedTitle = "<super><small><small>"+curDate+"日" + "<small><small><super>";
		} else {
			formattedTitle = "<super><small><small>"+curDate + "<small><small><super>";
		}
		
		if (minutes < 10) mnts = "0" + mnts;  		
		// In 12-hour format, hours above 12 are reduced, so 14:05 becomes "2:05", and hour 0 is
		// shown as 12. Hours 1 to 12 are left as they are.
		if (hours > 12 && !DateFormat.is24HourFormat(this)) hours = hours - 12;
		if (hours == 0 && !DateFormat.is24HourFormat(this)) hours = 12;
		// The non-breaking space keeps the time and the date from being split across lines.
		String title = hours + ":" + mnts + "&nbsp;" + formattedTitle;		
		return Html.fromHtml(title);
   	}
   	
	/* Try toggling device location on and off */
	@SuppressLint("InlinedApi")
	private void turnGpsOn() {
		// Writing Settings.Secure needs the WRITE_SECURE_SETTINGS permission and throws a
		// SecurityException without it. GpsToggleRunnable catches that and opens the location
		// settings screen instead.
		Settings.Secure.putInt(getContentResolver(),
		    	  Settings.Secure.LOCATION_MODE,
		    	  Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);	    	  
	}
	
	@SuppressLint("InlinedApi")
	private void turnGpsOff() {
		// "Off" here means battery-saving location mode rather than location fully disabled.
		Settings.Secure.putInt(getContentResolver(),
		    	  Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);	    	  
	}
   	
    /**
     * Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK. The dialog is
     * dismissed 400 ms later on a separate Timer thread whether or not the start worked, and that
     * dismissal stops the service through DialogDismissListener.
     */
    private void startActivityWithDialogDismiss(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppContext.makeToast(getString(R.string.cannot_start_action));
		}
		// Dismiss the dialog a little while later
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (dialog != null) dialog.dismiss();
			}
		}, 400);
    }
    
	/**
	 * Returning null means clients cannot bind; the service is only used through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(this.mBatInfoReceiver);
			unregisterReceiver(this.mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stops the once-a-second screen check so no refresh is posted after the service is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (dialog != null) dialog.dismiss();
	}
    
    /**
     * Every way the dialog closes ends here: a touch outside, the close-system-dialogs receiver,
     * the delayed dismiss tasks and onDestroy. Stopping the service means the next launch runs
     * onCreate again and builds a new dialog.
     */
    class DialogDismissListener implements DialogInterface.OnDismissListener {		
		@Override
		public void onDismiss(DialogInterface dialog) {
			Intent dismiss = new Intent(DISMISS_DIALOG);
			// Send intent to dismiss
			QuickSettingsService.this.sendBroadcast(dismiss);
			// Stop this service
			stopSelf();
		}    	
    }

    /**
     * The returned value is ignored. The call runs on its own thread, so onCreate does not wait
     * for it.
     */
    class PermissionCheckRunnable implements Runnable {
		@Override
		public void run() {
			Common.hasPermission(QuickSettingsService.this.getBaseContext());
		}
    }
    
    /**
     * Runs on the Timer's thread. Once the screen is found inactive it cancels the timer for good,
     * because nothing in this class schedules it again, so refreshes stop until a new instance is
     * created.
     */
    class ScreenActiveTimerTask extends TimerTask {
    	@Override  
        public void run() {
            if (Common.isScreenActive(QuickSettingsService.this.getBaseContext())) {
        		mHandler.post(refreshRunnable);
        	} else {
            	if (mTimer != null) {
            		mTimer.cancel();
            		mTimer = null;
            	}
            }
       }
    }
    
    /**
     * The order matters. The update calls run first and may set labels (sound, sync, max/normal),
     * and the orientation block then either clears every label or fills only the labels that are
     * still empty.
     */
    class RefreshToggleRunnable implements Runnable {
		@Override
		public void run() {
			// Refresh toggles
			mBluetoothToggleController.doOnActivityResume();
	    	mWifiToggleController.doOnActivityResume();
	    	mGpsToggleController.doOnActivityResume();
        	mPhoneRotationToggleController.doOnActivityResume();
        	mAirplaneToggleController.doOnActivityResume();
        	updateDataNetworkButtonUI();
        	updateFlashlightButton();
        	updateBrightness();
        	
        	// In landscape every label is cleared, so only the icons remain. In portrait the labels
        	// that no refresh above sets are put back here.
        	if (phoneLandscape()) {
        		btnToggleWifi.setText(null);
	           	btnTogglePhoneRotation.setText(null);
	           	btnToggleMobileNetwork.setText(null);
	           	btnToggleBluetooth.setText(null);
	           	btnToggleFlashlight.setText(null);
	           	btnTogglePhoneBrightness.setText(null);
	           	btnToggleKeyboard.setText(null);
	           	btnToggleGpsSettings.setText(null);
	           	btnToggleAirPlane.setText(null);	           	
            } else {
	            btnToggleKeyboard.setText(R.string.settings);
	            // For example, after rotating back from landscape the flashlight label is empty
	            // and gets "flashlight", but on a device without a flash soundIcon has already set
	            // a sound label, and that label stays.
	            if (TextUtils.isEmpty(btnToggleFlashlight.getText())) btnToggleFlashlight.setText(R.string.flashlight);
	            if (TextUtils.isEmpty(btnTogglePhoneBrightness.getText())) btnTogglePhoneBrightness.setText(R.string.brightness);
	            if (TextUtils.isEmpty(btnToggleMobileNetwork.getText())) btnToggleMobileNetwork.setText(R.string.mobile_data);

            }
		}	    	
    }

    /**
     * Builds a drawable name from the charge level and looks it up by name. Level 45 while
     * discharging looks up "stat_sys_battery_02_45", and while charging it looks up
     * "stat_sys_battery_02_charge_anim45". show() is called on every battery broadcast.
     */
    class BatteryInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {	
			// Get and update the battery status
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level reads as 0. A status of full is treated like charging, so it
                // also gets the charging art.
                int battLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);          
	            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
	                    || status == BatteryManager.BATTERY_STATUS_FULL;
	            
	            int resId;
	            if (isCharging) {
	            	String drawString = "drawable/stat_sys_battery_02_charge_anim" + Integer.toString(battLevel);
	            	resId = getResources().getIdentifier(drawString,
	            			null, getPackageName());
	            } else {
	            	String drawString = "drawable/stat_sys_battery_02_" + Integer.toString(battLevel);
	            	resId = getResources().getIdentifier(drawString, null,
	            			getPackageName());
	            }
	            
	            dialog.setIcon(resId);	            
	            dialog.show();
			}		
		}    	
    }

    /**
     * The system sends this action when Home or Recents is pressed. Dismissing here leads to
     * DialogDismissListener, which stops the service.
     */
    class SystemDialogReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	    		//recent apps/home menu button
	    		QuickSettingsService.this.dialog.dismiss();
	    	}		
		}
    }
    
    class ToggleClickListener implements View.OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View view) {
	        // Each case acts on its own button. The once-a-second refresh redraws the icons
	        // afterwards, apart from a few cases that update an icon straight away.
	        switch (view.getId()) {
	    		// WiFi Button
	            case R.id.btn_togle_wifi:
					// If Wifi state is changing, don't toggle for now
					if ((mWifiToggleController.getWifiState() != WifiManager.WIFI_STATE_ENABLING)
							&& (mWifiToggleController.getWifiState() != WifiManager.WIFI_STATE_DISABLING)) {
						if (mWifiToggleController.isWifiEnabled()) {
							mWifiToggleController.disableWifi();
			        	} else {
				        	mWifiToggleController.enableWifi();
			        	}
						// Disable until receiving response from service
						btnToggleWifi.setEnabled(false);
					}
	                break;
				case R.id.btn_togle_bluetooth:
					// If Bluetooth state is changing, don't toggle for now
					if ((mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_ON)
							&& (mBluetoothToggleController.getBluetoothState() != BluetoothAdapter.STATE_TURNING_OFF)) {
						if (mBluetoothToggleController.isBluetoothTurnedOn()) {
							mBluetoothToggleController.disableBluetooth();
			        	} else {
				        	mBluetoothToggleController.enableBluetooth();	
			        	}
						// Disable until receiving response from service
						btnToggleBluetooth.setEnabled(false);
					}						
	                break;
				case R.id.btn_togle_brightness:
					// With a light sensor a tap switches between auto and manual mode. Without one
					// it switches between max (255) and the level saved in onCreate.
					if (CommonAction.hasLightSensor(QuickSettingsService.this.getBaseContext())) {
						toggleAutoBrightness(QuickSettingsService.this.getBaseContext());
					} else {
						float windowBrightnessMax = 10f;
						float settingBrightnessMax = 255f;
						float brightness;
						int fallback = 50;
						int prevBrightLvl;
						// The int level is compared with 255f, which works because 255 converts to
						// float exactly.
						int curBrightLvl = Settings.System.getInt(getBaseContext()
								.getContentResolver(),	Settings.System.SCREEN_BRIGHTNESS, fallback);
						// Get previously saved brightness level and change
						if (curBrightLvl == settingBrightnessMax) {
							prevBrightLvl = prefs.getInt("previous_brightness", fallback);
							// Ensure old brightness is at least 10/255
							if (prevBrightLvl < 10) { prevBrightLvl = 10; }
							// We're trying to access an old max brightness, go with
							// default value
							else if (prevBrightLvl == 255) { prevBrightLvl = fallback; }
							Settings.System.putInt(getBaseContext().getContentResolver(), 
									Settings.System.SCREEN_BRIGHTNESS, prevBrightLvl);
							// A saved 120 gives 1200/255, about 4.71, on the 0-10 window scale; a
							// saved 5 is raised to 10 first, giving about 0.39.
							brightness = (float)(prevBrightLvl * 10) / (float)255;
						} else {
							// Set Brightness to max
							brightness = windowBrightnessMax;
							Settings.System.putInt(getBaseContext().getContentResolver(),
									Settings.System.SCREEN_BRIGHTNESS, (int) settingBrightnessMax);
						}
						
						// Set Brightness level
						CommonAction.refreshBrightnessWindow(QuickSettingsService.this.getBaseContext(), brightness);
					}
					break;
				case R.id.btn_togle_mobile_data:
					// Without a mobile connection a tap flips the master sync flag, and syncIcon
					// redraws at once rather than waiting for the next refresh.
					if (!Common.hasMobileConnection(QuickSettingsService.this.getBaseContext())) {
						if (ContentResolver.getMasterSyncAutomatically()) {ContentResolver.setMasterSyncAutomatically(false);}
						else { ContentResolver.setMasterSyncAutomatically(true); }
						syncIcon();
					} else {
						if (mDataConManager.getMobileDataEnabled()) {
							// The data state is switched directly only below Lollipop or while a
							// root shell is running; otherwise the data usage screen is opened for
							// the user.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || RootContext.isRootShellRunning()) {
								mDataConManager.switchMobileEnableState(false);
							} else {
								launchMobileData();
							}
						} else {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || RootContext.isRootShellRunning()) {
								mDataConManager.switchMobileEnableState(true);
							} else {
								launchMobileData();
							}
						}
					}
	                break;
				// Without a flash a tap toggles mute instead, and the refresh redraws the icon
				// from Common.isMute.
				case R.id.btn_togle_flashlight:
					if (!CommonAction.hasFlashlight(QuickSettingsService.this.getBaseContext())) {
						soundIcon(QuickSettingsService.this.getBaseContext());
						CommonAction.toggleMute(QuickSettingsService.this.getBaseContext(), false);
					} else {
						try { 
							// Any exception from the flash switch shows a camera-not-found toast
							// instead of failing.
							CommonAction.switchFlash(QuickSettingsService.this.getBaseContext());
						} catch (Exception e) {
							AppContext.makeToast(getString(R.string.camera_not_found_));
							e.printStackTrace();
					    }
					}
	                break;
				case R.id.btn_togle_gps_settings:
			       	// This intent is only used when the permission check fails; otherwise the
			       	// toggle is queued on the Handler.
			       	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			       	if (Common.hasPermission(QuickSettingsService.this.getBaseContext())) {
		            	mHandler.removeCallbacks(gpsRunnable);
		            	mHandler.post(gpsRunnable);
		            } else {
		            	startActivityWithDialogDismiss(intent);
		            }
					break;
				case R.id.btn_togle_phone_rotation:
					// The controller returns an int. Only 0 turns rotation on, and any other value
					// turns it off.
					if (mPhoneRotationToggleController.isPhoneRotationTurnedOn() == 0) {
						mPhoneRotationToggleController.setPhoneRotationState(true);
					} else {
						mPhoneRotationToggleController.setPhoneRotationState(false);
					}
					break;
				case R.id.btn_togle_airplane:
				   	// The delayed dismiss is scheduled before the airplane toggle runs;
				   	// RootDismissTask only closes the dialog when no root shell is running.
				   	Timer airplaneTimer = new Timer();
					airplaneTimer.schedule(new RootDismissTask(), 400);
					CommonAction.toggleAirplane(QuickSettingsService.this.getBaseContext());								
			       	break;
				case R.id.btn_togle_keyboard:
					Intent i = new Intent(Settings.ACTION_SETTINGS);
					i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivityWithDialogDismiss(i);
		        	break;
			}
		}
		
		/**
		 * With a root shell running the dialog stays open after an airplane toggle; otherwise it
		 * closes 400 ms after the tap.
		 */
		class RootDismissTask extends TimerTask {
			@Override
			public void run() {
				if (!RootContext.isRootShellRunning()) {
					if (QuickSettingsService.this.dialog != null) 
						QuickSettingsService.this.dialog.dismiss();	
				}				
			}			
		}
		
    }
    
    /**
     * Long presses mostly open the matching system settings screen and dismiss the dialog. The
     * value returned tells the framework whether the press was consumed.
     */
    class LongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			// The value stays true except after a successful flash switch. Returning false lets
			// the framework send a normal click on release, which then runs the flashlight case in
			// ToggleClickListener as well.
			boolean consumed = true;
	        switch (view.getId()) {
				case R.id.btn_togle_airplane:
				   	Timer airplaneTimer = new Timer();
					// Unlike the tap case, this dismissal does not depend on a root shell.
					airplaneTimer.schedule(new AirplaneDismissTask(), 400);
					CommonAction.goToAirplaneSetting(QuickSettingsService.this.getBaseContext());								
	                break;
	    		// WiFi Button
				case R.id.btn_togle_wifi:
			       	Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
	               	startActivityWithDialogDismiss(wifiIntent);
	                break;
				case R.id.btn_togle_bluetooth:
			       	Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
	               	startActivityWithDialogDismiss(bluetoothIntent);
	                break;
				case R.id.btn_togle_brightness:
			       	Intent brightIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
	               	startActivityWithDialogDismiss(brightIntent);
	                break;
				case R.id.btn_togle_mobile_data:
					// Opens the screen that matches the button's current role: sync settings when
					// there is no mobile connection, data usage otherwise.
					if (!Common.hasMobileConnection(QuickSettingsService.this.getBaseContext())) {
						launchSyncSettings();
					} else {
						launchMobileData();
					}
	                break;
				case R.id.btn_togle_flashlight:
					if (!CommonAction.hasFlashlight(QuickSettingsService.this.getBaseContext())) {
						launchSoundSettings();
					} else {
						try { 
							CommonAction.switchFlash(QuickSettingsService.this.getBaseContext());
							consumed = false;
						} catch (Exception e) {
							AppContext.makeToast(getString(R.string.camera_not_found_));
							e.printStackTrace();
					    }
					}
	                break;
				case R.id.btn_togle_gps_settings:
			       	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			       	startActivityWithDialogDismiss(intent);
					break;
				case R.id.btn_togle_phone_rotation:
			       	Intent rotationIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
			       	startActivityWithDialogDismiss(rotationIntent);
			       	break;
				case R.id.btn_togle_keyboard:
			       	Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
			       	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	               	startActivityWithDialogDismiss(settingsIntent);
					break;
				default:
					break;	            	
			}
			return consumed;
		}
		/**
		 * Closes the dialog 400 ms after a long press on airplane mode, whatever the root state.
		 */
		class AirplaneDismissTask extends TimerTask {
			@Override
			public void run() {
				if (QuickSettingsService.this.dialog != null) 
					QuickSettingsService.this.dialog.dismiss();	
			}			
		}

    }
    
    /**
     * Posted through mHandler, so it runs on the main thread. If writing the location mode throws
     * in either direction, the location settings screen opens and the dialog is dismissed.
     */
    class GpsToggleRunnable implements Runnable {
		@Override
		public void run() {
            if (mGpsToggleController.isGpsTurnedOn()) {
    			try {
    				turnGpsOff();                              		
    	        } catch (Exception e) {
    	        	startActivityWithDialogDismiss(
    	        			new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    	        }
             } else {
     			try {
    				turnGpsOn();                                    		
    	        } catch (Exception e) {
    	        	startActivityWithDialogDismiss(
    	        			new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    	        }
             }	
		}	    	
    }

}
