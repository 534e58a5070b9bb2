/*
 * Settings screen for immersive mode. It loads its preference XML and stops ImmersiveService when
 * the improved mode is available (Lollipop or later, with permission). On every resume it rebuilds
 * the app blacklist, shows or hides preferences by API level, permission and navigation bar, and
 * resyncs an action-bar switch. The switch reflects Common.immersiveVisibility, and toggling it
 * calls CommonAction.hideBarDetection. Clicks on blacklist-related preferences stop the service
 * and force the switch off; a click on hide_after_home asks NotificationService to refresh.
 */
package com.alvovan.preference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.ImmersiveService;
import com.home.taskarou.service.NotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ImmersiveSettings extends CustomPreference {
	private CheckBoxPreference 		enable_immersive_blacklist;
	private CheckBoxPreference 		hide_after_home;
	private MultiSelectListPreference	mMulti;
	private PreferenceCategory 		immersive_category;
	private CheckBoxPreference		immersive_statusbar;
	private List<String> combinedPackageName;
	private List<String> simpleNameList;
	private String[] packageNameArray;
	private String[] simpleNameArray;
	/**
	 * One listener instance is attached to several preferences and dispatches on the clicked
	 * preference's key.
	 */
	private Preference.OnPreferenceClickListener mPreferenceClickListener = new BlacklistPreferenceClickListener();
	/**
	 * Stays null until onCreateOptionsMenu, and is set back to null below Lollipop, so each use
	 * checks it first.
	 */
	Switch actionView;
	
	/**
	 * The check listener is removed while the state is set in code, so hideBarDetection runs only
	 * on user toggles; it is attached again at the end. Passing stop as true forces the off state.
	 */
	private void setSwitch(boolean stop){
		if (actionView != null) {
			actionView.setOnCheckedChangeListener(null);
			
			// The switch shows off while immersive visibility is reported, and on otherwise.
			if(Common.immersiveVisibility(this) || stop){
				actionView.setChecked(false);
				actionView.setText(getString(R.string.off));
			} else {
				actionView.setChecked(true);
				actionView.setText(getString(R.string.on));
			}
			actionView.setOnCheckedChangeListener(new ActionSwitchCheckListener());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem toggleItem = menu.add(0, 0, 0, "Toggle");        
		toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		toggleItem.setActionView(R.layout.switch_layout);
		actionView = (Switch) toggleItem.getActionView().findViewById(R.id.switchForActionBar);
		// Below Lollipop the switch and its menu item are hidden, and the field is cleared so
		// setSwitch does nothing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			actionView.setVisibility(View.INVISIBLE);
			actionView = null;
			toggleItem.setVisible(false);
			invalidateOptionsMenu();
		}
		setSwitch(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	class ActionSwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				buttonView.setText(getString(R.string.on));
			} else {
				buttonView.setText(getString(R.string.off));
			}
			// hideBarDetection runs on both on and off changes; only the label depends on the new
			// state.
			CommonAction.hideBarDetection(buttonView.getContext());
		}
	}

	@SuppressLint("NewApi")
	private void popupBlacklist21() {
		PackageManager pm = getPackageManager();
		simpleNameList = new ArrayList<String>();
        combinedPackageName = new ArrayList<String>();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( mainIntent, 0);
        
        List<String> keyboardPackage = Common.getKeyboardList(this);
        List<String> launcherPackage = Common.getLauncherList(this);
        
        // The sort orders only the launchable apps. On Lollipop and later, keyboards and then
        // launchers are added first, in the order their lists return.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	for (String packageName : keyboardPackage) {
    			ApplicationInfo ai;
    	       	try {
    	       	    ai = pm.getApplicationInfo(packageName, 0);
    	       	} catch (final PackageManager.NameNotFoundException e) {
    	       		ai = null;
    	       	}
    	       	// A package that cannot be resolved still gets an entry, labelled "Unknown".
    	       	final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "Unknown");

    	       	simpleNameList.add(applicationName);
                combinedPackageName.add(packageName);
    		}
        	
        	for (String packageName : launcherPackage) {
    			ApplicationInfo ai;
    	       	try {
    	       	    ai = pm.getApplicationInfo(packageName, 0);
    	       	} catch (final PackageManager.NameNotFoundException e) {
    	       		ai = null;
    	       	}
    	       	final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "Unknown");

    	       	simpleNameList.add(applicationName + " (" + getString(R.string.launcher) + ")");
                combinedPackageName.add(packageName);
    		}
        }
        
		for (final ResolveInfo app : pkgAppsList) {
			final String packageName = app.activityInfo.packageName;
			final String simpleName = app.loadLabel(pm).toString();
			// On Lollipop and later, an app already added as a keyboard or launcher is skipped, so
			// it is not listed twice. Below Lollipop those lists add nothing and skip nothing.
			if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && launcherPackage.contains(packageName)) ||
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyboardPackage.contains(packageName))){
					continue;
			}
			simpleNameList.add(simpleName);
            combinedPackageName.add(packageName);
		}
		
		packageNameArray = combinedPackageName.toArray(new String[combinedPackageName.size()]);
		simpleNameArray = simpleNameList.toArray(new String[simpleNameList.size()]);

		/*** Multiselect list ***/
		Set<String> checkedValues = mMulti.getValues(); /* Get checked array from SharedPref */
		/*** Assign data to multiselect ***/
		mMulti.setEntries(simpleNameArray);
		mMulti.setEntryValues(packageNameArray);

		/*** Set array to be checked in multiselect ***/
		if(checkedValues != null){
			mMulti.setDefaultValue(checkedValues);
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	void findPreferenceKey() {
		immersive_category		= (PreferenceCategory) findPreference("immersive_category");
		// The click listener is set here at once, so immersive_statusbar must exist in the loaded
		// XML.
		immersive_statusbar 	= (CheckBoxPreference) findPreference("immersive_statusbar");
		immersive_statusbar.setOnPreferenceClickListener(mPreferenceClickListener);
		hide_after_home 		= (CheckBoxPreference) findPreference("hide_after_home");
	    mMulti 					= (MultiSelectListPreference) findPreference("immersive_blacklist_lollipop");
	    enable_immersive_blacklist = (CheckBoxPreference) findPreference("enable_immersive_blacklist");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	void addPreferenceScreen() {
		addPreferencesFromResource(R.xml.settings_immersive_preference);
		
		// Once the improved mode is available, the old service is stopped as soon as the screen
		// opens.
		if (supportImprovedImmersive()) {
			stopService(new Intent(ImmersiveSettings.this, ImmersiveService.class));
		}
	}
	
	private boolean supportImprovedImmersive(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Common.hasPermission(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		// The blacklist is rebuilt on each resume, so apps installed while the screen was away
		// appear. KitKat also builds it, though without the keyboard and launcher entries.
		if(supportImprovedImmersive() || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
			popupBlacklist21();
		}
		
		// hide_after_home stays only on Lollipop or later with permission; otherwise it is removed
		// when it was found.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if(Common.hasPermission(this)){
				immersive_category.addPreference(hide_after_home);
			} else {
				if(hide_after_home!=null){
					immersive_category.removePreference(hide_after_home);
				}
			}
		} else {
			if(hide_after_home!=null){
				immersive_category.removePreference(hide_after_home);
			}
		}

		// Without a navigation bar the option is removed and stored as false with a synchronous
		// commit, whatever the earlier branch decided.
		if(!Common.hasNavigationBar(this)){
			immersive_category.removePreference(hide_after_home);
			editor.putBoolean("hide_after_home", false).commit();
		}

		if(mMulti!=null)
			mMulti.setOnPreferenceClickListener(mPreferenceClickListener);
		if(enable_immersive_blacklist!=null)
			enable_immersive_blacklist.setOnPreferenceClickListener(mPreferenceClickListener);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			if(Common.hasPermission(this)){
				Preference known_issues = findPreference("known_issues");
				// With permission on Lollipop or later this holds, so the known_issues entry is
				// retitled to report the granted permission.
				if(supportImprovedImmersive()){
					known_issues.setTitle(R.string.permission_granted);
					known_issues.setSummary(R.string.now_you_can);
				}

				if(hide_after_home!=null)
					hide_after_home.setOnPreferenceClickListener(mPreferenceClickListener);
				
				// The blacklist toggle and its list are shown only while permission is held, and
				// removed otherwise. This is worked out again on every resume.
				immersive_category.addPreference(enable_immersive_blacklist);
				immersive_category.addPreference(mMulti);
				
				
			} else {
				if(enable_immersive_blacklist!=null)
					immersive_category.removePreference(enable_immersive_blacklist);
				if(mMulti!=null)
					immersive_category.removePreference(mMulti);
			}
		}

		// Resyncs the switch, because immersive visibility may have changed while the screen was
		// in the background.
		setSwitch(false);
	}
	
	class BlacklistPreferenceClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Any change to the blacklist, the blacklist toggle or immersive_statusbar stops
		 * ImmersiveService. On Lollipop and later it also calls enableForAll with false and shows
		 * the switch as off. hide_after_home instead sends the update_dot action to
		 * NotificationService. The click is always reported as handled.
		 */
		public boolean onPreferenceClick(Preference preference) {
			String prefKey = preference.getKey();
			if(prefKey.equals(mMulti.getKey()) || prefKey.equals(immersive_statusbar.getKey())
					|| prefKey.equals(enable_immersive_blacklist.getKey())){
				stopService(new Intent(getBaseContext(), ImmersiveService.class));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					CommonAction.enableForAll(getBaseContext(), false);
				}
				setSwitch(true);
			} else if(prefKey.equals(hide_after_home.getKey())) {
				startService(new Intent(getBaseContext(), NotificationService.class)
				.setAction("update_dot"));
			}
			return true;
		}
	}
}
