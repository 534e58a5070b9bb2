/*
 * Drives a settings screen for tablet edge swipes: twelve section checkboxes, three per screen
 * edge, plus a master start preference that turns touch or stylus input on or off. Checking a
 * section enables its edge through mBinder and opens an ActionSelection picker. Unchecking it
 * removes the stored action and may disable the edge. onResume looks up every preference, attaches
 * one shared listener, and restores titles, icons, summaries and the rule that a middle section is
 * usable only when both outer ones of its edge are checked. Timer threads dismiss the shared
 * progress HUD once the service reports running.
 */
package com.alvovan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.alvovan.activities.BlankActivity;
import com.alvovan.aiogestures.ProgressHUD;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.trigger.HorizontalTrigger;
import com.home.taskarou.util.ActionSelection;

import java.util.Timer;
import java.util.TimerTask;

public class TabletSwipeFragment extends BasicFragment {
    /**
     * Named by edge and section 1 to 3, filled only by findPreferences; manageHint, refreshViews
     * and titleAndIcon dereference them, so findPreferences must run first.
     */
    private CheckBoxPreference left1, left2, left3, right1, right2, right3, top1, top2, top3,
            bottom1, bottom2, bottom3;
    /**
     * Key of the master start preference; it is a CheckBoxPreference below Lollipop on tablets and
     * a SwitchPreference otherwise, so every lookup casts by that same test.
     */
    private static String START_PREF = "touch_switcher";
    /**
     * Repeating timer for ServiceWatchTask, created lazily in dismissTimer and cancelled and
     * cleared in onDestroy.
     */
    private Timer mTimer;
    /**
     * One instance serves the start preference and all twelve section preferences; it tells them
     * apart by key.
     */
    private Preference.OnPreferenceChangeListener mPrefChangeListener = new PreferenceChangeListener();


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are only inflated here; lookups, listeners and summaries wait for onResume
        // so they are rebuilt on each return to the screen.
        addPreferencesFromResource(R.xml.tablet_touch_tab);

    }


    /**
     * Maps input_device to the two start flags: 0 gives touch only, 1 stylus only, 2 both; any
     * other value leaves both flags as they were. Edge state is then pushed to the binder, the
     * service is launched after 500 ms, and a watch is started that dismisses the HUD.
     */
    private void enableInputDevices() {
        switch (prefs.getInt("input_device", 0)) {
            case 0: {
                editor.putBoolean("touch_startPref", true).commit();
                editor.putBoolean("stylus_startPref", false).commit();
                break;
            }
            case 1: {
                editor.putBoolean("touch_startPref", false).commit();
                editor.putBoolean("stylus_startPref", true).commit();
                break;
            }
            case 2: {
                editor.putBoolean("touch_startPref", true).commit();
                editor.putBoolean("stylus_startPref", true).commit();
                break;
            }
        }
        // This HUD stays up until HideProgressRunnable dismisses it, once ServiceWatchTask sees
        // the service running.
        mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string
                .loading_), true, true);

        refreshViews();
        // A separate one-shot Timer, so launching does not depend on mTimer, which may already
        // hold a repeating watch.
        new Timer().schedule(new LaunchServiceTask(), 500);
        dismissTimer();
    }


    /**
     * For a check, enables edge and opens the action picker with extra as the "Action" extra. For
     * an uncheck, it clears the stored action and summary. For example, unchecking TOP_SECTION_1
     * while top_section_3 is false sends TOP, false to the binder.
     */
    private void updateEdges(final Preference preference, Object newValue,
                             HorizontalTrigger
                                     .HorizontalTriggerEdge edge, final String extra, String locationDisabled) {

        if ((Boolean) newValue) {
            // With no binder the edge is not updated, but the picker still opens.
            if (mBinder != null)
                mBinder.updateHorizontalEdge(edge, (Boolean) newValue);
            // While firstLoad is true, the picker opens after a 1 s delay behind a loading HUD.
            // The HUD is dismissed from the timer thread after startActivity, which uses the
            // activity taken now, as the fragment may be detached by then.
            if (prefs.getBoolean("firstLoad", true)) {
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string
                        .loading_), true, true);
                final Activity activity = getActivity();
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Intent selectionIntent = new Intent(activity, ActionSelection.class);
                        selectionIntent.putExtra("Action", extra);
                        activity.startActivity(selectionIntent);
                        if (mProgressHUD != null)
                            mProgressHUD.dismiss();
                    }
                }, 1000);
            } else {
                // Later loads open the picker at once, from the fragment itself.
                Intent selectionIntent = new Intent(getActivity(), ActionSelection.class);
                selectionIntent.putExtra("Action", extra);
                startActivity(selectionIntent);
            }
        } else {

            // locationDisabled names a sibling section of the same edge. If that sibling is still
            // on, the edge is left enabled, so turning off one section does not disable the whole
            // edge.
            if (!prefs.getBoolean(locationDisabled, false) && mBinder != null) {
                mBinder.updateHorizontalEdge(edge, (Boolean) newValue);
            }

            // extra is the upper-case key that findPreferences reads back as the summary, so
            // removing it and its _intent companion also leaves the summary empty after the next
            // resume.
            editor.remove(extra).commit();
            editor.remove(extra + "_intent").commit();
            preference.setSummary(null);
        }
    }

    /**
     * Both start flags are cleared first, so the stylus reads below see false. The service keeps
     * running only if status_startPref or hard_startPref is set. The DESTROY_VIEWS broadcast is
     * sent in either branch.
     */
    private void startDisabled() {
        editor.putBoolean("touch_startPref", false).commit();
        editor.putBoolean("stylus_startPref", false).commit();

        if (prefs.getBoolean("stylus_startPref", false)
                || prefs
                .getBoolean("status_startPref", false) ||
                prefs.getBoolean("hard_startPref", false)) {
            if (!prefs.getBoolean("stylus_startPref", false)) {
                getActivity().sendBroadcast(new Intent(
                        "com.alvovan.aiogestures.DESTROY_VIEWS"));
            }
        } else {
            stopService();
            getActivity().sendBroadcast(new Intent(
                    "com.alvovan.aiogestures.DESTROY_VIEWS"));

        }
    }


    /**
     * Rebuilds all preference wiring on each resume, then shows the start preference as checked
     * when either input flag is set. It is forced unchecked when the accessibility service is off.
     */
    @Override
    public void onResume() {
        super.onResume();

        findPreferences();
        // The cast must match the preference type that the same SDK and tablet test picks
        // elsewhere, or a ClassCastException follows.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())){
            CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);

            if (prefs.getBoolean("touch_startPref", false)
                    || prefs.getBoolean("stylus_startPref", false)) {
                startPref.setChecked(true);
            } else {
                startPref.setChecked(false);
            }
        } else {
            SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);

            if (prefs.getBoolean("touch_startPref", false)
                    || prefs.getBoolean("stylus_startPref", false)) {
                startPref.setChecked(true);
            } else {
                startPref.setChecked(false);
            }
        }

        // setChecked does not call the change listener, so the stored touch and stylus flags keep
        // their values; only the shown state is turned off.
        if (!Common.isAccessibilityServiceEnabled()) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())){
                CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
                startPref.setChecked(false);
            } else {
                SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
                startPref.setChecked(false);
            }

        }

        // Closes a HUD that may still be showing from a picker launch or service start before the
        // screen was left.
        new Timer().schedule(new DismissProgressTask(), 500);

    }


    /**
     * Each section is looked up, given the shared listener and a summary read from its upper-case
     * name, which is null when no action is stored. Titles, the middle-section rule and the start
     * summary are applied last because they read the looked-up fields.
     */
    private void findPreferences() {
        left1 = (CheckBoxPreference) findPreference
                (ConstantValues.LEFT_SECTION_1);
        left1.setOnPreferenceChangeListener(mPrefChangeListener);
        left1.setSummary(prefs.getString("LEFT_SECTION_1", null));
        left2 = (CheckBoxPreference) findPreference
                (ConstantValues.LEFT_SECTION_2);
        left2.setOnPreferenceChangeListener(mPrefChangeListener);
        left2.setSummary(prefs.getString("LEFT_SECTION_2", null));
        left3 = (CheckBoxPreference) findPreference
                (ConstantValues.LEFT_SECTION_3);
        left3.setOnPreferenceChangeListener(mPrefChangeListener);
        left3.setSummary(prefs.getString("LEFT_SECTION_3", null));

        right1 = (CheckBoxPreference) findPreference
                (ConstantValues.RIGHT_SECTION_1);
        right1.setOnPreferenceChangeListener(mPrefChangeListener);
        right1.setSummary(prefs.getString("RIGHT_SECTION_1", null));
        right2 = (CheckBoxPreference) findPreference
                (ConstantValues.RIGHT_SECTION_2);
        right2.setOnPreferenceChangeListener(mPrefChangeListener);
        right2.setSummary(prefs.getString("RIGHT_SECTION_2", null));
        right3 = (CheckBoxPreference) findPreference
                (ConstantValues.RIGHT_SECTION_3);
        right3.setOnPreferenceChangeListener(mPrefChangeListener);
        right3.setSummary(prefs.getString("RIGHT_SECTION_3", null));

        top1 = (CheckBoxPreference) findPreference
                (ConstantValues.TOP_SECTION_1);
        top1.setOnPreferenceChangeListener(mPrefChangeListener);
        top1.setSummary(prefs.getString("TOP_SECTION_1", null));
        top2 = (CheckBoxPreference) findPreference
                (ConstantValues.TOP_SECTION_2);
        top2.setOnPreferenceChangeListener(mPrefChangeListener);
        top2.setSummary(prefs.getString("TOP_SECTION_2", null));
        top3 = (CheckBoxPreference) findPreference
                (ConstantValues.TOP_SECTION_3);
        top3.setOnPreferenceChangeListener(mPrefChangeListener);
        top3.setSummary(prefs.getString("TOP_SECTION_3", null));

        bottom1 = (CheckBoxPreference) findPreference
                (ConstantValues.BOTTOM_SECTION_1);
        bottom1.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom1.setSummary(prefs.getString("BOTTOM_SECTION_1", null));
        bottom2 = (CheckBoxPreference) findPreference
                (ConstantValues.BOTTOM_SECTION_2);
        bottom2.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom2.setSummary(prefs.getString("BOTTOM_SECTION_2", null));
        bottom3 = (CheckBoxPreference) findPreference
                (ConstantValues.BOTTOM_SECTION_3);
        bottom3.setOnPreferenceChangeListener(mPrefChangeListener);
        bottom3.setSummary(prefs.getString("BOTTOM_SECTION_3", null));

        titleAndIcon();

        manageHint();

        summaryForStartPref();
    }

    /**
     * Both flags set gives swipe_plus_hover, stylus alone gives enable_mouse_controls, and touch
     * alone or neither gives enable_finger_swipe. The listener is attached again here as well.
     */
    private void summaryForStartPref() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
            CheckBoxPreference startPref = (CheckBoxPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);
            if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
                startPref.setSummary(R.string.swipe_plus_hover);
            } else if (prefs.getBoolean("stylus_startPref", false)) {
                startPref.setSummary(R.string.enable_mouse_controls);
            } else {
                startPref.setSummary(R.string.enable_finger_swipe);
            }
        } else {
            SwitchPreference startPref = (SwitchPreference) findPreference(START_PREF);
            startPref.setOnPreferenceChangeListener(mPrefChangeListener);
            if (prefs.getBoolean("stylus_startPref", false) && prefs.getBoolean("touch_startPref", false)) {
                startPref.setSummary(R.string.swipe_plus_hover);
            } else if (prefs.getBoolean("stylus_startPref", false)) {
                startPref.setSummary(R.string.enable_mouse_controls);
            } else {
                startPref.setSummary(R.string.enable_finger_swipe);
            }
        }

    }

    /**
     * With diagonal_swipe off, titles name thirds of each edge and the outer sections get straight
     * icons. With it on, the default, titles are left alone and only the light theme replaces
     * icons, using the swipe set; the dark theme keeps the current icons.
     */
    private void titleAndIcon() {
        if (!prefs.getBoolean("diagonal_swipe", true)) {
            left1.setTitle(R.string.top_1_3);
            left2.setTitle(R.string.center_1_3);
            left3.setTitle(R.string.bottom_1_3);
            right1.setTitle(R.string.top_1_3);
            right2.setTitle(R.string.center_1_3);
            right3.setTitle(R.string.bottom_1_3);
            top1.setTitle(R.string.left_1_3);
            top2.setTitle(R.string.center_1_3);
            top3.setTitle(R.string.right_1_3);
            bottom1.setTitle(R.string.left_1_3);
            bottom2.setTitle(R.string.center_1_3);
            bottom3.setTitle(R.string.right_1_3);

            // light_theme defaults to true on tablets. In the light theme, icons are tinted dark
            // gray through setTintedIcon so they stay visible.
            if (prefs
                    .getBoolean("light_theme", Common.isTablet(getActivity()))) {
                setTintedIcon(left1, R.drawable.left_straight1);

                setTintedIcon(left2, R.drawable.left_swipe2);

                setTintedIcon(left3, R.drawable.left_straight3);

                setTintedIcon(right1, R.drawable.right_straight1);

                setTintedIcon(right2, R.drawable.right_swipe2);

                setTintedIcon(right3, R.drawable.right_straight3);

                setTintedIcon(top1, R.drawable.top_straight1);

                setTintedIcon(top2, R.drawable.top_swipe2);

                setTintedIcon(top3, R.drawable.top_straight3);

                setTintedIcon(bottom1, R.drawable.bottom_straight1);

                setTintedIcon(bottom2, R.drawable.bottom_swipe2);

                setTintedIcon(bottom3, R.drawable.bottom_straight3);
            } else {
                left1.setIcon(R.drawable.left_straight1);

                left2.setIcon(R.drawable.left_swipe2);

                left3.setIcon(R.drawable.left_straight3);

                right1.setIcon(R.drawable.right_straight1);

                right2.setIcon(R.drawable.right_swipe2);

                right3.setIcon(R.drawable.right_straight3);

                top1.setIcon(R.drawable.top_straight1);

                top2.setIcon(R.drawable.top_swipe2);

                top3.setIcon(R.drawable.top_straight3);

                bottom1.setIcon(R.drawable.bottom_straight1);

                bottom2.setIcon(R.drawable.bottom_swipe2);

                bottom3.setIcon(R.drawable.bottom_straight3);
            }
        } else {

            if (prefs
                    .getBoolean("light_theme", Common.isTablet(getActivity()))) {
                setTintedIcon(left1, R.drawable.left_swipe1);

                setTintedIcon(left2, R.drawable.left_swipe2);

                setTintedIcon(left3, R.drawable.left_swipe3);

                setTintedIcon(right1, R.drawable.right_swipe1);

                setTintedIcon(right2, R.drawable.right_swipe2);

                setTintedIcon(right3, R.drawable.right_swipe3);

                setTintedIcon(top1, R.drawable.top_swipe1);

                setTintedIcon(top2, R.drawable.top_swipe2);

                setTintedIcon(top3, R.drawable.top_swipe3);

                setTintedIcon(bottom1, R.drawable.bottom_swipe1);

                setTintedIcon(bottom2, R.drawable.bottom_swipe2);

                setTintedIcon(bottom3, R.drawable.bottom_swipe3);
            }
        }
    }

    /**
     * Recolours the drawable to Color.DKGRAY through BitmapUtils.colorize before setting it,
     * rather than using the resource as is.
     */
    private void setTintedIcon(Preference checkbox, int id) {
        checkbox.setIcon(BitmapUtils.colorize(getResources(), Color.DKGRAY,
                getResources().getDrawable(id)));
    }

    /**
     * A middle section is enabled only when sections 1 and 3 of its edge are both checked, and it
     * is unchecked when both are unchecked. Example: top1 checked and top3 not leaves top2
     * disabled but keeps its check state. Unchecking here does not remove the stored action.
     */
    private void manageHint() {
        if (top1.isChecked() && top3.isChecked()) {
            top2.setEnabled(true);

        } else {
            top2.setEnabled(false);
        }
        if (!top1.isChecked() && !top3.isChecked()) {
            top2.setChecked(false);
        }
        if (bottom1.isChecked() && bottom3.isChecked()) {
            bottom2.setEnabled(true);
        } else {
            bottom2.setEnabled(false);

        }
        if (!bottom1.isChecked() && !bottom3.isChecked()) {
            bottom2.setChecked(false);
        }
        if (left1.isChecked() && left3.isChecked()) {
            left2.setEnabled(true);

        } else {
            left2.setEnabled(false);
        }
        if (!left1.isChecked() && !left3.isChecked()) {
            left2.setChecked(false);
        }

        if (right1.isChecked() && right3.isChecked()) {
            right2.setEnabled(true);

        } else {
            right2.setEnabled(false);
        }
        if (!right1.isChecked() && !right3.isChecked()) {
            right2.setChecked(false);
        }
    }


    /**
     * Recomputes each edge as the OR of its three sections, so left2 alone checked still enables
     * LEFT. With diagonal_swipe off, all four edges are first sent false, then set again from the
     * checkbox states. The non-short-circuit | reads all three boxes.
     */
    private void refreshViews() {

        boolean top, bottom, left, right;
        if (mBinder != null && !prefs.getBoolean
                ("diagonal_swipe", true)) {
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.LEFT, false);
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.TOP, false);
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.BOTTOM, false);
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.RIGHT, false);
        }
        top = top1.isChecked() | top2.isChecked() | top3.isChecked();

        bottom = bottom1.isChecked() | bottom2.isChecked() | bottom3
                .isChecked();

        left = left1.isChecked() | left2.isChecked() | left3.isChecked();
        right = right1.isChecked() | right2.isChecked() | right3.isChecked();

        if (mBinder != null) {
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.LEFT, left);
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.TOP, top);

            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.BOTTOM, bottom);
            mBinder.updateHorizontalEdge(HorizontalTrigger
                    .HorizontalTriggerEdge.RIGHT, right);
        }
    }


    /**
     * A cancelled Timer cannot take new tasks, so mTimer is also nulled, letting dismissTimer
     * create a fresh one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindKM();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Polls once a second, starting after one second, until ServiceWatchTask cancels itself.
     */
    private void dismissTimer() {
        if (mTimer == null)
            mTimer = new Timer();
        mTimer.schedule(new ServiceWatchTask(), 1000, 1000);

    }



    /**
     * Runs on the timer thread; it only acts if a HUD has been set.
     */
    class DismissProgressTask extends TimerTask {
        @Override
        public void run() {
            if (mProgressHUD != null)
                mProgressHUD.dismiss();
        }
    }

    class LaunchServiceTask extends TimerTask {
        @Override
        public void run() {
            launchService();
        }
    }

    /**
     * The first time a poll finds the service running, it stops polling and hides the HUD one
     * second later.
     */
    class ServiceWatchTask extends TimerTask {

        @Override
        public void run() {

            if (TaskarouService.isServiceRunning()) {
                // Only this task stops; mTimer is left to the UI thread, which reuses or cancels it.
                cancel();

                // The one-second wait runs on its own thread, so the timer thread is not held
                // while HideProgressRunnable sleeps.
                new Thread(new HideProgressRunnable()).start();
            }

        }

        class HideProgressRunnable implements Runnable {
            @Override
            public void run() {
                Common.sleepThread(1000);
                if (mProgressHUD != null)
                    mProgressHUD.dismiss();

            }

        }
    }

    /**
     * The start preference is handled first and returns early. Each section key calls updateEdges
     * with its edge, its upper-case storage key and a lower-case sibling key. Section 1 checks
     * section 3, and sections 2 and 3 check section 1. Middle sections also call refreshViews. The
     * preference being changed still holds its old value there, since the listener runs before the
     * new value is applied.
     */
    class PreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue) {
            boolean result = true;
            String prefKey = preference.getKey();


            // Turning off goes through startDisabled. Turning on requires the accessibility
            // service; otherwise the change is rejected.
            if (prefKey.equals(START_PREF)) {
                if (!((Boolean) newValue)) {
                    startDisabled();
                } else {

                    if (Common.isAccessibilityServiceEnabled()) {
                        enableInputDevices();
                    } else {
                        Toast.makeText(getActivity(),
                                "Please 'ON' All In One Gestures" + " " +
                                        "Service. ", Toast.LENGTH_LONG).show();
                        SwipeFragment.gotoAccessibilitySettings(getContext());
                        // Returning false keeps the start preference unchecked while the user is
                        // sent to the accessibility settings.
                        return false;
                    }
                }
                return result;
            } else if (prefKey

                    .equals(ConstantValues.TOP_SECTION_1)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.TOP, "TOP_SECTION_1", "top_section_3");
            } else if (prefKey

                    .equals(ConstantValues.TOP_SECTION_2)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.TOP, "TOP_SECTION_2", "top_section_1");
                refreshViews();
            } else if (prefKey

                    .equals(ConstantValues.TOP_SECTION_3)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.TOP, "TOP_SECTION_3", "top_section_1");
            } else if (prefKey

                    .equals(ConstantValues.BOTTOM_SECTION_1)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_1", "bottom_section_3");
            } else if (prefKey

                    .equals(ConstantValues.BOTTOM_SECTION_2)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_2", "bottom_section_1");
                refreshViews();
            } else if (prefKey

                    .equals(ConstantValues.BOTTOM_SECTION_3)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.BOTTOM, "BOTTOM_SECTION_3", "bottom_section_1");
            } else if (prefKey

                    .equals(ConstantValues.LEFT_SECTION_1)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.LEFT, "LEFT_SECTION_1", "left_section_3");
            } else if (prefKey

                    .equals(ConstantValues.LEFT_SECTION_2)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.LEFT, "LEFT_SECTION_2", "left_section_1");
                refreshViews();
            } else if (prefKey

                    .equals(ConstantValues.LEFT_SECTION_3)) {

                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.LEFT, "LEFT_SECTION_3", "left_section_1");
            } else if (prefKey

                    .equals(ConstantValues.RIGHT_SECTION_1)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_1", "right_section_3");
            } else if (prefKey

                    .equals(ConstantValues.RIGHT_SECTION_2)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_2", "right_section_1");
                refreshViews();
            } else if (prefKey

                    .equals(ConstantValues.RIGHT_SECTION_3)) {
                updateEdges(preference, newValue, HorizontalTrigger
                        .HorizontalTriggerEdge.RIGHT, "RIGHT_SECTION_3", "right_section_1");
            }

            // Reached after every section change, and for any key matched by no branch: it may
            // apply the transition animation, sets do_recreate and starts BlankActivity.
            if (prefs.getBoolean("show_animation", true)) {
                getActivity().overridePendingTransition(R.anim.show, R.anim.close);
            }
            editor.putBoolean("do_recreate", true).commit();
            startActivity(new Intent(getActivity(), BlankActivity.class));

            // Always true on this path, so section changes are always accepted and persisted.
            return result;
        }

    }

}
