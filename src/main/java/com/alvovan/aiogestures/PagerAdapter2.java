/*
 * Single-page pager adapter for the swipe page, titled with the swipe string. The "basic_ui"
 * preference, read at the moment getItem is called, decides which fragment fills that page. Both
 * candidate fragments are built with the adapter, so switching returns an existing instance.
 */
package com.alvovan.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.alvovan.fragment.SwipeFragment;
import com.alvovan.fragment.TabletSwipeFragment;

public class PagerAdapter2 extends FragmentPagerAdapter {
    private SwipeFragment swipeFragment = new SwipeFragment();
    String[] titles = new String[1];
    private TabletSwipeFragment tabletSwipeFragment = new TabletSwipeFragment();
    SharedPreferences prefs;

    public PagerAdapter2(FragmentManager fm, Context context) {
        super(fm);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        titles[0] = context.getString(R.string.swipe);
    }

    @Override
    public Fragment getItem(int i) {
        Log.w("my", "pageAdapter1 " + i);
        // Null is returned for any position other than 0.
        Fragment fragment = null;
        switch (i) {
            case 0:
                // The default is true, so with no stored value the basic SwipeFragment is used,
                // and false selects the tablet variant.
                if (prefs.getBoolean("basic_ui", true)) {
                    fragment = swipeFragment;
                } else {
                    fragment = tabletSwipeFragment;
                }
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public String getPageTitle(int i) {
        return titles[i];
    }
}
