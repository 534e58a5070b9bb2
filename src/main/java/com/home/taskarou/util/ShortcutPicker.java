package com.home.taskarou.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.aiogestures.R;

import java.util.List;

/**
 * The shortcut page of ActionSelection: lists the apps' shortcut activities, runs the chosen one
 * and stores the shortcut it returns as the action of the key that ActionSelection was opened for.
 */
public class ShortcutPicker extends ListFragment {

    private static final int REQUEST_SHORTCUT = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final PackageManager pm = getActivity().getPackageManager();
        // This lists every activity that answers ACTION_CREATE_SHORTCUT. An empty list leaves the
        // page empty.
        List<ResolveInfo> shortcuts = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        setListAdapter(new ArrayAdapter<ResolveInfo>(getActivity(), R.layout.pie_shortcut_dropdown_item, shortcuts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused. Label and icon are both set every time, so no stale
                // values remain.
                View row = convertView != null ? convertView
                        : getActivity().getLayoutInflater().inflate(R.layout.pie_shortcut_dropdown_item, parent, false);
                ResolveInfo info = getItem(position);
                ((TextView) row.findViewById(R.id.pie_shortcut_label)).setText(info.loadLabel(pm));
                ((ImageView) row.findViewById(R.id.pie_shortcut_img)).setImageDrawable(info.loadIcon(pm));
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ResolveInfo info = (ResolveInfo) l.getItemAtPosition(position);
        // The explicit class means only the chosen app answers this request.
        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClassName(info.activityInfo.packageName, info.activityInfo.name);
        startActivityForResult(intent, REQUEST_SHORTCUT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, another request or an empty result leaves the stored action unchanged.
        if (requestCode != REQUEST_SHORTCUT || resultCode != Activity.RESULT_OK || data == null) return;
        Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcut == null) return;
        Activity activity = getActivity();
        // "Action" names the preference key being set. The shortcut's name is stored under it, and
        // its intent under key + "_intent".
        String key = activity.getIntent().getStringExtra("Action");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString(key, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
                .putString(key + "_intent", "short_" + shortcut.toUri(0)).commit();
        activity.finish();
        // Calling overridePendingTransition right after finish sets the closing animation.
        if (prefs.getBoolean("show_animation", true)) {
            activity.overridePendingTransition(R.anim.show, R.anim.close);
        }
    }
}
