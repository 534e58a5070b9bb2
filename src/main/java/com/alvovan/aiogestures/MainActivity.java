package com.alvovan.aiogestures;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.home.taskarou.common.Common;

/**
 * The phone's main screen: hard keys, swipe and status bar pages.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The screen currently in front, used by showMessage. It is set on every resume and cleared
     * only by that same instance on destroy, so destroying an older instance leaves a newer one in
     * place.
     */
    private static MainActivity sShown;

    protected SharedPreferences prefs;

    /**
     * Shows a message over the main screen, or as a toast when the main screen is not shown.
     */
    public static void showMessage(String message, int stringId) {
        // Read once, so the check and the dialog use the same instance.
        MainActivity shown = sShown;
        if (shown == null || shown.isFinishing()) {
            AppContext.makeToast(message, true);
            return;
        }
        new AlertDialog.Builder(shown).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView, or the layout inflates
        // with the default theme. Tablets default to the light theme.
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
            setTheme(R.style.LightTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.mas_pager);
        pager.setAdapter(createAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });
        // The listener fires only on page changes, so the first page is stored here.
        pageSelected(pager.getCurrentItem());
    }

    protected FragmentPagerAdapter createAdapter() {
        return new PagerAdapter(getSupportFragmentManager(), this);
    }

    /**
     * Stores the page number that ActionPicker reads (0 hard keys, 1 swipe, 2 status bar).
     */
    protected void pageSelected(int position) {
        prefs.edit().putInt("pageNumber", position).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShown = this;
    }

    @Override
    protected void onDestroy() {
        if (sShown == this) sShown = null;
        super.onDestroy();
    }
}
