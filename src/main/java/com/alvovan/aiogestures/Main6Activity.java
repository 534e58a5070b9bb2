/*
 * Shows a pager of fragments from PagerAdapter3 and loads the layout's banner ad. It then adds a
 * second SMART_BANNER, built in code, to adLayout. AdLoadListener records whether that second ad
 * loaded, and showHideAds shows either adLayout or snackView. initialize must run before
 * manageAds, because manageAds and showHideAds read prefs.
 */
package com.alvovan.aiogestures;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.home.taskarou.common.Common;
import com.home.taskarou.receiver.AdminReceiver;

@SuppressLint("CommitPrefEdits")
public class Main6Activity extends FragmentActivity {

	private AdView mAdView;
	/**
	 * Set only by AdLoadListener, so it stays false until the ad built in code reports a result.
	 */
	private boolean adLoaded;

    PagerAdapter3 mSectionsPagerAdapter;
    ViewPager mViewPager;
    
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor editor;
	
	protected DevicePolicyManager policyManager;
	protected ComponentName componentName;
	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;

	protected Handler mHandler;
	
	protected LinearLayout snackView, adLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main6);
		
		mSectionsPagerAdapter = new PagerAdapter3(
				getSupportFragmentManager(), this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("210BB1C5AA938C04CF0A0E5410D44A80")
				.build();
		mAdView.loadAd(adRequest);

		// Assigns prefs, which manageAds reads next.
		initialize();

		manageAds();
		
	}

	class AdLoadListener extends AdListener {

		/* (non-Javadoc)
		 * @see com.google.android.gms.ads.AdListener#onAdLoaded()
		 */
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			adLoaded = true;
			showHideAds();
		}

		/* (non-Javadoc)
		 * @see com.google.android.gms.ads.AdListener#onAdFailedToLoad(int)
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			adLoaded = false;
			showHideAds();
		}

	}

	private AdListener mAdListener = new AdLoadListener();
	
	/**
	 * Switches views only for a non-premium user with Play services and the service enabled. For
	 * example, a failed load hides adLayout and shows snackView; in every other case both views
	 * keep their current visibility.
	 */
	private void showHideAds() {
		if (!prefs.getBoolean("is_premium", false)
				&& Common.hasGooglePlay(this) && Common.serviceEnabled(this)) {
			if (adLoaded) {
				adLayout.setVisibility(View.VISIBLE);
				snackView.setVisibility(View.GONE);
			} else {
				adLayout.setVisibility(View.GONE);
				snackView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void manageAds() {
		
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		snackView = (LinearLayout) findViewById(R.id.snackView);
		
		// Skips the code-built ad when the service is off, or when the user is premium and Play
		// services are present. adLoaded then stays false and showHideAds is never called.
		if (!Common.serviceEnabled(this) || (prefs.getBoolean("is_premium", false)
				&& Common.hasGooglePlay(this))) {
			return;
		}
		
		AdRequest adRequest = new AdRequest.Builder()
			.build();

		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		// The ad unit id comes from a string resource, and the listener is attached before loading
		// so both outcomes reach showHideAds.
		adView.setAdUnitId(getString(R.string.add_id));
		adView.setAdListener(mAdListener);
		adLayout.addView(adView);
		adView.loadAd(adRequest);

	}
	
	private void initialize() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		componentName = new ComponentName(this, AdminReceiver.class);

		mHandler = new Handler();

		// The tracker exists only when data collection is allowed; otherwise mGaTracker stays
		// null.
		if (Common.collectData(this)) {
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.newTracker("UA-XXXXXXXX-X");
		}
	}

}
