/*
 * Settings screen that turns gesture triggers on and off. One master switch sets the touch and
 * stylus input flags, and eight edge and corner checkboxes each tie a screen trigger to an action.
 * A single PrefChangeListener handles every change. The master switch path writes flags, pushes
 * each trigger state to mBinder, starts the service after a delay and polls until it runs; the
 * edge path updates one trigger view and then opens ActionSelection or clears the stored action.
 * onResume rebuilds listeners, summaries, icons and the switch state from prefs, and the prefs,
 * editor and mBinder fields used throughout are inherited from BasicFragment.
 */
package com.alvovan.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Toast;

import com.alvovan.aiogestures.ProgressHUD;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.CornerTrigger;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;

import java.util.Timer;
import java.util.TimerTask;

public class SwipeFragment extends BasicFragment {
	//為了切換是否工做的辨別
	private String START_PREF = "touch_switcher";
	/**
	 * One listener instance serves the master switch and all eight edge and corner checkboxes;
	 * onPreferenceChange tells them apart by key.
	 */
	private Preference.OnPreferenceChangeListener mPrefChangeListener = new PrefChangeListener();

	//介面設定
	/**
	 * 生命週期 onCreate
	 */
	@Override
	public final void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		//把XML轉換為Perference
		addPreferencesFromResource(R.xml.phone_touch_tab);
	}

	private void enableInputDevices() {
		// Maps the stored choice to the two flags: 0 is touch only, 1 is stylus only, 2 is both.
		// Any other value leaves both flags as they were, so a stored 3 changes nothing.
		int choice = prefs.getInt("input_device", 0);
		switch (choice) {
			case 0:
				editor.putBoolean("touch_startPref", true).commit();
				editor.putBoolean("stylus_startPref", false).commit();
				break;
			case 1:
				editor.putBoolean("touch_startPref", false).commit();
				editor.putBoolean("stylus_startPref", true).commit();
				break;
			case 2:
				editor.putBoolean("touch_startPref", true).commit();
				editor.putBoolean("stylus_startPref", true).commit();
				break;
			default:
				break;
		}
		//進度指示器,轉圈圈提示使用者表示工做狀態
		mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
		// Pushes every stored edge and corner state to the bound service before it is launched;
		// with no binder this does nothing.
		refreshViews();
		// The launch runs on a timer thread 500 ms later, after the HUD is already on screen;
		// dismissTimer then polls until the service reports running.
		new Timer().schedule(new LaunchServiceTask(), 500);
		dismissTimer();
	}
	/**
	 * Created lazily by dismissTimer and cancelled and nulled in onDestroy. A cancelled Timer
	 * cannot take new tasks, so the null lets a later call create a fresh one.
	 */
	private Timer mTimer;

	//每秒檢查服務是否已啟動,啟動後關閉進度指示器
	private void dismissTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// The poll starts after one second and repeats every second until ServiceWaitTask sees the
		// service running and cancels itself. Calling this again while a poll is active adds a
		// second task to the same timer.
		mTimer.schedule(new ServiceWaitTask(), 1000, 1000);
	}
	/**
	 * Runs launchService on the Timer's own background thread, not the UI thread.
	 */
	class LaunchServiceTask extends TimerTask {
		@Override
		public void run() {
			launchService();
		}
	}
	/**
	 * Scheduled by onResume 500 ms ahead, so a HUD shown just before the screen returns is closed
	 * shortly after it.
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
	 * 啟用時開啟ACTIONSELECTION選擇動作
	 */
	private void edgeEnabled(final Preference changedPref, final Object newValue,
	                         final String extra) {

		// Unchecking deletes the stored action under the uppercase name (for example
		// "MOUSE_FIRST_LEFT") and its "_intent" companion; findCheckBox reads that same name back
		// as the summary, so the summary stays empty on the next resume.
		if (!(Boolean) newValue) {
			//若使用者點選取消啓動這個動作時,會移除並關閉,並刪除摘要資料
			editor.remove(extra).commit();
			editor.remove(extra + "_intent").commit();
			changedPref.setSummary(null);
		} else if (prefs.getBoolean("firstLoad", true)) {
			mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
			// The task uses the activity taken now, as the fragment may be detached by then.
			final Activity activity = getActivity();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Intent i = new Intent(activity, ActionSelection.class);
					// The "Action" extra carries the uppercase name, so ActionSelection knows
					// which edge or corner to store a choice for.
					i.putExtra("Action", extra);
					activity.startActivity(i);
					if (mProgressHUD != null) {
						mProgressHUD.dismiss();
					}
				}
			}, 1000);
		} else {
			Intent i = new Intent(getActivity(), ActionSelection.class);
			i.putExtra("Action", extra);
			startActivity(i);
		}
	}
	//手動關閉時採取何種作法
	private void startDisabled() {
		// Both input flags are cleared before the check below. The service is stopped only when
		// the "status_startPref" and "hard_startPref" flags are also off.
		editor.putBoolean("touch_startPref", false).commit();
		editor.putBoolean("stylus_startPref", false).commit();
		if (!prefs.getBoolean("stylus_startPref", false) && !prefs.getBoolean("status_startPref", false) && !prefs.getBoolean("hard_startPref", false)) {
			stopService();
			getActivity().sendBroadcast(new Intent("com.alvovan.aiogestures.DESTROY_VIEWS"));
		} else {
			if (!prefs.getBoolean("stylus_startPref", false))
				getActivity().sendBroadcast(new Intent("com.alvovan.aiogestures.DESTROY_VIEWS"));
		}
	}
	/**
	 * 辨別由背景後面進入前景的時候會做何種議修改
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs first so the master switch and every checkbox have their listener, summary and icon
		// before the checked state is set below.
		findPreferences();
		//Android 5.0 以下的平板使用 CheckBoxPreference,其餘使用 SwitchPreference
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
			CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
			// The switch shows on when either input flag is on, whichever input_device choice set
			// it.
			if (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false))
				startPref.setChecked(true);
			else startPref.setChecked(false);
		} else {
			SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
			if (prefs.getBoolean("touch_startPref", false) || prefs.getBoolean("stylus_startPref", false))
				startPref.setChecked(true);
			else startPref.setChecked(false);
		}
		// Overrides the state just set: with the accessibility service off, the switch always
		// shows off, even if input flags are still stored as true.
		if (!Common.isAccessibilityServiceEnabled()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
				CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
				startPref.setChecked(false);
			} else {
				SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
				startPref.setChecked(false);
			}
		}
		new Timer().schedule(new DismissHudTask(), 500);

	}
	private void findPreferences() {
		summaryForStartPref();
		findCheckBox(ConstantValues.MOUSE_FIRST_RIGHT, "MOUSE_FIRST_RIGHT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOP, "MOUSE_FIRST_TOP");
		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOM, "MOUSE_FIRST_BOTTOM");
		findCheckBox(ConstantValues.MOUSE_FIRST_LEFT, "MOUSE_FIRST_LEFT");

		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOMLEFT, "MOUSE_FIRST_BOTTOMLEFT");
		findCheckBox(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT, "MOUSE_FIRST_BOTTOMRIGHT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOPLEFT, "MOUSE_FIRST_TOPLEFT");
		findCheckBox(ConstantValues.MOUSE_FIRST_TOPRIGHT, "MOUSE_FIRST_TOPRIGHT");
	}

	//依目前啟用的輸入方式設定開關的摘要
	private void summaryForStartPref() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
			CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
			// Both flags give the combined summary, stylus alone gives the mouse summary, and
			// every other case, including both off, shows the finger swipe text.
			if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
				startPref.setSummary(R.string.swipe_plus_hover);
			} else if (prefs.getBoolean("stylus_startPref", false))
				startPref.setSummary(R.string.enable_mouse_controls);
			else
				startPref.setSummary(R.string.enable_finger_swipe);
		} else {
			SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
			startPref.setOnPreferenceChangeListener(mPrefChangeListener);
			if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
				startPref.setSummary(R.string.swipe_plus_hover);
			} else if (prefs.getBoolean("stylus_startPref", false))
				startPref.setSummary(R.string.enable_mouse_controls);
			else
				startPref.setSummary(R.string.enable_finger_swipe);
		}
	}
	//設定邊緣選項的監聽器、摘要與圖示
	private void findCheckBox(String key, String pref) {
		// The key is the preference key from ConstantValues, while pref is the uppercase name
		// under which edgeEnabled's action choice stores its summary text.
		CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(key);
		checkBox.setOnPreferenceChangeListener(mPrefChangeListener);
		checkBox.setSummary(prefs.getString(pref, null));
		changeIcon(key, checkBox);
	}

	/**
	 * 更換顏色
	 *
	 * @param key
	 */
	private void changeIcon(String key, CheckBoxPreference checkBox) {
		boolean lightTheme;
		// With no stored theme choice, tablets count as light themed and phones do not.
		lightTheme = prefs.getBoolean("light_theme", Common.isTablet(getActivity()));
		// Only the light theme recolours the icon dark grey; otherwise the icon defined in the XML
		// stays as it is.
		if (lightTheme)
			checkBox.setIcon(BitmapUtils.colorize(getResources(), Color.DKGRAY, getResources().getDrawable(iconForKey(key))));
	}
	/**
	 * @param key
	 * @return 顯示四邊與四角的ICON
	 */
	private int iconForKey(String key) {
		// Matches the lowercase keys also used by refreshViews. A key that matches none of them
		// returns 0.
		if (key.equals("mouse_first_top"))
			return R.drawable.top_section2;
		else if (key.equals("mouse_first_left"))
			return R.drawable.left_section2;
		else if (key.equals("mouse_first_right"))
			return R.drawable.right_section2;
		else if (key.equals("mouse_first_bottom"))
			return R.drawable.bottom_section2;
		else if (key.equals("mouse_first_topleft"))
			return R.drawable.upperleft;
		else if (key.equals("mouse_first_topright"))
			return R.drawable.upperright;
		else if (key.equals("mouse_first_bottomleft"))
			return R.drawable.lowerleft;
		else if (key.equals("mouse_first_bottomright"))
			return R.drawable.lowerright;
		else
			return 0;
	}

	/**
	 * 更新邊緣與角落的觸發視圖
	 */
	private void refreshViews() {
		// The lowercase pref keys hold each trigger's checked state; a key that was never stored
		// reads as false, so that trigger is sent as off.
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.RIGHT, "mouse_first_right");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.LEFT, "mouse_first_left");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM, "mouse_first_bottom");
		updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge.TOP, "mouse_first_top");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT, "mouse_first_bottomright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPLEFT, "mouse_first_topleft");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.TOPRIGHT, "mouse_first_topright");
		updateCornerViews(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT, "mouse_first_bottomleft");
	}
	/**
	 * @param type
	 * @param direction
	 */
	private void updateEdgeViews(HorizontalTrigger.HorizontalTriggerEdge direction, String type) {
		// Without a bound service the call is skipped, and the stored pref is pushed again by the
		// next refreshViews.
		if (mBinder != null) mBinder.updateHorizontalEdge(direction,prefs.getBoolean(type, false));
	}
	private void updateCornerViews(CornerTrigger.CornerTriggerEdge direction, String type) {
		if (mBinder != null) mBinder.updateCornerEdgeView(direction,prefs.getBoolean(type, false));
	}

	/**
	 * Moves the user to the Accessibility Settings section
	 *
	 */
	public static boolean gotoAccessibilitySettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean ok = true;
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ok = false;
		}
		// False only when no activity handles the accessibility settings action; the caller in
		// PrefChangeListener ignores the result.
		return ok;
	}
	/**
	 * 在此隨時更新Prefence
	 */
	class PrefChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference change, Object newValue) {
			String key = change.getKey();
			// This flag is the method's return value: true lets Android store the new value, false
			// rejects it and leaves the preference unchanged.
			boolean toast = false;
			// Three outcomes for the master switch: turning it off stores the change, turning it
			// on without the accessibility service rejects it and opens system settings, and
			// turning it on with the service enables the inputs and stores the change.
			if (key.equals(START_PREF)) {
				boolean b = (Boolean) newValue;
				if (!b) {
					toast = true;
					startDisabled();
				} else if (!Common.isAccessibilityServiceEnabled()) {
					Toast.makeText(getActivity(), "Please 'ON' All In One Gestures Service. ", Toast.LENGTH_LONG).show();
					gotoAccessibilitySettings(getContext());
					return false;
				} else {
					enableInputDevices();
					toast = true;
				}
			} else {
				// Each branch first updates the live trigger view when a binder exists, then
				// stores or clears that trigger's action. A key outside these eight still reaches
				// the steps below.
				if (key.equals(ConstantValues.MOUSE_FIRST_LEFT)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.LEFT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_LEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_RIGHT)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.RIGHT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_RIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOP)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.TOP,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_TOP");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOM)) {
					if (mBinder != null) {
						mBinder.updateHorizontalEdge(HorizontalTrigger.HorizontalTriggerEdge.BOTTOM,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_BOTTOM");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPLEFT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPLEFT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_TOPLEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_TOPRIGHT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.TOPRIGHT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_TOPRIGHT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMLEFT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMLEFT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_BOTTOMLEFT");
				} else if (key.equals(ConstantValues.MOUSE_FIRST_BOTTOMRIGHT)) {
					if (mBinder != null) {
						mBinder.updateCornerEdgeView(CornerTrigger.CornerTriggerEdge.BOTTOMRIGHT,(Boolean) newValue);
					}
					edgeEnabled(change, newValue, "MOUSE_FIRST_BOTTOMRIGHT");
				}
				if (prefs.getBoolean("show_animation", true))
					getActivity().overridePendingTransition(R.anim.show, R.anim.close);
				// Every edge or corner change records "do_recreate" and returns true, so the
				// checkbox state is always stored.
				editor.putBoolean("do_recreate", true).commit();
				toast = true;
			}
			return toast;
		}
	}
	/**
	 * Polls once a second on mTimer's thread until TaskarouService reports it is running.
	 */
	class ServiceWaitTask extends TimerTask {
		@Override
		public void run() {
			if (TaskarouService.isServiceRunning()) {
				// Only this task stops; mTimer is left to the UI thread, which reuses or cancels it.
				cancel();
				new Thread(new HudDismissRunnable()).start();
			}
		}

		/**
		 * Waits one more second on its own thread, so the poll timer's thread is not blocked,
		 * before closing the HUD.
		 */
		class HudDismissRunnable implements Runnable {
			@Override
			public void run() {
				Common.sleepThread(1000);
				if (mProgressHUD != null) mProgressHUD.dismiss();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling mTimer stops any poll still waiting for the service, so it cannot touch the
		// HUD after the fragment is destroyed.
		unbindKM();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
