/*
 * Three-tab pager for the picker, with tabs for applications, actions and shortcuts. Titles are
 * read from resources once, and the tab count follows the title array.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;

import com.alvovan.aiogestures.R;

class SelectionPagerAdapter extends FragmentPagerAdapter {
    private String[] titles = new String[3];

    public SelectionPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        titles[0] = c.getString(R.string.application);
        titles[1] = c.getString(R.string.action);
        titles[2] = c.getString(R.string.shortcut);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    /**
     * Each call builds a new fragment for the tab; positions outside 0 to 2 yield null.
     */
    @Override
    public Fragment getItem(int position) {
        ListFragment f = null;
        switch (position) {
            case 0:
                f = new AppPicker();
                break;
            case 1:
                f = new ActionPicker();
                break;
            case 2:
                f = new ShortcutPicker();
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
