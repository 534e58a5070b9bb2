/*
 * Acts as a one-shot dispatcher: it reads the intent action and runs the matching operation. The
 * operations are alt-tab preparation, launching an app or shortcut string stored in default
 * preferences, sending a broadcast, setting this window's brightness, requesting device-admin
 * rights, or opening the camera. It then finishes straight away.
 */
package com.alvovan.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.receiver.AdminReceiver;

public class BlankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = getIntent();
		String action = intent.getAction();

		// A null or unrecognised action falls straight through to finish(), so the activity just
		// closes.
		if (action != null) {
			if (action.equals("altTab"))
				CommonAction.prepareAltTab(this);
			else if (action.equals("parseApp"))
				CommonAction.runApplication(sharedPreferences.getString("parsed_application", null), this);
			else if (action.equals("parseShortcut"))
				CommonAction.runShortcut(sharedPreferences.getString("parsed_shortcut", null), this);
			else if (action.equals("toggleService"))
				sendBroadcast(new Intent("com.alvovan.aiogestures.MINIMIZE_TRIGGERS"));
			else if (action.equals("changeBrightness")) {
				// A missing extra gives 0. The brightness applies only to this activity's window,
				// which finish() closes right after.
				float value = intent.getFloatExtra("brightnessValue", 0);
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = value;
				getWindow().setAttributes(lp);
			} else if (action.equals("acquireLock")) {
				ComponentName cn = new ComponentName(this, AdminReceiver.class);
				Intent lockIntent = Common.devicePolicyIntent(cn);
				startActivityForResult(lockIntent, 0);
			} else if (action.equals("takePhoto")) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePictureIntent, 0);
			}
		}
		// Reached on every path, including after the two startActivityForResult calls, so this
		// activity never waits for a result.
		finish();
	}
}
