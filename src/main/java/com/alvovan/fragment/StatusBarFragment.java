/*
 * Runs a preference screen that sets up status-bar gestures (single tap, double tap, long press at
 * the top, lockscreen and navbar taps) and starts or stops the touch detector service behind them.
 * onCreate inflates the XML and looks up preferences along either the pre-Lollipop or the
 * Lollipop-and-later path, and onResume refreshes summaries, icons and enabled states from stored
 * prefs. Every preference uses one PreferenceChangeHandler, which stores or clears the chosen
 * action, opens ActionSelection and may set checkIfRunning. The next onResume then waits behind a
 * progress HUD until the detector thread reports it is running, and onStop stops the detector once
 * its gestures or start toggle are off.
 */
package com.alvovan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.Toast;

import com.alvovan.activities.BlankActivity;
import com.alvovan.aiogestures.ProgressHUD;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.NookTouchButtonService;
import com.home.taskarou.util.ActionSelection;
import com.stericson.RootTools.RootTools;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields for the gesture rows are filled by only one lookup path: long_press_top,
 * lockscreen_tap, navbar_double_tap and trigger_position by findPreferences21, double_tap_checkbox
 * and double_tap_right by findPreferences. The other path leaves them null.
 */
public class StatusBarFragment extends BasicFragment {
	private static final String TAG = "StatusBarFragment";
	private static String START_PREF = "status_startPref";
	private CheckBoxPreference single_tap;
	private CheckBoxPreference lockscreen_tap;
	private CheckBoxPreference navbar_double_tap;
	private CheckBoxPreference double_tap;
	private CheckBoxPreference long_press_top;
	private CheckBoxPreference double_tap_checkbox, double_tap_right;
	private boolean showDouble;
	private PreferenceCategory basic_category;
	private PreferenceCategory combo_category;
	private ListPreference trigger_position;
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new PreferenceChangeHandler();
	/**
	 * Set when single_tap or long_press_top is turned on, and cleared by the next onResume after
	 * it has used it.
	 */
	boolean checkIfRunning;
	private Handler mHandler;
	Timer timer;

	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.status_bar_tabs);
		PreferenceCategory navbar_category = (PreferenceCategory) findPreference("navbar_category");
		// The condition uses <=, so on API 21 itself the navbar category is removed as well. The
		// stored flag is forced to false so that a gesture with no visible row stays off.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP || !Common.hasNavigationBar(getActivity())) {
			if (navbar_category != null) {
				this.getPreferenceScreen().removePreference(navbar_category);
			}
			editor.putBoolean("navbar_double_tap", false).commit();
		}
		// The lookup must run after the navbar category is removed: findPreference then no longer
		// finds navbar_double_tap, and the field stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			findPreferences21();
		} else {
			findPreferences();
		}
		mHandler = new Handler();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			initStatusBar21();
			changeIcon21();
		} else {
			initStatusBar();
			changeIcon();
		}
		// On pre-Lollipop tablets the start toggle is a CheckBoxPreference and otherwise a
		// SwitchPreference, matching the lookup paths. A cast that does not match the XML type
		// throws ClassCastException. setChecked(false) also persists the value.
		if (!Common.isAccessibilityServiceEnabled()) {			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
				CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
				startPref.setChecked(false);
			}else{
				SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
				startPref.setChecked(false);
			}
		}
		// The HUD is shown only when a root shell is running, because only then can the detector
		// start. ServiceWaitRunnable dismisses it.
		if (checkIfRunning) {
			checkIfRunning = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (RootContext.isRootShellRunning()) {
					mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
					new Thread(new ServiceWaitRunnable()).start();
				}
			}
		} else {
			// With nothing to wait for, any HUD left open, for example by statusBarEnabled, is
			// dismissed after 500 ms on a Timer thread.
			new Timer().schedule(new DismissHudTask(), 500);
		}
	}

	@Override
	public void onStop() {
		// The detector is stopped before super.onStop, while getActivity() is still usable for
		// stopService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopDetectorService();
		}
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindKM();
	}

	/**
	 * Reads status_startPref from storage and checks the service's static running flag, so a
	 * second call while the service runs does nothing.
	 */
	private void startStatusBarDetector() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!NookTouchButtonService.isServiceRunning && prefs.getBoolean("status_startPref", false)) {
				getActivity().startService(new Intent(getActivity(), NookTouchButtonService.class));
			}
		}
	}

	/**
	 * Stops the detector only if it is running and either the start toggle is off or neither
	 * single_tap nor long_press_top is enabled.
	 */
	private void stopDetectorService() {
		boolean startOff = !prefs.getBoolean("status_startPref", false);
		boolean tapGesturesOff = !prefs.getBoolean("single_tap", false) && !prefs.getBoolean("long_press_top", false);
		if (NookTouchButtonService.isServiceRunning && (startOff || tapGesturesOff)) {
			NookTouchButtonService.setmThreadRunning(false);
			try {
				getActivity().stopService(new Intent(getActivity(), NookTouchButtonService.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void changeIcon() {
		// light_theme defaults to whether the device is a tablet. When it is on, the icons are
		// tinted dark gray.
		if (prefs.getBoolean("light_theme", Common.isTablet(getActivity()))) {
			setTintedIcon(single_tap, R.drawable.single_tap);
			setTintedIcon(double_tap_checkbox, R.drawable.doubleclick);
		}
	}

	/**
	 * The drawable is colorized even when checkbox is null, and a null row is then skipped.
	 */
	private void setTintedIcon(Preference checkbox, int id) {
		Drawable drawable = BitmapUtils.colorize(getResources(), Color.DKGRAY,
				getResources().getDrawable(id));
		if (checkbox != null) {
			checkbox.setIcon(drawable);
		}
	}

	/**
	 * Unchecking removes the stored action under extra and extra + "_intent" (for "SINGLE_TAP"
	 * these are SINGLE_TAP and SINGLE_TAP_intent) and clears the summary. Checking opens
	 * ActionSelection with extra as the "Action" extra.
	 */
	private void statusBarEnabled(Preference preference, Object newValue, final String extra) {
		if (!((Boolean) newValue)) {
			editor.remove(extra).commit();
			editor.remove(extra + "_intent").commit();
			preference.setSummary(null);
		} else {
			// While firstLoad is true, the picker opens after a 1 second delay behind a HUD. This
			// method does not change firstLoad.
			if (prefs.getBoolean("firstLoad", true)) {
				mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
				// The task uses the activity taken now, as the fragment may be detached by then.
				final Activity activity = getActivity();
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						Intent intent = new Intent(activity, ActionSelection.class);
						intent.putExtra("Action", extra);
						activity.startActivity(intent);
						if (mProgressHUD != null) {
							mProgressHUD.dismiss();
						}
					}
				}, 1000);
			} else {
				Intent intent = new Intent(getActivity(), ActionSelection.class);
				intent.putExtra("Action", extra);
				startActivity(intent);
			}
		}

	}

	/**
	 * Views are torn down and the service stopped only when stylus, touch and hard start toggles
	 * are all off. If any one is on, for example hard_startPref, nothing happens.
	 */
	private void startDisabled() {
		boolean stylusOff = !prefs.getBoolean("stylus_startPref", false);
		boolean touchAndHardKeysOff = !(prefs.getBoolean("touch_startPref", false)
				|| prefs.getBoolean("hard_startPref", false));

		if (stylusOff && touchAndHardKeysOff) {
			getActivity().sendBroadcast(new Intent("com.alvovan.aiogestures.DESTROY_VIEWS"));
			stopService();
		}
	}

	private void initStatusBar() {
		// Summaries show the action names stored under the upper-case keys, or nothing when none
		// are stored.
		single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
		single_tap.setTitle(R.string.single_tap);
		double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
		double_tap_right.setSummary(prefs.getString("DOUBLE_TAP_RIGHT", null));
		// showDouble is set only by the change handler, so on a fresh fragment it is false. Then
		// the double-tap rows are removed whenever double_tap_checkbox is unchecked.
		if (showDouble) {
			if (double_tap_checkbox.isChecked()) {
				combo_category.addPreference(double_tap);
				combo_category.addPreference(double_tap_right);
				single_tap.setEnabled(false);
			}
		} else {
			if (!double_tap_checkbox.isChecked()) {
				if (double_tap != null)
					combo_category.removePreference(double_tap);
				if (double_tap_right != null)
					combo_category.removePreference(double_tap_right);
			}
		}
		// single_tap and double_tap_checkbox exclude each other: a checked one disables the other.
		if (single_tap.isChecked()) {
			double_tap_checkbox.setEnabled(false);
		} else {
			double_tap_checkbox.setEnabled(true);
		}
		if (double_tap_checkbox.isChecked()) {
			single_tap.setEnabled(false);
		} else {
			single_tap.setEnabled(true);
		}
		if (!double_tap_checkbox.isChecked()) {
			single_tap.setEnabled(true);
		}
	}

	/**
	 * Pre-Lollipop lookup. Every row found here shares mPrefChangeListener, which tells them apart
	 * by key.
	 */
	private void findPreferences() {
		if (Common.isTablet(getActivity())) {
			CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		}else{
			SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		}
		single_tap = (CheckBoxPreference) findPreference("single_tap");
		double_tap_checkbox = (CheckBoxPreference) findPreference("double_tap_checkbox");
		double_tap = (CheckBoxPreference) findPreference("double_tap");
		double_tap_right = (CheckBoxPreference) findPreference("double_tap_right");
		single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap_checkbox.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap_right.setOnPreferenceChangeListener(mPrefChangeListener);
		basic_category = (PreferenceCategory) findPreference("basic_category");
		combo_category = (PreferenceCategory) findPreference("combo_category");
	}

	private void changeIcon21() {
		if (prefs.getBoolean("light_theme", Common.isTablet(getActivity()))) {
			setTintedIcon(single_tap, R.drawable.single_tap);
			setTintedIcon(double_tap, R.drawable.doubleclick);
			setTintedIcon(long_press_top, R.drawable.long_press);
			setTintedIcon(lockscreen_tap, R.drawable.doubleclick);
			setTintedIcon(navbar_double_tap, R.drawable.doubleclick);
		}
	}

	/**
	 * Lollipop-and-later refresh. lockscreen_tap and navbar_double_tap may be null or detached, so
	 * they are guarded.
	 */
	private void initStatusBar21() {
		single_tap.setSummary(prefs.getString("SINGLE_TAP", null));
		if (lockscreen_tap != null)
			lockscreen_tap.setSummary(prefs.getString("LOCKSCREEN_TAP", null));
		if (navbar_double_tap != null)
			navbar_double_tap.setSummary(prefs.getString("NAVBAR_DOUBLE_TAP", null));
		double_tap.setSummary(prefs.getString("DOUBLE_TAP", null));
		long_press_top.setSummary(prefs.getString("LONG_PRESS_TOP", null));
		refreshSingleAndDouble();
	}

	private void findPreferences21() {
		SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
		startPref.setOnPreferenceChangeListener(mPrefChangeListener);
		single_tap = (CheckBoxPreference) findPreference("single_tap");
		single_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		lockscreen_tap = (CheckBoxPreference) findPreference("lockscreen_tap");
		lockscreen_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		// The lockscreen category is removed only after lockscreen_tap was looked up, so the field
		// still holds its row.
		PreferenceCategory lock_category = (PreferenceCategory) findPreference("lockscreen_category");
		if (lock_category != null) {
			this.getPreferenceScreen().removePreference(lock_category);
		}
		navbar_double_tap = (CheckBoxPreference) findPreference("navbar_double_tap");
		if (navbar_double_tap != null)
			navbar_double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		double_tap = (CheckBoxPreference) findPreference("double_tap");
		double_tap.setOnPreferenceChangeListener(mPrefChangeListener);
		basic_category = (PreferenceCategory) findPreference("basic_category");
		long_press_top = (CheckBoxPreference) findPreference("long_press_top");
		long_press_top.setOnPreferenceChangeListener(mPrefChangeListener);
		trigger_position = (ListPreference) findPreference("trigger_position");
		if (trigger_position != null) {
			trigger_position.setOnPreferenceChangeListener(mPrefChangeListener);
			// Only "left", "center" and "right" map to a summary. Any other value leaves the XML
			// summary in place.
			String val = trigger_position.getValue();
			if (val.equals("left")) {
				trigger_position.setSummary(getString(R.string.left_side_of));
			} else if (val.equals("center")) {
				trigger_position.setSummary(getString(R.string.center_side_of));
			} else if (val.equals("right")) {
				trigger_position.setSummary(getString(R.string.right_side_of));
			}
		}
	}

	/**
	 * Keeps at most one of single_tap and double_tap checked. If both are checked, both are
	 * unchecked and enabled. If neither is, both are enabled. If only single_tap is checked,
	 * double_tap is disabled and unchecked. setChecked persists these values.
	 */
	private void refreshSingleAndDouble() {
		if (single_tap.isChecked() && double_tap.isChecked()) {
			single_tap.setEnabled(true);
			single_tap.setChecked(false);
			double_tap.setEnabled(true);
			double_tap.setChecked(false);
		} else if (!single_tap.isChecked() && !double_tap.isChecked()) {
			single_tap.setEnabled(true);
			double_tap.setEnabled(true);
		} else {
			if (single_tap.isChecked()) {
				double_tap.setEnabled(false);
				double_tap.setChecked(false);
			} else if (double_tap.isChecked()) {
				single_tap.setEnabled(false);
				single_tap.setChecked(false);
			}
		}
	}

	/**
	 * Runs off the UI thread and polls once a second until the service's thread flag turns true.
	 * It then dismisses the HUD one second later on another thread.
	 */
	class ServiceWaitRunnable implements Runnable {
		public void run() {
			while (!NookTouchButtonService.ismThreadRunning()) {
				Common.sleepThread(1000);
			}
			new Thread(new HudDismissRunnable()).start();
		}

		class HudDismissRunnable implements Runnable {
			public void run() {
				Common.sleepThread(1000);
				if (mProgressHUD != null) {
					mProgressHUD.dismiss();
				}
			}
		}
	}

	/**
	 * Returning false rejects the change, so the row keeps its old state. Returning true lets the
	 * framework persist newValue after this method.
	 */
	class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String prefKey = preference.getKey();

			if (prefKey.equals(START_PREF)) {
				// Turning the start toggle on requires the accessibility service. Without it, a
				// toast is shown, the accessibility settings are opened and the change is
				// rejected.
				if (!((Boolean) newValue).booleanValue()) {
					startDisabled();
				} else {
					if(!Common.isAccessibilityServiceEnabled()){
						Toast.makeText(getActivity(), "Please 'ON' All In One Gestures Service. ", Toast.LENGTH_LONG).show();
						SwipeFragment.gotoAccessibilitySettings(getContext());
						return false;
					}
					new LongPressAsyncTask(getActivity()).execute();
				}
			} else if (prefKey.equals("single_tap")) {
				// On Lollipop and later, enabling single tap needs a running root shell. The
				// detector start also depends on status_startPref being stored as on.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && ((Boolean) newValue).booleanValue()) {
					if (RootContext.isRootShellRunning()) {
						startStatusBarDetector();
					} else {
						Common.displayMessage(getActivity(), R.string.failed_to_acquire_root_access);
						return false;
					}
				}
				statusBarEnabled(preference, newValue, "SINGLE_TAP");
				// Makes the next onResume, usually after returning from ActionSelection, wait for
				// the detector thread.
				if (((Boolean) newValue).booleanValue()) {
					checkIfRunning = true;

				}
			} else if (prefKey.equals("double_tap")) {
				statusBarEnabled(preference, newValue, "DOUBLE_TAP");
			} else if (prefKey.equals("lockscreen_tap")) {
				statusBarEnabled(preference, newValue, "LOCKSCREEN_TAP");
			} else if (prefKey.equals("navbar_double_tap")) {
				statusBarEnabled(preference, newValue, "NAVBAR_DOUBLE_TAP");
			} else if (prefKey.equals("trigger_position")) {
				Log.d(TAG, newValue.toString());
				if (newValue.equals("left")) {
					preference.setSummary(getString(R.string.left_side_of));
				} else if (newValue.equals("center")) {
					preference.setSummary(getString(R.string.center_side_of));
				} else if (newValue.equals("right")) {
					preference.setSummary(getString(R.string.right_side_of));
				}
			} else if (prefKey.equals("long_press_top")) {
				// Without a root shell the change is rejected and no message is shown. Only
				// checking this row reaches statusBarEnabled.
				if (((Boolean) newValue).booleanValue()) {
					if (RootContext.isRootShellRunning()) {
						startStatusBarDetector();
					} else {
						return false;
					}
					statusBarEnabled(preference, newValue, "LONG_PRESS_TOP");
				}
				if (((Boolean) newValue).booleanValue()) {
					checkIfRunning = true;
				}
			} else if (prefKey.equals("double_tap_checkbox")) {
				// Unchecking the double-tap switch also unchecks both double-tap rows and removes
				// their stored actions and intents.
				if (((Boolean) newValue).booleanValue()) {
					showDouble = true;
				} else {
					double_tap.setChecked(false);
					double_tap_right.setChecked(false);
					editor.remove("DOUBLE_TAP").commit();
					editor.remove("DOUBLE_TAP_intent").commit();
					editor.remove("DOUBLE_TAP_RIGHT").commit();
					editor.remove("DOUBLE_TAP_RIGHT_intent").commit();
					showDouble = false;
				}
			} else if (prefKey.equals("double_tap_right")) {
				statusBarEnabled(preference, newValue, "DOUBLE_TAP_RIGHT");
			}
			// For every key except the start toggle, including keys matched by no branch,
			// BlankActivity is started from a Timer thread 10 ms later.
			if (!prefKey.equals(START_PREF)) {
				new Timer().schedule(new StartBlankActivityTask(), 10);
			}
			// show_animation defaults to true.
			if (prefs.getBoolean("show_animation", true)) {
				getActivity().overridePendingTransition(R.anim.show, R.anim.close);
			}
			// Runs after every accepted change, so the notification reflects the new settings.
			Common.updateNotificationService(getActivity());
			return true;
		}

		class StartBlankActivityTask extends TimerTask {
			@Override
			public void run() {
				startActivity(new Intent(getActivity(), BlankActivity.class));
			}
		}
	}

	/**
	 * Runs on a Timer thread and does nothing when no HUD is set.
	 */
	class DismissHudTask extends TimerTask {
		@Override
		public void run() {
			if (mProgressHUD != null) {
				mProgressHUD.dismiss();
			}
		}
	}

	/**
	 * Started when the start toggle is turned on. It shows its own HUD, separate from
	 * mProgressHUD, for the length of the background work.
	 */
	class LongPressAsyncTask extends AsyncTask<URL, Integer, String> {
		private Context mContext;
		private boolean hasRoot;
		private ProgressHUD localProgress;

		public LongPressAsyncTask(Context context) {
			this.mContext = context;

		}

		protected void onPreExecute() {
			localProgress = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
		}

		/**
		 * The three sleeps add at least 1.5 seconds. Root counts as available when any of four
		 * checks passes, tried in order from the stored device_has_root flag to RootTools,
		 * stopping at the first true.
		 */
		protected String doInBackground(URL... params) {
			Common.sleepThread(500);
			launchService();
			if (prefs.getBoolean("device_has_root", false)
					|| RootContext.isRootShellRunning()
					|| Common.isRootAvailable() || RootTools.isRootAvailable()) {
				hasRoot = true;
			}
			Common.sleepThread(500);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				// With no root and no saved "input_device_name", single_tap and long_press_top are
				// removed from the basic category, since those gestures cannot be detected.
				// Otherwise both are added back. The list is changed on the UI thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!hasRoot && prefs.getString("input_device_name", null) == null) {
							if (long_press_top != null) {
								basic_category.removePreference(long_press_top);
							}
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								if (single_tap != null) {
									basic_category.removePreference(single_tap);
								}
							}
						} else {
							basic_category.addPreference(long_press_top);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
								basic_category.addPreference(single_tap);
							}
						}
					}
				});
				// Runs on the background thread and does not wait for the posted runnable above.
				// It reads single_tap and long_press_top from storage.
				if (prefs.getBoolean("single_tap", false)
						|| prefs.getBoolean("long_press_top", false)) {
					startStatusBarDetector();
				}
			}
			Common.sleepThread(500);
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground and closes the HUD that onPreExecute opened.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (localProgress != null) {
				localProgress.dismiss();
			}
		}
	}

}
