/*
 * Action tab of the picker: lists the built-in actions a gesture can be bound to and hands the
 * tapped one to the hosting ActionSelection activity. onCreate picks the root or non-root action
 * set and then drops the entries that don't apply. Which entries go depends on root, power-menu
 * and S Pen support, the Android version, and whether the hard-key page is the one being edited. A
 * touch listener added once the list exists records the input source and tool type of each press
 * into preferences.
 */
package com.home.taskarou.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieShortcut;
import com.home.taskarou.menu.actions.PieShortcutRoot;

import de.mrapp.android.preference.sample.TabletActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionPicker extends ListFragment {

    public static ActionSelection mActivity;

    private String mAction;
    static MenuAction passedMenuAction;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Walks backwards so that removing an item never shifts an index still to be checked. Matching
     * is by localized label, and every entry with that label is dropped.
     */
    private static void removalLoop(Context context, ArrayList<MenuAction> al, String s) {
        for (int i = al.size() - 1; i >= 0; i--) {
            if (al.get(i).getLabel(context).equals(s)) {
                al.remove(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAction = getActivity().getIntent().getStringExtra("Action");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = prefs.edit();
        // Launches made to create a home-screen shortcut are tagged "from_shortcut" in place of
        // any passed action.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getActivity().getIntent().getAction())) {
            mAction = "from_shortcut";
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        MenuAction[] menuActions = RootContext.isRootShellRunning() ? PieShortcutRoot.values() : PieShortcut.values();
        ArrayList<MenuAction> actions = new ArrayList<>(Arrays.asList(menuActions));
        // The shutter button is dropped from every list.
        removalLoop(getActivity(), actions, getActivity().getString(R.string.shutter_button));
        if (!RootContext.isRootShellRunning()) {
            if (!Common.powerMenuAvailable(getActivity()))
                removalLoop(getActivity(), actions, getActivity().getString(R.string.power_menu));
            if (!Common.hasSpen(getActivity()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                removalLoop(getActivity(), actions, getActivity().getString(R.string.screen_shot));
        }

        // On tablets the hard-key settings are page 2 of TabletActivity; on phones they are saved
        // page 0. Only that page keeps the "no action" entry.
        boolean onHardKeyPage;
        if (Common.isTablet(getActivity())) {
            onHardKeyPage = TabletActivity.getCurrentPage() == 2;
        } else {
            onHardKeyPage = prefs.getInt("pageNumber", 1) == 0;
        }
        if (!onHardKeyPage)
            removalLoop(getActivity(), actions, getActivity().getString(R.string.no_action));

        // Alt-tab is hidden on API 21, 22 and 23.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            removalLoop(getActivity(), actions, getActivity().getString(R.string.alt_tab));

        final ArrayAdapter<MenuAction> adapter = new AppPicker.MenuActionAdapter((ActionSelection) getActivity(), actions);
        setListAdapter(adapter);
    }

    /**
     * The host activity must be an ActionSelection, as the cast shows.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((ActionSelection) getActivity()).onMenuActionSelected((MenuAction) l.getItemAtPosition(position));
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Returns false so the list still handles the touch and its clicks.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                editor.putString("getSource", Integer.toString(event.getSource())).commit();
                editor.putString("getToolType", Integer.toString(event.getToolType(0))).commit();
            }
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here, after the fragment's list view exists.
        getListView().setOnTouchListener(mTouchListener);
    }

}
