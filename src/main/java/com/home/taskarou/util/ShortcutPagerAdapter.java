/*
 * Single-tab pager that shows only the action list, titled from the action string; every position
 * yields a new ActionPicker.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvovan.aiogestures.R;

class ShortcutPagerAdapter extends FragmentPagerAdapter {
    private String[] titles = new String[1];

    public ShortcutPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        titles[0] = c.getString(R.string.action);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        return new ActionPicker();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
