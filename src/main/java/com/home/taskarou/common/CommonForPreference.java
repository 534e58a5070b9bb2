/*
 * Brings the default shared preferences up to date each time the class is constructed. The
 * constructor first runs oldToNew, a chain of one-time migrations each guarded by its own boolean
 * flag, then longTerm, which resets a few values on every run. It then runs checkSize and
 * checkInput, which record the device model and the enabled input methods. The order matters: the
 * v3.0 step may move mouse_startPref to stylus_startPref, and both longTerm and checkInput read
 * stylus_startPref afterwards. Every write is committed at once, so later reads through prefs see
 * earlier changes.
 */
package com.home.taskarou.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.alvovan.aiogestures.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonForPreference {
    /**
     * One editor is reused for every write, and each put is followed by commit, which writes
     * synchronously.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public CommonForPreference(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        oldToNew(context);
        longTerm(context);
        checkSize(context);
        checkInput(context);
    }

    /**
     * Gives single tap a default only when the accessibility service is off, status bar tap is
     * off, and neither SINGLE_TAP nor SINGLE_TAP_intent is set, so an existing choice is never
     * overwritten.
     */
    private void singleTap(Context context) {
        if (!Common.isAccessibilityServiceEnabled() && !prefs.getBoolean("tap_status_bar", false) && prefs.getString("SINGLE_TAP", null) == null && prefs.getString("SINGLE_TAP_intent", null) == null) {
            editor.putString("SINGLE_TAP", context.getString(R.string.screen_off)).commit();
            editor.putString("SINGLE_TAP_intent", "isApp_SCREEN").commit();
        }
    }

    /**
     * Each slot stores a display label under its name and an action code under name_intent. A
     * group of three gets defaults only when all three labels are unset, so a partly configured
     * group is left alone.
     */
    private void initializeEdges(Context context) {
        if (prefs.getString("MOUSE_FIRST_LEFT", null) == null && prefs.getString("MOUSE_FIRST_BOTTOM", null) == null && prefs.getString("MOUSE_FIRST_RIGHT", null) == null) {
            editor.putString("MOUSE_FIRST_LEFT", context.getString(R.string.recent_app)).commit();
            editor.putString("MOUSE_FIRST_LEFT_intent", "isApp_RECENT").commit();

            editor.putString("MOUSE_FIRST_BOTTOM", context.getString(R.string.home)).commit();
            editor.putString("MOUSE_FIRST_BOTTOM_intent", "isApp_HOME").commit();

            editor.putString("MOUSE_FIRST_RIGHT", context.getString(R.string.back)).commit();
            editor.putString("MOUSE_FIRST_RIGHT_intent", "isApp_BACK").commit();
        }

        if (prefs.getString("BOTTOM_SECTION_1", null) == null && prefs.getString("BOTTOM_SECTION_2", null) == null && prefs.getString("BOTTOM_SECTION_3", null) == null) {
            editor.putString("BOTTOM_SECTION_3", context.getString(R.string.recent_app)).commit();
            editor.putString("BOTTOM_SECTION_3_intent", "isApp_RECENT").commit();

            editor.putString("BOTTOM_SECTION_2", context.getString(R.string.home)).commit();
            editor.putString("BOTTOM_SECTION_2_intent", "isApp_HOME").commit();

            editor.putString("BOTTOM_SECTION_1", context.getString(R.string.back)).commit();
            editor.putString("BOTTOM_SECTION_1_intent", "isApp_BACK").commit();
        }
    }

    private void oldToNew(Context context) {
        // Each migration flag reads as true when absent, so its block runs once and the flag is
        // then stored as false.
        if (prefs.getBoolean("do_first_time", true)) {
            editor.putBoolean("do_first_time", false).commit();
            initializeEdges(context);
            if (!Common.isTablet(context)) {
                // The string "null" is only the default for an absent key, so this fills in a
                // missing size: large on phones and extra on tablets.
                if (prefs.getString("panel_size", "null").equals("null"))
                    editor.putString("panel_size", "large").commit();
                singleTap(context);
            } else {
                if (prefs.getString("panel_size", "null").equals("null"))
                    editor.putString("panel_size", "extra").commit();
            }
        }
        if (prefs.getBoolean("v2_6_restore_prefs", true)) {
            editor.putBoolean("v2_6_restore_prefs", false).commit();
            // getInt throws when swipe_distance was stored with another type. That case and the
            // stored value 99 both remove the key.
            try {
                if (prefs.getInt("swipe_distance", 99) == 99)
                    editor.remove("swipe_distance").commit();
            } catch (Exception e) {
                editor.remove("swipe_distance").commit();
                e.printStackTrace();
            }
            // toggle_visibile stays on only when built_in_toggle is also on.
            if (prefs.getBoolean("toggle_visibile", false) && !prefs.getBoolean("built_in_toggle", false))
                editor.putBoolean("toggle_visibile", false).commit();
            if (prefs.getBoolean("alternative_notification", false)) {
                editor.putBoolean("floating_notification", true).commit();
                editor.putBoolean("alternative_notification", false).commit();
            }
            // Copy, since the set returned by getStringSet must not be modified
            Set<String> reminder = new HashSet<String>(prefs.getStringSet("auto_restore", new HashSet<String>()));
            // A "battery" entry in auto_restore becomes the restore_on_screen_off flag; for
            // example, {battery, x} becomes {x} with the flag set to true.
            if (reminder.contains("battery")) {
                reminder.remove("battery");
                editor.putStringSet("auto_restore", reminder).commit();
                editor.putBoolean("restore_on_screen_off", true).commit();
            }
        }
        if (prefs.getBoolean("v2_8_restore_prefs", true)) {
            // A true phone_ui is moved to tablet_ui. Unlike most steps, this one clears its flag
            // after the work.
            if (prefs.getBoolean("phone_ui", false)) {
                editor.putBoolean("tablet_ui", true).commit();
                editor.putBoolean("phone_ui", false).commit();
            }
            editor.putBoolean("v2_8_restore_prefs", false).commit();
        }
        if (prefs.getBoolean("v3_0_restore_prefs", true)) {
            editor.putBoolean("v3_0_restore_prefs", false).commit();
            if (prefs.getBoolean("mouse_startPref", false)) {
                editor.putBoolean("mouse_startPref", false).commit();
                editor.putBoolean("stylus_startPref", true).commit();
            }
            // With the accessibility service on, a status bar tap setting becomes a double tap:
            // the label and action are copied from the TAP_STATUS_BAR keys to the DOUBLE_TAP keys,
            // and status_startPref is enabled.
            if (Common.isAccessibilityServiceEnabled() && prefs.getBoolean("tap_status_bar", false)) {
                editor.putBoolean("tap_status_bar", false).commit();
                editor.putBoolean("status_startPref", true).commit();
                editor.putBoolean("double_tap", true).commit();
                editor.putString("DOUBLE_TAP_intent", prefs.getString("TAP_STATUS_BAR_intent", null)).commit();
                editor.putString("DOUBLE_TAP", prefs.getString("TAP_STATUS_BAR", null)).commit();
            }
        }
        if (prefs.getBoolean("v4.1_prefs", true)) {
            editor.putBoolean("v4.1_prefs", false).commit();
        }

        if (prefs.getBoolean("v4.6_prefs", true)) {
            editor.putBoolean("v4.6_prefs", false).commit();
            if (prefs.getString("panel_size", "null").equals("small"))
                editor.putString("panel_size", "medium").commit();
            if (prefs.getString("panel_size", "null").equals("small"))
                editor.putString("panel_size", "medium").commit();
        }
        if (prefs.getBoolean("v4.7_prefs", true)) {
            editor.putBoolean("v4.7_prefs", false).commit();
            if (prefs.getString("panel_size", "null").equals("small"))
                editor.putString("panel_size", "medium").commit();
            if (prefs.getString("panel_size", "null").equals("small"))
                editor.putString("panel_size", "medium").commit();
            // Both the floating and dialog popup modes map to floating_notification. The default,
            // disable, leaves it untouched.
            String popup = prefs.getString("popup_notification", "disable");
            if (popup.equals("floating") || popup.equals("dialog"))
                editor.putBoolean("floating_notification", true).commit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                editor.putBoolean("enable_immersive_blacklist", false).commit();
            // If any of the three vibration flags is on, both vibrate_for_action and
            // vibrate_feedback are turned on. vibrate_before is left as it is.
            if (prefs.getBoolean("vibrate_feedback", false) || prefs.getBoolean("vibrate_before", false) || prefs.getBoolean("vibrate_for_action", false)) {
                editor.putBoolean("vibrate_for_action", true).commit();
                editor.putBoolean("vibrate_feedback", true).commit();
            }
        }
        if (prefs.getBoolean("v4.9_prefs", true)) {
            editor.putBoolean("v4.9_prefs", false).commit();
            // Swaps the stored sound choices 3 and 5, so 3 becomes 5 and 5 becomes 3. Any other
            // value, including the default 0, is unchanged.
            int sound = prefs.getInt("screen_off_sound", 0);
            if (sound == 3) {
                editor.putInt("screen_off_sound", 5).commit();
            } else if (sound == 5) {
                editor.putInt("screen_off_sound", 3).commit();
            }
        }
        if (prefs.getBoolean("v5.1_prefs", true)) {
            editor.putBoolean("v5.1_prefs", false).commit();
            forPhysicalKey();
        }
        if (prefs.getBoolean("v5.2_prefs", true)) {
            editor.putBoolean("v5.2_prefs", false).commit();
            if (prefs.getBoolean("long_press", false)) {
                editor.putBoolean("long_press_to_hide", true).commit();
            }
        }
        // Sets immersive_statusbar only when neither it nor immersive_toggle exists, choosing true
        // when Common.hasNavigationBar reports a navigation bar.
        if (prefs.getBoolean("statusbar_checker", true)) {
            editor.putBoolean("statusbar_checker", false).commit();
            if (!prefs.contains("immersive_toggle") && !prefs.contains("immersive_statusbar")) {
                if (Common.hasNavigationBar(context)) {
                    editor.putBoolean("immersive_statusbar", true).commit();
                } else {
                    editor.putBoolean("immersive_statusbar", false).commit();
                }
            }
        }
        if (prefs.getBoolean("v5.4_prefs", true)) {
            editor.putBoolean("v5.4_prefs", false).commit();
            // The default vibrate_strength is 40 on tablets and 20 otherwise, and it is written
            // only if no value exists yet.
            if (!prefs.contains("vibrate_strength")) {
                if (Common.isTablet(context)) {
                    editor.putInt("vibrate_strength", 40).commit();
                } else {
                    editor.putInt("vibrate_strength", 20).commit();
                }
            }
            // On API 21 and above, single_tap is turned off whatever its earlier value was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editor.putBoolean("single_tap", false).commit();
            }
        }
        if (prefs.getBoolean("v5.5.5_prefs", true)) {
            editor.putBoolean("v5.5.5_prefs", false).commit();
            editor.remove("blur_effect").commit();
        }
        if (prefs.getBoolean("v5.7.5_prefs", true)) {
            editor.putBoolean("v5.7.5_prefs", false).commit();
            // disable_long_press becomes the inverse of long_press_to_hide, so enabling
            // hide-on-long-press keeps long press active.
            if (prefs.getBoolean("long_press_to_hide", false)) {
                editor.putBoolean("disable_long_press", false).commit();
            } else {
                editor.putBoolean("disable_long_press", true).commit();
            }
        }
    }

    /**
     * Each show_ flag is turned off when KeyCharacterMap reports that the device lacks that key,
     * but none is turned back on when the key exists. show_focus is turned off regardless.
     */
    private void forPhysicalKey() {
        boolean homeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean recentKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        boolean menuKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU);
        boolean cameraKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CAMERA);
        boolean searchKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
        boolean callKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_CALL);
        editor.putBoolean("show_focus", false).commit();
        if (!homeKey)
            editor.putBoolean("show_home", false).commit();
        if (!backKey)
            editor.putBoolean("show_back", false).commit();
        if (!recentKey)
            editor.putBoolean("show_recents", false).commit();
        if (!menuKey)
            editor.putBoolean("show_menu", false).commit();
        if (!cameraKey)
            editor.putBoolean("show_camera", false).commit();
        if (!searchKey)
            editor.putBoolean("show_search", false).commit();
        if (!callKey)
            editor.putBoolean("show_call", false).commit();
    }

    /**
     * Runs on every construction, unlike the migrations. has_hover is only ever set to true here
     * and is never cleared.
     */
    private void longTerm(Context context) {
        editor.putBoolean("firstLoad", true).commit();
        editor.putBoolean("do_recreate", false).commit();
        if (prefs.getBoolean("stylus_startPref", false))
            editor.putBoolean("has_hover", true).commit();
        editor.putBoolean("gesture_receiver_enabled", false).commit();
    }

    /**
     * Masks screenLayout down to its size class. Small screens record Build.MODEL under
     * small_device, and large and xlarge screens under tablet_device. Normal and undefined sizes
     * fall to default and write "Unknown" to tablet_device.
     */
    private void checkSize(Context context) {
        int layoutSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String model = android.os.Build.MODEL;
        switch (layoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                if (model != null)
                    editor.putString("small_device", model).commit();
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (model != null)
                    editor.putString("tablet_device", model).commit();
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (model != null)
                    editor.putString("tablet_device", model).commit();
                break;
            default:
                editor.putString("tablet_device", "Unknown").commit();
                break;
        }
    }

    /**
     * Builds a summary with List.toString; for example, touch and stylus on give "[Swipe, Hover]".
     * When none is on, input_devices keeps whatever it held before.
     */
    private void checkInput(Context context) {
        boolean swipeDevice = prefs.getBoolean("touch_startPref", false);
        boolean mouseDevice = prefs.getBoolean("stylus_startPref", false);
        boolean statusDevice = prefs.getBoolean("status_startPref", false);
        boolean hardDevice = prefs.getBoolean("hard_startPref", false);
        List<String> inputs = new ArrayList<String>();
        if (swipeDevice) inputs.add("Swipe");
        if (mouseDevice) inputs.add("Hover");
        if (statusDevice) inputs.add("Statusbar");
        if (hardDevice) inputs.add("Keys");
        if (!inputs.isEmpty())
            editor.putString("input_devices", inputs.toString()).commit();
    }
}
