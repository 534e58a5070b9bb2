package be.mirenia.hidebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;

public class ToggleSystembarReceiver extends BroadcastReceiver {

	private Device device;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		long currentTime = SystemClock.uptimeMillis();
		long difference = (currentTime - prefs.getLong("triggeredTime", 0));
		if(device == null)
			device = Device.getInstance();

		// abs means a stored time from before a reboot, when uptime is smaller, does not block the
		// toggle forever.
		if (Math.abs(difference) >= 5000){
			toggleSystembar(context, intent, prefs);
			// The time is saved only when the toggle actually runs, so ignored taps do not extend
			// the 5 second lock.
			editor.putLong("triggeredTime", currentTime).commit();
		} 
	}

	/**
	 * The receiver decides from the in-memory flag, which starts false after the process starts.
	 */
	private void toggleSystembar(Context context, Intent intent, SharedPreferences prefs) {
		/* 
		 * here we toggle based on the value of isNavBarVisible:
		 * if the NavBar is visible then hide it,
		 * if the NavBar is hidden then show it,
		 * optionally with a toast message
		 */
		if(device.isNavBarVisible()) {
			// Toasts are shown unless show_toast is set to false.
			if (prefs.getBoolean("show_toast", true))
				AppContext.makeToast(context.getString(R.string.disabling_soft_keys));
			device.showSystembar(false);
		} else {
			if (prefs.getBoolean("show_toast", true))
				AppContext.makeToast(context.getString(R.string.enabing_soft_keys));
			device.showSystembar(true);
		}
	}

}
