/*
 * Supplies a three-page pager with hardware keys, a gesture page and the status bar. The page
 * titles are fixed at construction from string resources and the "input_device" preference. The
 * fragment for the middle page is chosen from "basic_ui" each time getItem runs. The fragment
 * instances are created once per adapter and returned on every call, and getCount follows the
 * length of titles.
 */
package com.alvovan.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvovan.fragment.HardKeyFragment;
import com.alvovan.fragment.StatusBarFragment;
import com.alvovan.fragment.SwipeFragment;
import com.alvovan.fragment.TabletSwipeFragment;

public class PagerAdapter extends FragmentPagerAdapter {
    private HardKeyFragment hardKeyFragment = new HardKeyFragment();
    private SwipeFragment swipeFragment = new SwipeFragment();
    private StatusBarFragment statusBarFragment = new StatusBarFragment();
    private TabletSwipeFragment tabletSwipeFragment = new TabletSwipeFragment();
    /**
     * Its length of 3 is the page count, and positions 0 to 2 map to the cases in getItem.
     */
    private String[] titles = new String[3];
    private SharedPreferences prefs;

    PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        titles[0] = context.getString(R.string.hardware_keys);
        // Must run after prefs is assigned, because setPage reads it.
        setPage(context);
        titles[2] = context.getString(R.string.status_bar);
    }

    private void setPage(Context context) {
        // For example, input_device 1 gives the hover title, while 0, a missing key or any value
        // other than 1 or 2 gives the swipe title.
        if (prefs.getInt("input_device", 0) == 2) {
            titles[1] = context.getString(R.string.swipe_hover);
        } else if (prefs.getInt("input_device", 0) == 1) {
            titles[1] = context.getString(R.string.hover);
        } else {
            titles[1] = context.getString(R.string.swipe);
        }
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = hardKeyFragment;
                break;
            case 1:
                // A missing key counts as true, so the basic swipe page is the default.
                if (prefs.getBoolean("basic_ui", true)) {
                    fragment = swipeFragment;
                }
                else {
                    fragment = tabletSwipeFragment;
                }
                break;
            case 2:
                fragment = statusBarFragment;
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
