/*
 * Lets the user choose which device keys the app handles, and add or remove custom key codes, from
 * a screen with a fragment pager and a banner ad. The options menu builds a multi-choice dialog of
 * keys the device reports, with checked states read from preferences. On OK, each label is mapped
 * back to its preference by findKey and saved, a disabled-flag value is passed to RootContext, and
 * the app is relaunched. The floating button opens a dialog that records the next key press in
 * currentKeyCode. Its Add and Remove buttons edit the "custom_key_set" string set and start
 * BlankActivity. The dialog labels are kept in array between building the dialog and handling OK.
 */
package com.alvovan.aiogestures;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.activities.BlankActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.receiver.AdminReceiver;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("CommitPrefEdits")
public class Main4Activity extends FragmentActivity {

	Main4Activity activity;

	FloatingActionButton fab;

	private AdView mAdView;

	/**
	 * Last key code captured by the custom key dialog. It is reset to 0 each time that dialog
	 * opens, so 0 means no key has been pressed yet.
	 */
	private int currentKeyCode;
	/**
	 * Field inside the custom key dialog that shows the captured key. It is replaced each time the
	 * dialog is built.
	 */
	private TextView customKey;
	
	protected SharedPreferences prefs;
	/**
	 * A single editor is shared by every write in this class, and each write is committed at once.
	 */
	protected SharedPreferences.Editor editor;
	
	protected boolean dragToBottom;

	protected DevicePolicyManager policyManager;
	protected ComponentName componentName;
	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;

	protected Handler mHandler;

	AlertDialog customKeyDialog;

	/**
	 * Does nothing, because the dialog itself writes each toggle into the boolean array passed to
	 * setMultiChoiceItems, and that array is read when OK is pressed.
	 */
	protected DialogInterface.OnMultiChoiceClickListener onChoice = new EmptyMultiChoiceListener();
	/**
	 * Labels shown by the last multi-choice dialog. onClickForMultiKey indexes it in step with the
	 * checked array.
	 */
	private CharSequence[] array;

