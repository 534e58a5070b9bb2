/*
 * Single-page pager adapter that shows only the hardware-keys fragment under the hardware_keys
 * title, with the count of one taken from the titles array.
 */
package com.alvovan.aiogestures;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.alvovan.fragment.HardKeyFragment;

public class PagerAdapter1 extends FragmentPagerAdapter {
    /**
     * Created once with the adapter and returned for every request of page 0.
     */
    HardKeyFragment hardKeyFragment = new HardKeyFragment();
    String[] titles = new String[1];
    SharedPreferences prefs;

    public PagerAdapter1(FragmentManager fm, Context context) {
        super(fm);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        titles[0] = context.getString(R.string.hardware_keys);
    }

    @Override
    public Fragment getItem(int i) {
        // Stays null for any position other than 0, but with a count of one the pager requests
        // only position 0.
        Fragment fragment = null;
        Log.w("my", "pageAdapter1 " + i);
        switch (i) {
            case 0:
                fragment = hardKeyFragment;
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
