/*
 * Starts two independent paths from onCreate: a 5000 ms handler timer that opens MainMenu and
 * finishes, and an ad request whose load callback shows the interstitial. Neither path waits for
 * the other. Pressing Back ends the whole process rather than only this activity.
 */
package com.alvovan.aiogestures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows the splash layout, launches MainMenu after 5 seconds and shows an interstitial as
 * soon as it loads.
 */
public class Alvina_MainSplashScreen extends Activity{
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        // Terminates the process, so every activity and service in it stops as well.
        System.exit(0);
    }

    /**
     * Milliseconds. The field is static but not final, so it is shared by all instances.
     */
    private static int SPLASH_TIME_OUT = 5000;
    private InterstitialAd iad;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }
  @Override
  protected void onCreate(Bundle bundle)
  {
      super .onCreate(bundle);
      setContentView(R.layout.main_play_screnn);
      new Handler().postDelayed(new LaunchMainRunnable(), SPLASH_TIME_OUT);
      iad = new InterstitialAd(this);
      iad.setAdUnitId(getString(R.string.interstitial));
      AdRequest adRequest = new AdRequest.Builder().build();
      iad.loadAd(adRequest);
      iad.setAdListener(new AdListener()
      {
          @Override
          public void onAdLoaded()
          {
              showInterstitial();
          }
      });
  }

    private void showInterstitial()
    {
        // Guards show(), which is called only from onAdLoaded.
        if (iad.isLoaded())
        {
            iad.show();
        }
    }

    class LaunchMainRunnable implements Runnable {

        @Override
        public void run() {
            Intent intent = new Intent(Alvina_MainSplashScreen.this, MainMenu.class);
            startActivity(intent);
            // Removes the splash from the back stack, so Back from MainMenu does not return here.
            finish();
        }
    }
}