	PagerAdapter1 mSectionsPagerAdapter;
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main4);

		mSectionsPagerAdapter = new PagerAdapter1(
				getSupportFragmentManager(), this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("210BB1C5AA938C04CF0A0E5410D44A80")
				.build();
		mAdView.loadAd(adRequest);

		// Must run before any dialog opens, because prefs and editor are first assigned here.
		initialize();

		manageFab();

	}

	private void initialize() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		componentName = new ComponentName(this, AdminReceiver.class);

		mHandler = new Handler();

		// The tracker is created only when data collection is allowed, so mGaTracker stays null
		// otherwise.
		if (Common.collectData(this)) {
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.newTracker("UA-XXXXXXXX-X");
		}
	}

	private void manageFab() {
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new FabClickListener());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added. onOptionsItemSelected ignores which item was picked and always
		// opens the key picker.
		menu.add(0, 0, 0, R.string.add_keys);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		addKeyMultiSelect();
		return true;
	}

	class FabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			addCustomKey();
		}

	}

	private void addCustomKey() {
		// Clearing the code here makes Add or Remove without a key press fall into the toast
		// branch.
		currentKeyCode = 0;
		// With a non-null root, inflate attaches the layout and returns the new LinearLayout. The
		// lookup on the next line still finds the field inside it.
		View view = LayoutInflater.from(this).inflate(
				R.layout.custom_keys_activity, new LinearLayout(this));

		customKey = (TextView) view.findViewById(R.id.customKeyField);

		// Not cancelable, and the key listener consumes Back, so only the three buttons close this
		// dialog.
		customKeyDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.add_custom_key).setView(view)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {

						// The focus key is never captured. Every other key, including Back, is
						// recorded and consumed, because returning true stops the dialog from
						// handling it.
						if (keyCode != KeyEvent.KEYCODE_FOCUS) {
							currentKeyCode = keyCode;

							// Shows the key name, a space and the code in parentheses; for
							// example, code 24 shows its name followed by "(24)".
							if (customKey != null) {
								customKey.setText((Common
										.keyToString(keyCode) + " ")
										.concat("("
												+ Integer.toString(keyCode)
												+ ")"));
							}
						}

						return true;
					}
				})
				.setNeutralButton(R.string.remove,
						new RemoveCustomKeyListener())
				.setPositiveButton(R.string.add, new AddCustomKeyListener())
				.setNegativeButton(android.R.string.cancel, null).create();

		customKeyDialog.show();

	}

	class RemoveCustomKeyListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// currentKeyCode is still 0, so no key was pressed since the dialog opened.
			if (currentKeyCode == 0) {
				AppContext
						.makeToast(getString(R.string.this_item_cannot_be_added_));
				return;
			}

			// Reads the stored codes as decimal strings, starting from an empty set if none exist
			// yet.
			Set<String> custom_key_set = prefs.getStringSet("custom_key_set",
					new HashSet<String>());

			// The entry is removed and committed before the changed set is written back under the
			// same name.
			editor.remove("custom_key_set").commit();

			custom_key_set.remove(Integer.toString(currentKeyCode));

			editor.putStringSet("custom_key_set", custom_key_set).commit();
			
			// Starts BlankActivity after the set is saved.
			startActivity(new Intent(getBaseContext(), BlankActivity.class));
			dragToBottom = true;
		}

	}

	class AddCustomKeyListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (currentKeyCode == 0) {
				AppContext
						.makeToast(getString(R.string.this_item_cannot_be_added_));
				return;
			}

			Set<String> custom_key_set = prefs.getStringSet("custom_key_set",
					new HashSet<String>());

			editor.remove("custom_key_set").commit();

			custom_key_set.add(Integer.toString(currentKeyCode));

			editor.putStringSet("custom_key_set", custom_key_set).commit();
			
			startActivity(new Intent(getBaseContext(), BlankActivity.class));
			dragToBottom = true;
		}

	}

	@Override
	protected void onDestroy() {
		if (customKeyDialog != null) {
			// Dismisses a dialog that is still showing so its window does not outlive the
			// activity.
			customKeyDialog.dismiss();
		}
		super.onDestroy();
	}

	class EmptyMultiChoiceListener implements
			DialogInterface.OnMultiChoiceClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {

		}

	}


	/**
	 * Builds labels and checked states in two passes that must use the same conditions in the same
	 * order. Entry i of one list must describe entry i of the other, and findKey later maps each
	 * label back to its preference.
	 */
	void addKeyMultiSelect() {
    	
    	boolean deviceHasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    	boolean deviceHasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    	boolean deviceHasRecents = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
    	boolean deviceHasMenu = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
    	boolean deviceHasCamera = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
		boolean deviceHasSearch = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
		boolean deviceHasCall = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);
		
		// One brightness flag controls both brightness items, so they are added or left out
		// together.
		boolean deviceHasBrightness = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_UP)
				|| KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
    	
		// Whether a navigation bar exists sets the defaults below: hardware keys default to
		// checked without one, and volume keys default to checked with one.
		boolean hasSoftKeys = Common.hasNavigationBar(this);
    	
    	ArrayList<CharSequence> item = new ArrayList<CharSequence>();
    	ArrayList<Boolean> checked = new ArrayList<Boolean>();
    	
    	if (deviceHasHome) {
    		item.add(getString(R.string.home_key));
    	}
    	
    	if (deviceHasBack) {
    		item.add(getString(R.string.back_key));
    	}
    	
		if (deviceHasRecents) {
			item.add(getString(R.string.recent_app));
		}
		
		if (deviceHasMenu) {
			item.add(getString(R.string.menu_key));
		}
		
		// Soft-key items need a navigation bar and Lollipop or later. Soft Home also needs a
		// running root shell and M or later, and soft Recents needs a root shell.
		if (hasSoftKeys && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			if (RootContext.isRootShellRunning()
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				item.add(getString(R.string.home_soft_key_));
			}
			
			item.add(getString(R.string.back_soft_key_));
			
			if (RootContext.isRootShellRunning()) {
				item.add(getString(R.string.recent_soft_key_));
			}
		} else {
			// Soft-key items are not offered here, so OK could never clear them; they are forced
			// off instead.
			editor.putBoolean("show_soft_home", false).commit();
			editor.putBoolean("show_soft_back", false).commit();
			editor.putBoolean("show_soft_recent", false).commit();
		}
		
		if (deviceHasCamera) {		
			item.add(getString(R.string.shutter_button));
		}
    	
    	if (deviceHasSearch) {
    		item.add(getString(R.string.search_key));
    	}
		
		if (deviceHasCall) {
			item.add(getString(R.string.call_key));
		}
		
		item.add(getString(R.string.set_volume_up));
		item.add(getString(R.string.set_volume_down));
		
		if (deviceHasBrightness) {
			item.add(getString(R.string.brightness_up));
			item.add(getString(R.string.brightness_down));
		}
		
		// Power is offered with a root shell or on Lollipop and later. Otherwise it is hidden and
		// its preference is forced off.
		if (RootContext.isRootShellRunning()) {
			item.add(getString(R.string.power_key));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			item.add(getString(R.string.power_key));
		} else {
			editor.putBoolean("show_power", false).commit();
		}


		// Checked states, in the same order as the items above

		if (deviceHasHome) {
			// For example, on a device without a navigation bar, Home is checked on first use;
			// with a navigation bar, volume up and down are checked instead.
			checked.add(prefs.getBoolean("show_home", !hasSoftKeys));
		}
		if (deviceHasBack) {
			checked.add(prefs.getBoolean("show_back", !hasSoftKeys));
		}
		if (deviceHasRecents) {
			checked.add(prefs.getBoolean("show_recents", !hasSoftKeys));
		}
		if (deviceHasMenu) {
			checked.add(prefs.getBoolean("show_menu", !hasSoftKeys));
		}

		if (hasSoftKeys && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (RootContext.isRootShellRunning()
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checked.add(prefs.getBoolean("show_soft_home", false));
			}
			checked.add(prefs.getBoolean("show_soft_back", false));	
			if (RootContext.isRootShellRunning()) {
				checked.add(prefs.getBoolean("show_soft_recent", false));
			}
		}
		if (deviceHasCamera) {
			checked.add(prefs.getBoolean("show_camera", false));
		}
		if (deviceHasSearch) {
			checked.add(prefs.getBoolean("show_search", false));
		}
		if (deviceHasCall) {
			checked.add(prefs.getBoolean("show_call", false));
		}
		checked.add(prefs.getBoolean("show_up", hasSoftKeys));
		checked.add(prefs.getBoolean("show_down", hasSoftKeys));
		if (deviceHasBrightness) {
			checked.add(prefs.getBoolean("show_bright_up", false));
			checked.add(prefs.getBoolean("show_bright_down", false));
		}

		if (RootContext.isRootShellRunning()) {
			checked.add(prefs.getBoolean("show_power", false));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checked.add(prefs.getBoolean("show_power", false));
		}
    	
    	// Copied into the field so the OK handler can pair each label with its checked state.
    	array = new CharSequence[item.size()];
    	item.toArray(array);
    	
    	// Has the same length as array, because both lists were filled under matching conditions.
    	final boolean[] isChecked = toPrimitiveArray(checked);
	
    	new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.add_keys))
    	.setMultiChoiceItems(array, isChecked, onChoice)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickForMultiKey(isChecked);
			}
        	
        })
    	.setNegativeButton(android.R.string.cancel, null)
    	.create().show();
    }
      
    /**
     * Unboxes each element in list order; the list holds only values from getBoolean, so none are
     * null.
     */
    private boolean[] toPrimitiveArray(final List<Boolean> booleanList) {
        final boolean[] primitives = new boolean[booleanList.size()];
        int index = 0;
        for (Boolean object : booleanList) {
            primitives[index++] = object;
        }
        return primitives;
    }
    
    private void onClickForMultiKey(final boolean[] isChecked) {

    	// Saves one preference per shown label, committing each write separately.
    	for (int i=0; i<array.length; i++) {
    		editor.putBoolean(findKey(array[i].toString()), isChecked[i]).commit();
    	}
		
		// Passes the fixed flag value when Common.shouldDisableSearch says so, otherwise 0.
		if (Common.shouldDisableSearch(getBaseContext(), false)) {
			RootContext.setDisabled(getBaseContext(), 33554432);		
		} else {
			RootContext.setDisabled(getBaseContext(), 0);
		}
		
		// Written and committed before the relaunch below.
		editor.putBoolean("do_not_reload", true).commit();
		restartPackage();

		
	}
	
	/**
	 * Compares the label against each localized string in turn and returns the first matching
	 * preference key, or null when no label matches.
	 */
	private String findKey(String label) {
		
		String key = label.equals(getString(R.string.home_key))  ? "show_home"
				: label.equals(getString(R.string.back_key)) ? "show_back"
				: label.equals(getString(R.string.home_soft_key_)) ? "show_soft_home"
				: label.equals(getString(R.string.back_soft_key_)) ? "show_soft_back"
				: label.equals(getString(R.string.recent_soft_key_)) ? "show_soft_recent"
				: label.equals(getString(R.string.recent_app)) ? "show_recents"
					
				: label.equals(getString(R.string.menu_key)) ? "show_menu"
					
				: label.equals(getString(R.string.set_volume_up)) ? "show_up"
				: label.equals(getString(R.string.set_volume_down)) ? "show_down"
					
				: label.equals(getString(R.string.brightness_up)) ? "show_bright_up"
				: label.equals(getString(R.string.brightness_down)) ? "show_bright_down"
					
				: label.equals(getString(R.string.shutter_button)) ? "show_camera"
				: label.equals(getString(R.string.search_key)) ? "show_search"
				: label.equals(getString(R.string.call_key)) ? "show_call"
					
				: label.equals(getString(R.string.power_key)) ? "show_power"
				: null;
		
	return key;
	}

	/**
	 * Finishes this screen, then starts the package's launch intent with CLEAR_TOP and
	 * RESET_TASK_IF_NEEDED.
	 */
	protected void restartPackage() {
		finish();
		
		Intent i;
		
	    i = getPackageManager().getLaunchIntentForPackage(getPackageName());
	    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	}

}
