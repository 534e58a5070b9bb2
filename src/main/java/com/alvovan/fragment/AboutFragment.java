/*
 * Shows an about screen of preferences and sends clicks on three of its entries to rating,
 * purchase or uninstall actions. onCreate loads the XML, initialize then looks the entries up by
 * key, and setListener attaches one shared listener to those found. This order matters because the
 * listener identifies the clicked entry by comparing it with those fields. onResume hides the
 * ads-removal entry when Google Play is missing, premium is stored, or the host activity has
 * flagged a problem.
 */
package com.alvovan.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;

import de.mrapp.android.preference.activity.PreferenceFragment;
import de.mrapp.android.preference.sample.TabletActivity;

@SuppressWarnings("deprecation")
public class AboutFragment extends PreferenceFragment{
	
	private static final String TAG = "PreferenceFragment";
	
	private Preference rate_feedback, remove_ads, uninstall;
	
	/**
	 * One instance serves all three entries and tells them apart by comparing against the fields
	 * filled in initialize.
	 */
	Preference.OnPreferenceClickListener mListener = new PreferenceClickListener();
	
	@Override
    public final void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.about_preferences);
        initialize(getActivity());
        setListener();
    }
	
	private void initialize(Context context){
		
		// Keys must match those in about_preferences; a missing key gives null, which setListener
		// skips.
		rate_feedback = findPreference("rate_feedback");
		remove_ads = findPreference("remove_ads");
		uninstall = findPreference("uninstall");
		
		 String version = "5.0";
         try {
             PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
            		 context.getPackageName(), 0);
             version = packageInfo.versionName;
         } catch (NameNotFoundException e) {
             e.printStackTrace();
         }
         String msg = getString(R.string.version_) + " " +version;
		
		
	}
	
	private void setListener(){
		
		if(rate_feedback != null)
			rate_feedback.setOnPreferenceClickListener(mListener);
		
		if(remove_ads != null)
			remove_ads.setOnPreferenceClickListener(mListener);
		
		if(uninstall != null)
			uninstall.setOnPreferenceClickListener(mListener);
		
	}
	
	
	class PreferenceClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			// equals against a null field is false, so an entry missing from the screen never
			// matches.
			if (preference.equals(rate_feedback)) {
				Common.rateUsActivity(getActivity());
			} else if (preference.equals(remove_ads)) {
				((TabletActivity) getActivity()).doPurchase(null);
			} else if (preference.equals(uninstall)) {
				deactivateManager();
			}
			// Returning false reports the click as unhandled, so the default preference handling
			// still runs.
			return false;
		}

	}
	
	protected void deactivateManager() {
		// Device admin is removed first because Android blocks uninstalling an app while it is an
		// active device administrator.
		CommonAction.removeDeviceAdmin(getActivity());
		Common.appUninstallation(getActivity());
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Checking on every resume picks up a premium flag stored while the fragment was paused.
		if (remove_ads != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			if (!Common.hasGooglePlay(getActivity())
					|| prefs.getBoolean("is_premium", false)
					|| TabletActivity.gotProblem) {
				getPreferenceScreen().removePreference(remove_ads);
			}
		}
	}
	
	
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    Log.d(TAG, view.toString());

	}
	
	
}
