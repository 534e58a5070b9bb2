/*
 * Shows a pager of fragments from PagerAdapter2, and above or below it a banner ad loaded from the
 * layout. The ad request registers one test device.
 */
package com.alvovan.aiogestures;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Main5Activity extends FragmentActivity {

	private AdView mAdView;

    PagerAdapter2 mSectionsPagerAdapter;
    ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main5);
		
		mSectionsPagerAdapter = new PagerAdapter2(
				getSupportFragmentManager(), this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		mAdView = (AdView) findViewById(R.id.adView);
		// Built and loaded once in onCreate, with no listener attached.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("210BB1C5AA938C04CF0A0E5410D44A80")
				.build();
		mAdView.loadAd(adRequest);


	}

}
