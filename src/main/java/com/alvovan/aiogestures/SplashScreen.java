/*
 * Routes the launch to one of two screens, where the isTablet boolean resource picks
 * TabletActivity and otherwise MainActivity. The splash then finishes, so back does not return to
 * it.
 */
package com.alvovan.aiogestures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.mrapp.android.preference.sample.TabletActivity;

public class SplashScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (getResources().getBoolean(R.bool.isTablet)) {
            intent = new Intent(SplashScreen.this, TabletActivity.class);
        }
        else {
            intent = new Intent(SplashScreen.this, MainActivity.class);
        }
        // Removes the transition animation from the hand-off.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
