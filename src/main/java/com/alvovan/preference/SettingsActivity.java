/*
 * Hosts SettingsFragment in a FragmentActivity and applies a light theme before super.onCreate
 * when light_theme is set; the flag defaults to the tablet check. Pressing the action-bar home
 * item finishes the activity about 100 ms later.
 */
package com.alvovan.preference;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.alvovan.aiogestures.R;
import com.alvovan.fragment.SettingsFragment;
import com.home.taskarou.common.Common;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends FragmentActivity {
	
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
			this.setTheme(R.style.LightTheme);
		}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_layout);
		// Every onCreate, recreation included, puts a new SettingsFragment in place of whatever
		// preference_container holds.
		getSupportFragmentManager().beginTransaction()
        .replace(R.id.preference_container, new SettingsFragment())
        .commit();
        
        getActionBar().setHomeButtonEnabled(true);
    	// The home button is enabled on every version, but the up arrow is shown only on Lollipop
    	// or later.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish is called from the Timer's thread after the delay, and the item is reported
			// as handled at once.
			new Timer().schedule(new FinishSettingsTask(), 100);
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	class FinishSettingsTask extends TimerTask {
		@Override
		public void run() {
			finish();
		}
	}
}
