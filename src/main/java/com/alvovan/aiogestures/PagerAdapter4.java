/*
 * Single-page pager adapter that always offers the tablet swipe fragment at position 0, titled
 * from the hardware_keys string. Unlike the swipe adapter, it reads no preference when it picks
 * the fragment.
 */
package com.alvovan.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.alvovan.fragment.TabletSwipeFragment;

public class PagerAdapter4 extends FragmentPagerAdapter {
    /**
     * Created once with the adapter, so getItem(0) returns this same instance each time.
     */
    private TabletSwipeFragment tabletSwipeFragment = new TabletSwipeFragment();
    String[] titles = new String[1];
    SharedPreferences prefs;

    public PagerAdapter4(FragmentManager fm, Context context) {
        super(fm);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        titles[0] = context.getString(R.string.hardware_keys);
    }

    @Override
    public Fragment getItem(int i) {
        Log.w("my", "pageAdapter1 " + i);
        // Any position other than 0 yields null.
        Fragment fragment = null;
        switch (i) {
            case 0:
                fragment = tabletSwipeFragment;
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
