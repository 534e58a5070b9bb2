/*
 * Application tab of the picker. It loads installed apps from a snapshot of Common.AppCache on a
 * background task, sorts them and shows them through MenuActionAdapter, which the ActionPicker tab
 * reuses for actions. A search box added as the list's header filters by label as the user types.
 * An ACTION_APP_CACHE_UPDATE broadcast reloads the list unless a load is already running. The
 * static appList holds the full sorted apps and appListAdapter is the list the adapter displays;
 * filtering rebuilds the second from the first.
 */
package com.home.taskarou.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.ApplicationInfo;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieShortcut;
import com.home.taskarou.menu.actions.PieShortcutRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppPicker extends ListFragment implements TextWatcher, AbsListView.OnScrollListener {
    /**
     * Full sorted result of the last load; filter reads it and never changes it.
     */
    static ArrayList<ApplicationInfo> appList;
    /**
     * Backing list handed to the adapter, so filter's clear and add calls change what is
     * displayed.
     */
    private static ArrayList<MenuAction> appListAdapter;
    /**
     * Static activity used by MenuActionAdapter to inflate rows and read labels; set before each
     * load and by the adapter when still unset.
     */
    public static ActionSelection mActivity;
    Runnable mRetrieveAppsRunnable;
    private SharedPreferences prefs;
    private EditText searchEt;
    private String excludeText = null;
    private RetrieveAppsAsyncTask mRetrieveApps;
    private BroadcastReceiver mBroadcastReceiver;
    private Handler mHandler;
    private MenuActionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mHandler = new Handler();
        searchEt = new EditText(getActivity());
        searchEt.addTextChangedListener(this);
        searchEt.setCursorVisible(true);
        Log.w("my", "oncreate");

        searchEt.setHint(" " + getString(R.string.search_));
        searchEt.setSingleLine();
        searchEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEt.setCursorVisible(true);
            }
        });
        // A new load starts only when none exists or the last one finished, so repeated cache
        // updates never run two loads at once.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w("my", "abortBroadcast ");

                if (ConstantValues.ACTION_APP_CACHE_UPDATE.equals(intent.getAction())) {
                    if (mRetrieveApps == null || mRetrieveApps.getStatus() == AsyncTask.Status.FINISHED) {
                        mRetrieveApps = new RetrieveAppsAsyncTask();
                        mRetrieveApps.execute();
                    }
                }
            }
        };
        mRetrieveAppsRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("my", "runnable");
                mRetrieveApps = new RetrieveAppsAsyncTask();
                mRetrieveApps.execute();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(this);
        Log.w("my", "onviewcreated");

        // Guards against adding the search box a second time to the same list.
        if (getListView().getHeaderViewsCount() == 0) {
            getListView().addHeaderView(searchEt);
            Log.w("my", "onviewcreated " + searchEt);
        }
        // Each view creation triggers a fresh load and registers the reload receiver.
        mRetrieveApps = new RetrieveAppsAsyncTask();
        mRetrieveApps.execute();
        // The receiver is registered both with the local broadcast manager and with the
        // application context; onDestroyView unregisters the second and onDestroy the first.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(mBroadcastReceiver, new IntentFilter(ConstantValues.ACTION_APP_CACHE_UPDATE));
        Log.w("my123", "onviewcreated " + getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, new IntentFilter(ConstantValues.ACTION_APP_CACHE_UPDATE)));
    }

    /**
     * Undoes the application-context registration made in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mBroadcastReceiver);
        if (mRetrieveApps != null && mRetrieveApps.getStatus() != AsyncTask.Status.FINISHED) {
            mRetrieveApps.cancel(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        searchEt.setCursorVisible(true);
        if (adapter != null && s != null)
            adapter.filter(s.toString());
    }

    /**
     * Hides the soft keyboard for whichever view has focus; without focus it does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view.getId() == getListView().getId()) {
            getListView().getFirstVisiblePosition();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads and sorts the cached app list off the UI thread, then installs the adapter on the UI
     * thread.
     */
    private class RetrieveAppsAsyncTask extends AsyncTask<Void, Void, ArrayList<MenuAction>> {
        @Override
        protected void onPreExecute() {
            mActivity = (ActionSelection) getActivity();
            Log.w("my", "onprexecute " + mActivity);
        }

        @Override
        protected ArrayList<MenuAction> doInBackground(Void... params) {
            // Works on a snapshot, so cache changes during the sort do not affect this list;
            // sorting uses ApplicationInfo's natural order. The list is shared only once sorted,
            // as filter reads it on the UI thread.
            ArrayList<ApplicationInfo> apps = new ArrayList<>(Common.AppCache.getCacheSnapshot().values());
            Collections.sort(apps);
            appList = apps;
            Log.w("my", "AppPicker.appList " + appList);
            // A copy, so filtering the displayed list never mutates appList.
            appListAdapter = new ArrayList<>(appList);
            return appListAdapter;
        }

        @Override
        public void onCancelled(ArrayList<MenuAction> menuActionList) {
        }

        @Override
        protected void onPostExecute(ArrayList<MenuAction> result) {
            Log.w("my", "result " + result);
            if (result != null && mActivity != null) {
                adapter = new MenuActionAdapter(mActivity, result);
                setListAdapter(adapter);
                prefs.edit().putBoolean("firstLoad", false).apply();
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((ActionSelection) getActivity()).onMenuActionSelected((MenuAction) l.getItemAtPosition(position));
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Renders each action as a label plus icon row, and can filter the app lists by label.
     */
    public static class MenuActionAdapter extends ArrayAdapter<MenuAction> implements Filterable {
        private SharedPreferences prefs;

        public MenuActionAdapter(ActionSelection parentActivity, List<MenuAction> appList) {
            super(parentActivity, 0, appList);
            if (mActivity == null) {
                mActivity = parentActivity;
            }
        }

        /**
         * The array form builds the adapter on the activity's base context.
         */
        public MenuActionAdapter(ActionSelection parentActivity, MenuAction[] appList) {
            super(parentActivity.getBaseContext(), 0, appList);
            if (mActivity == null) {
                mActivity = parentActivity;
            }
        }

        // Filters the app list by label
        public void filter(String charText) {
            // Matching is case-insensitive via lowercasing in the default locale. For example,
            // "Ma" becomes "ma" and keeps "Maps" and "Gmail". An empty query restores every app.
            charText = charText.toLowerCase(Locale.getDefault());
            appListAdapter.clear();

            if (charText.length() == 0) {
                appListAdapter.addAll(appList);
            } else {
                for (ApplicationInfo wp : appList) {
                    if (wp.getLabel(mActivity).toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        appListAdapter.add(wp);
                    }
                }
            }
            // Needed because the list was edited directly rather than through the adapter's own
            // methods.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            View menuActionView = null;
            if (convertView == null) {
                menuActionView = mActivity.getLayoutInflater().inflate(R.layout.pie_shortcut_dropdown_item, parent, false);
            } else {
                menuActionView = convertView;
            }
            final MenuAction menuAction = getItem(position);
            if (menuAction != null) {
                ((TextView) menuActionView.findViewById(R.id.pie_shortcut_label)).setText(menuAction.getLabel(mActivity));
                final ImageView menuActionImg = (ImageView) menuAction.getPieItem(getContext()).getView();
                final ImageView appImgView = (ImageView) menuActionView.findViewById(R.id.pie_shortcut_img);
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The icon is copied from the action's pie item view.
                appImgView.setImageDrawable(menuActionImg.getDrawable());
                // With the light theme, which defaults on for tablets, built-in action icons are
                // tinted dark gray; app icons keep their own colours.
                if (prefs.getBoolean("light_theme", Common.isTablet(getContext())) && (menuAction instanceof PieShortcutRoot || menuAction instanceof PieShortcut)) {
                    appImgView.setImageDrawable(BitmapUtils.colorize(getContext().getResources(), Color.DKGRAY, menuActionImg.getDrawable()));
                }
            }
            return menuActionView;
        }
    }

}
