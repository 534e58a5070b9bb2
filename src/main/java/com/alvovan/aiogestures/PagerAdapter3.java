/*
 * Single-page pager adapter showing the status-bar fragment under the status_bar title, with the
 * page count of one following the titles array length.
 */
package com.alvovan.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.alvovan.fragment.StatusBarFragment;

public class PagerAdapter3 extends FragmentPagerAdapter {
    /**
     * Built once with the adapter, so every getItem(0) call returns this same instance.
     */
    private StatusBarFragment statusBarFragment = new StatusBarFragment();
    String[] titles = new String[1];
    SharedPreferences prefs;

    public PagerAdapter3(FragmentManager fm, Context context) {
        super(fm);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        titles[0] = context.getString(R.string.status_bar);
    }

    @Override
    public Fragment getItem(int i) {
        Log.w("my", "pageAdapter1 " + i);
        // Positions other than 0 fall through the switch and return null.
        Fragment fragment = null;
        switch (i) {
            case 0:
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
