/*
 * Builds the settings screen that assigns actions to single and long presses of hardware and soft
 * keys, plus user-added custom keys. On every resume, findPreferences drops categories whose show_
 * flag (or its device-based default) is off, attaches one shared change listener to the remaining
 * checkboxes, shows each stored action as the summary, and rebuilds the custom-key category. The
 * listener maps a checkbox key to a gesture name: checking opens ActionSelection, which stores the
 * action under that name, and unchecking deletes it. The hard_startPref toggle starts or stops the
 * gesture service, and timer tasks dismiss the progress HUD shown during the wait.
 */
package com.alvovan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alvovan.aiogestures.ProgressHUD;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.service.TaskarouService;
import com.home.taskarou.util.ActionSelection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HardKeyFragment extends BasicFragment {

    private CheckBoxPreference menu_long, call_long, power_long, soft_back_long, recents_long, back_long, home_long;
    private CheckBoxPreference camera_long, soft_recent_single, soft_back_single, soft_home_single, soft_home_long;
    private CheckBoxPreference menu_single, up_long, down_long, up_single, call_single, power_single;
    private CheckBoxPreference down_single, camera_single, soft_recent_long;
    private CheckBoxPreference search_long, search_single, home_single, back_single, recents_single;
    private CheckBoxPreference bright_up_single,bright_down_single,bright_down_long,bright_up_long;
    private PreferenceCategory custom_category;
    /**
     * Copy of custom_key_set used so addPerKey can address keys by index; its order is the
     * iteration order of the stored set, so custom entries have no fixed order.
     */
    private List<String> custom_key_list;
    private Set<String> custom_key_set;
    /**
     * Created lazily by dismissTimer and cancelled and cleared in onDestroy; it only ever runs
     * ServiceReadyChecker tasks.
     */
    private Timer mTimer;

    /**
     * Key of the master toggle, which is a CheckBoxPreference on tablets below Lollipop and a
     * SwitchPreference otherwise; findPreferences and onResume must cast it the same way or the
     * cast fails.
     */
    public static String START_PREF = "hard_startPref";

    private static final String TAG = HardKeyFragment.class.getSimpleName();

    /**
     * One handler instance is shared by the master toggle, every built-in key checkbox and every
     * custom key checkbox, so it tells them apart by preference key.
     */
    private final Preference.OnPreferenceChangeListener mPrefChangeListener = new PreferenceChangeHandler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the XML; listeners, summaries and category pruning happen in onResume
        // through findPreferences.
        addPreferencesFromResource(R.xml.hard_keys_tab);
    }

    /**
     * Finds the checkbox by keyName and shows the action stored under gesture as its summary, or
     * clears the summary when none is stored. When the key's category was removed earlier,
     * findPreference returns null and nothing is done.
     */
    private void setListener(CheckBoxPreference preference, String keyName, String gesture) {
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(keyName);
        if (checkBox != null) {
            checkBox.setOnPreferenceChangeListener(mPrefChangeListener);
            // These keys keep their XML summary; the change handler rejects every change to them.
            if (keyName.equals("power_single") || keyName.equals("power_long") || keyName.equals("soft_back_single") || keyName.equals("soft_recent_single") || keyName.equals("soft_home_single")) {

            } else {
                String summary = prefs.getString(gesture, null);

                checkBox.setSummary(summary);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        findPreferences();
        // Coming back from ActionSelection, the service learns which keys now have an action.
        Common.updateNotificationService(getActivity());
        // Closes any HUD left open by the first-load picker path or by startEnabled, half a second
        // after the screen comes back.
        new Timer().schedule(new HudDismissTask(), 500);

        // With the accessibility service off, the toggle is shown as off. setChecked does not call
        // the change listener, so startDisabled does not run here.
        if (!Common.isAccessibilityServiceEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
                CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(START_PREF);
                checkBoxPref.setChecked(false);
            } else {
                SwitchPreference switchPref = (SwitchPreference) findPreference(START_PREF);
                switchPref.setChecked(false);
            }


        }
    }

    /**
     * Runs on every resume, so an existing custom category is removed before a new one is built;
     * otherwise entries would be duplicated. A missing stored set defaults to empty, and then the
     * category is only removed.
     */
    private void manageCustomCategory() {
        custom_key_set = prefs.getStringSet("custom_key_set", new HashSet<String>());
        custom_category = (PreferenceCategory) findPreference("custom_category");
        if (!custom_key_set.isEmpty()) {
            if (custom_category != null) {
                getPreferenceScreen().removePreference(custom_category);
            }
            custom_category = new PreferenceCategory(getActivity());
            custom_category.setKey("custom_category");
            custom_category.setTitle(R.string.custom_keys);
            getPreferenceScreen().addPreference(custom_category);
            // Ties the category to the master toggle, so custom keys are greyed out while it is
            // off.
            custom_category.setDependency("hard_startPref");
            custom_key_list = new ArrayList<String>(custom_key_set);

            for (int i = 0; i < custom_key_list.size(); i++) {
                addPerKey(i);
            }
        } else {
            if (custom_category != null) {
                getPreferenceScreen().removePreference(custom_category);
            }
        }

    }

    /**
     * Adds one checkbox whose key is the raw stored key string. For a stored key "K" the title is
     * keyToString("K") + " (K)" and the summary comes from "K_SINGLE". The handler's fallback
     * branch writes that same name, because no built-in key matches "K".
     */
    private void addPerKey(final int index) {

        final String currentKey = custom_key_list.get(index);
        final String pref_title = Common.keyToString(currentKey) + " (" + currentKey + ")";
        final CheckBoxPreference custom_pref = new CheckBoxPreference(getActivity());
        custom_pref.setKey(currentKey);
        custom_pref.setTitle(pref_title);
        custom_pref.setOnPreferenceChangeListener(mPrefChangeListener);
        custom_pref.setSummary(prefs.getString(currentKey + "_SINGLE", null));
        custom_pref.setIcon(R.drawable.zeropixel96);

        if (custom_category != null) {
            custom_category.addPreference(custom_pref);
        }

    }

    /**
     * Stores or clears the action for one gesture. Unchecking removes both the gesture entry and
     * the gesture + "_intent" entry. Checking opens ActionSelection, which records the choice under
     * gesture.
     */
    private void keyEnabled(Preference preference, Object value, final String gesture) {

        // Checkbox changes deliver a Boolean, so the cast unboxes it.
        if (!(boolean) value) {
            editor.remove(gesture).commit();
            editor.remove(gesture + "_intent").commit();
            preference.setSummary(null);
        } else {
            // On first load the picker opens one second later behind a HUD. The task runs on the
            // Timer thread and uses the activity taken now, as the fragment may be detached by then.
            if (prefs.getBoolean("firstLoad", true)) {
                // The HUD is stored in the shared field, so HudDismissTask in onResume can also
                // close it when the user returns from the picker.
                mProgressHUD = ProgressHUD.show(getActivity(), getString(R.string.loading_), true, true);
                final Activity activity = getActivity();

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, ActionSelection.class);
                        intent.putExtra("Action", gesture);
                        activity.startActivity(intent);
                        if (mProgressHUD != null) {
                            mProgressHUD.dismiss();
                        }
                    }
                }, 1000);

            } else {
                // After the first load the picker opens at once through the fragment.
                Intent intent = new Intent(getActivity(), ActionSelection.class);
                intent.putExtra("Action", gesture);
                startActivity(intent);
            }

        }

    }

    /**
     * Returning false rejects the checkbox change. The picker-only keys and the power keys always
     * reject it, so they never stay checked.
     */
    class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // Built-in keys map to their upper-case gesture name, e.g. "home_single" becomes
            // "HOME_SINGLE". setListener reads the summary from that same name.
            String prefKey = preference.getKey();
            if (prefKey.equals(START_PREF)) {
                // Turning off stops the service if no other feature needs it, then tells
                // NotificationService to stop needing keys, but only if it currently does.
                if (!(boolean) value) {
                    startDisabled();
                    if (NotificationService.isNeedKeys()) {
                        getActivity().startService(new Intent(getActivity(), NotificationService.class).setAction("no_key"));
                    }
                } else {

                    // Without the accessibility service, the flag enable_key_once is saved and the
                    // user is sent to accessibility settings. Returning false keeps the toggle
                    // off, and the animation and notification update below are skipped.
                    if (!Common.isAccessibilityServiceEnabled()) {
                        editor.putBoolean("enable_key_once", true).commit();
                        Toast.makeText(getActivity(), "Please 'ON' All In One Gestures Service. ", Toast.LENGTH_LONG).show();
                        SwipeFragment.gotoAccessibilitySettings(getContext());
                        return false;

                    } else {

                        if (!NotificationService.isNeedKeys()) {

                            getActivity().startService(new Intent(getActivity(), NotificationService.class).setAction("need_key"));
                        }
                        startEnabled();
                    }

                }
            } else if (prefKey.equals("home_single")) {
                keyEnabled(preference, value, "HOME_SINGLE");
            } else if (prefKey.equals("home_long")) {

                keyEnabled(preference, value, "HOME_LONG");

            } else if (prefKey.equals("recents_single")) {
                keyEnabled(preference, value, "RECENTS_SINGLE");
            } else if (prefKey.equals("recents_long")) {
                keyEnabled(preference, value, "RECENTS_LONG");
            } else if (prefKey.equals("menu_single")) {
                keyEnabled(preference, value, "MENU_SINGLE");
            } else if (prefKey.equals("menu_long")) {
                keyEnabled(preference, value, "MENU_LONG");
            } else if (prefKey.equals("back_single")) {
                keyEnabled(preference, value, "BACK_SINGLE");
            } else if (prefKey.equals("back_long")) {
                keyEnabled(preference, value, "BACK_LONG");
            } else if (prefKey.equals("up_single")) {
                keyEnabled(preference, value, "UP_SINGLE");
            } else if (prefKey.equals("up_long")) {

                keyEnabled(preference, value, "UP_LONG");
            } else if (prefKey.equals("down_single")) {
                keyEnabled(preference, value, "DOWN_SINGLE");
            } else if (prefKey.equals("down_long")) {
                keyEnabled(preference, value, "DOWN_LONG");
            } else if (prefKey.equals("bright_down_single")) {
                keyEnabled(preference, value, "BRIGHT_DOWN_SINGLE");
            } else if (prefKey.equals("bright_down_long")) {
                keyEnabled(preference, value, "BRIGHT_DOWN_LONG");
            } else if (prefKey.equals("bright_up_single")) {
                keyEnabled(preference, value, "BRIGHT_UP_SINGLE");

            } else if (prefKey.equals("bright_up_long")) {
                keyEnabled(preference, value, "BRIGHT_UP_LONG");
            } else if (prefKey.equals("camera_single")) {
                keyEnabled(preference, value, "CAMERA_SINGLE");
            } else if (prefKey.equals("camera_long")) {
                keyEnabled(preference, value, "CAMERA_LONG");
            } else if (prefKey.equals("search_single")) {
                keyEnabled(preference, value, "SEARCH_SINGLE");
            } else if (prefKey.equals("search_long")) {

                keyEnabled(preference, value, "SEARCH_LONG");
            } else if (prefKey.equals("call_single")) {
                keyEnabled(preference, value, "CALL_SINGLE");
            } else if (prefKey.equals("call_long")) {
                keyEnabled(preference, value, "CALL_LONG");
            } else if (prefKey.equals("soft_back_single")) {
                // The three soft single-press keys return false, so their checkbox state never
                // changes.
                return false;
            } else if (prefKey.equals("soft_recent_single")) {
                return false;
            } else if (prefKey.equals("soft_home_single")) {
                return false;
            } else if (prefKey.equals("soft_home_long")) {

                keyEnabled(preference, value, "SOFT_HOME_LONG");
                // Checking passes the same flag value startEnabled uses when
                // Common.shouldDisableSearch is true; unchecking passes 0.
                if ((boolean) value) {
                    RootContext.setDisabled(getActivity(), 0x2000000);
                } else {
                    RootContext.setDisabled(getActivity(), 0);
                }

            } else if (prefKey.equals("soft_back_long")) {
                keyEnabled(preference, value, "SOFT_BACK_LONG");


            } else if (prefKey.equals("soft_recent_long")) {

                keyEnabled(preference, value, "SOFT_RECENT_LONG");
            } else if (prefKey.equals("power_long") || prefKey.equals("power_single")) {
                return false;
            } else {

                // Any other key is a custom key added by addPerKey. For key "K" the action is
                // stored under "K_SINGLE", the name addPerKey reads for its summary.
                keyEnabled(preference, value, preference.getKey() + "_SINGLE");

            }

            // Reached only for accepted changes. The transition animation is on unless
            // show_animation is stored as false.
            if (prefs.getBoolean("show_animation", true)) {
                getActivity().overridePendingTransition(R.anim.show, R.anim.close);
            }
            Common.updateNotificationService(getActivity());

            // Returning true lets the checkbox save its new checked state.
            return true;
        }
    }

    private void startDisabled() {

        // The views are destroyed and the service is stopped only when the stylus, touch and
        // status toggles are all off. If any of them is on, the service keeps running.
        if (!prefs.getBoolean("stylus_startPref", false) &&
                !prefs.getBoolean("touch_startPref", false) && !prefs.getBoolean("status_startPref", false)) {

            getActivity().sendBroadcast(new Intent("com.alvovan.aiogestures.DESTROY_VIEWS"));
            stopService();
        }
        if (custom_category != null) {
            custom_category.setEnabled(false);

        }

        // The RootContext flag is reset to 0 only while the root shell is running.
        if (RootContext.isRootShellRunning()) {
            RootContext.setDisabled(getActivity(), 0);
        }
    }

    /**
     * The HUD covers startup. The service launches 500 ms later on a Timer thread. dismissTimer
     * then polls every second from 1 s on, until TaskarouService reports running, and closes the
     * HUD one second after that.
     */
    private void startEnabled() {

        mProgressHUD = ProgressHUD.show(getActivity(),
                getString(R.string.loading_), true, true);
        new Timer().schedule(new ServiceLaunchTask(), 500);
        if (custom_category != null) {
            custom_category.setEnabled(true);
        }

        dismissTimer();
        if (Common.shouldDisableSearch(getActivity(), true)) {

            RootContext.setDisabled(getActivity(), 0x2000000);
        }
    }




    /**
     * Reuses mTimer across toggles, so every enable adds another checker to the same timer thread.
     * onDestroy clears the field, so a later call builds a fresh Timer instead of using a
     * cancelled one.
     */
    private void dismissTimer() {

        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new ServiceReadyChecker(), 1000, 1000);
    }


    /**
     * Runs launchService on the Timer thread, 500 ms after startEnabled shows the HUD.
     */
    class ServiceLaunchTask extends TimerTask {

        @Override
        public void run() {

            launchService();
        }
    }


    /**
     * Dismisses whichever HUD is stored at the time; it does nothing when none is stored.
     */
    class HudDismissTask extends TimerTask {

        @Override
        public void run() {

            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
        }
    }

    /**
     * Categories are pruned before listeners are attached, so checkboxes in removed categories are
     * not found and get no listener or summary. The custom category is built last.
     */
    private void findPreferences() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Common.isTablet(getActivity())) {
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference(START_PREF);
            checkBoxPref.setOnPreferenceChangeListener(mPrefChangeListener);
        } else {
            SwitchPreference switchPref = (SwitchPreference) findPreference(START_PREF);
            switchPref.setOnPreferenceChangeListener(mPrefChangeListener);
        }

        boolean hasNavBar = Common.hasNavigationBar(getActivity());
        boolean hasRecentsKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean hasMenuKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);

        // The third argument is only the default used when no show_ flag is stored. For example,
        // with a navigation bar and no stored show_home, the default is false and the home
        // category is removed; without a navigation bar it defaults to true and stays.
        removeCategory("show_home", "home_category", !hasNavBar);
        removeCategory("show_back", "back_category", !hasNavBar);
        // Recents and menu default to shown only on devices without a navigation bar that report
        // the matching physical key.
        removeCategory("show_recents", "recents_category", !hasNavBar && hasRecentsKey);
        removeCategory("show_menu", "menu_category", !hasNavBar && hasMenuKey);
        // Volume-style up and down categories default to shown only when a navigation bar is
        // present.
        removeCategory("show_up", "up_category", hasNavBar);
        removeCategory("show_down", "down_category", hasNavBar);
        // These categories default to hidden and appear only when their show_ flag is stored as
        // true.
        removeCategory("show_camera", "camera_category", false);
        removeCategory("show_search", "search_category", false);
        removeCategory("show_call", "call_category", false);
        removeCategory("show_power", "power_category", false);
        removeCategory("show_soft_back", "soft_back_category", false);
        removeCategory("show_bright_up", "bright_up_category", false);
        removeCategory("show_bright_down", "bright_down_category", false);


        if (RootContext.isRootShellRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            removeCategory("show_soft_home", "soft_home_category", false);

        } else {
            removeCategory("show_soft_home", "soft_home_category", false);
        }

        if (RootContext.isRootShellRunning()) {
            removeCategory("show_soft_recent", "soft_recent_category", false);
        } else {
            // Without a root shell the flag is forced off and committed, so the soft recent
            // category is always removed in that case.
            editor.putBoolean("show_soft_recent", false).commit();
            removeCategory("show_soft_recent", "soft_recent_category", false);
        }


        // Each call passes the checkbox key and the gesture name the handler uses for it, so
        // summaries match what keyEnabled stores.
        setListener(home_single, "home_single", "HOME_SINGLE");
        setListener(home_long, "home_long", "HOME_LONG");
        setListener(recents_single, "recents_single", "RECENTS_SINGLE");
        setListener(recents_long, "recents_long", "RECENTS_LONG");
        setListener(back_single, "back_single", "BACK_SINGLE");
        setListener(back_long, "back_long", "BACK_LONG");
        setListener(menu_single, "menu_single", "MENU_SINGLE");
        setListener(menu_long, "menu_long", "MENU_LONG");
        setListener(up_single, "up_single", "UP_SINGLE");
        setListener(up_long, "up_long", "UP_LONG");
        setListener(down_single, "down_single", "DOWN_SINGLE");
        setListener(down_long, "down_long", "DOWN_LONG");
        setListener(bright_up_single, "bright_up_single", "BRIGHT_UP_SINGLE");
        setListener(bright_up_long, "bright_up_long", "BRIGHT_UP_LONG");
        setListener(bright_down_single, "bright_down_single", "BRIGHT_DOWN_SINGLE");
        setListener(bright_down_long, "bright_down_long", "BRIGHT_DOWN_LONG");
        setListener(camera_single, "camera_single", "CAMERA_SINGLE");
        setListener(camera_long, "camera_long", "CAMERA_LONG");
        setListener(search_single, "search_single", "SEARCH_SINGLE");
        setListener(search_long, "search_long", "SEARCH_LONG");
        setListener(call_single, "call_single", "CALL_SINGLE");
        setListener(call_long, "call_long", "CALL_LONG");
        setListener(power_single, "power_single", "POWER_SINGLE");
        setListener(power_long, "power_long", "POWER_LONG");

        setListener(soft_home_single, "soft_home_single", "SOFT_HOME_SINGLE");
        setListener(soft_home_long, "soft_home_long", "SOFT_HOME_LONG");
        setListener(soft_back_single, "soft_back_single", "SOFT_BACK_SINGLE");
        setListener(soft_back_long, "soft_back_long", "SOFT_BACK_LONG");
        setListener(soft_recent_single, "soft_recent_single", "SOFT_RECENT_SINGLE");
        setListener(soft_recent_long, "soft_recent_long", "SOFT_RECENT_LONG");


        manageCustomCategory();

    }


    /**
     * Removes the category when the stored flag, or the default status, is false. Removal lasts
     * for the life of the screen: turning the flag back on does not restore the category until
     * onCreate inflates the XML again.
     */
    private void removeCategory(String pref, String category, boolean status) {

        if (!prefs.getBoolean(pref, status)) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(category);
            if (preferenceCategory != null) {
                getPreferenceScreen().removePreference(preferenceCategory);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mTimer is cancelled and cleared so no checker runs on a destroyed fragment, and
        // dismissTimer builds a new Timer if needed.
        unbindKM();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Scheduled every second by dismissTimer. Once TaskarouService reports running, it stops
     * itself and closes the HUD from a separate thread.
     */
    class ServiceReadyChecker extends TimerTask {

        class HudDismissDelayRunnable implements Runnable {
            @Override
            public void run() {

                // Waits one more second after the service is detected before closing the HUD; the
                // sleep runs on this new thread, not on the Timer thread.
                Common.sleepThread(1000);
                if (mProgressHUD != null) {
                    mProgressHUD.dismiss();
                }

            }
        }

        @Override
        public void run() {
            if (TaskarouService.isServiceRunning()) {
                // Only this task stops; mTimer is left to the UI thread, which reuses or cancels it.
                cancel();

                new Thread(new HudDismissDelayRunnable()).start();
            }
        }

    }
}
