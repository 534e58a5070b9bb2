/*
 * Base activity for the preference screens. onCreate opens the default shared preferences and one
 * editor that subclasses share, applies a light theme when asked, then calls the subclass hooks:
 * first addPreferenceScreen, then findPreferenceKey. On tablets it pads the preference list, and
 * pressing the action-bar home item closes the screen after a short delay.
 */
package com.alvovan.preference;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.home.taskarou.common.Common;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CustomPreference extends PreferenceActivity {
	
	protected SharedPreferences 		prefs;
	/**
	 * Created once in onCreate and kept for the activity's life, so subclasses commit through this
	 * single editor.
	 */
	protected SharedPreferences.Editor 	editor;
	
	abstract void addPreferenceScreen();
	abstract void findPreferenceKey();
	
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        
        // The light_theme flag defaults to the tablet check, so tablets start light until the flag
        // is stored. setTheme must run before super.onCreate, or the theme would not apply to the
        // window.
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
				this.setTheme(android.R.style.Theme_Material_Light_DarkActionBar);
			} else {
				this.setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
			}
		}
        
		super.onCreate(savedInstanceState);
		// addPreferenceScreen must load the preferences before findPreferenceKey looks them up by
		// key, or every lookup returns null.
		addPreferenceScreen();
		backButtonOnActionBar();
		findPreferenceKey();
		
		if (Common.isTablet(this)) {
	        // The padding is one fifteenth of the screen width on each side; for example, a width
	        // of 1080 gives 72 left and right.
	        int dp = Common.getScreenWidth(this)/15;
			ViewGroup v = (ViewGroup)getListView().getParent();
			v.setPadding(dp,0,dp,0);
		}
	}
	
	private void backButtonOnActionBar(){
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			this.getActionBar().setHomeButtonEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish is called from the Timer's own thread about 100 ms later, and the item is
			// reported as handled at once.
			new Timer().schedule(new FinishActivityTask(), 100);
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	class FinishActivityTask extends TimerTask {
		@Override
		public void run() {
			finish();
		}
	}
}
