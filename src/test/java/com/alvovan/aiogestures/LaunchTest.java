package com.alvovan.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app from its launcher entry, as a tap on its icon does, and prints what the first
 * screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherReachesTheMainMenuOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash screen takes its offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent()).setup().get();
        print("Splash screen", splash);
        // This advances the paused main looper's clock by 3 s, so the splash screen's delayed
        // start runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        print("Main menu", Robolectric.buildActivity(MainMenu.class, next).setup().get());
    }

    @Test
    public void launcherReachesTheMainMenuWhenTheMoreAppsDownloadFails() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcherIntent()).setup().get();
        Intent next = null;
        // This waits in real time, up to 100 × 100 ms = 10 s, for the background download to fail.
        // Each pass idles the looper to run posted results. The assert below fails if no screen
        // has started by then.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static void print(String title, Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // Hidden views are skipped, and so are their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only non-empty text is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
