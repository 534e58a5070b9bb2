package com.alvovan.aiogestures;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.alvovan.preference.SettingsActivity;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;

/**
 * The main menu that the splash screens open: hard keys, swipe, status bar and settings.
 */
public class MainMenu extends Activity implements View.OnClickListener {

    /**
     * Static so a request made while another screen is in front still reaches this menu when it
     * resumes.
     */
    private static boolean shouldRecreate;

    private SharedPreferences prefs;

    /**
     * Asks the menu to recreate itself when it next resumes, as after a theme change.
     */
    public static void setShouldRecreate(boolean recreate) {
        shouldRecreate = recreate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView. Tablets default to the
        // light theme.
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
            setTheme(R.style.LightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        findViewById(R.id.menu_hard_keys).setOnClickListener(this);
        findViewById(R.id.menu_swipe).setOnClickListener(this);
        findViewById(R.id.menu_status_bar).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);
        // The "What's new" dialog shows once for each changelog version.
        if (!prefs.getBoolean(ConstantValues.CHANGELOG_VERSION, false)) {
            // The flag is stored before the dialog shows, so recreating the menu while the dialog
            // is open does not show it again.
            prefs.edit().putBoolean(ConstantValues.CHANGELOG_VERSION, true).commit();
            new ChangeLogDialog(this).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldRecreate) {
            // This is cleared before recreate(). If it stayed true, the new instance's onResume
            // would recreate again without end.
            shouldRecreate = false;
            recreate();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.menu_hard_keys) {
            openPage(0, Main4Activity.class);
        } else if (id == R.id.menu_swipe) {
            openPage(1, Main5Activity.class);
        } else if (id == R.id.menu_status_bar) {
            openPage(2, Main6Activity.class);
        } else {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    /**
     * Stores the page number that ActionPicker reads (0 hard keys, 1 swipe, 2 status bar).
     */
    private void openPage(int pageNumber, Class<? extends Activity> screen) {
        // commit writes at once, so the page number is stored before the next screen starts and
        // reads it.
        prefs.edit().putInt("pageNumber", pageNumber).commit();
        startActivity(new Intent(this, screen));
    }
}
