package com.alvovan.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.alvovan.preference.SettingsActivity;
import com.home.taskarou.common.Common;
import com.home.taskarou.util.ActionSelection;

import de.mrapp.android.preference.sample.TabletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A hard-key row opens the action picker only when accessibility is reported on, the hard-key
     * feature is on and firstLoad is false.
     */
    @Test
    public void checkingAHardKeyBoxOpensActionSelectionForThatKey() {
        Common.setAccessibilityEnabled(true);
        prefs.edit().putBoolean("hard_startPref", true).putBoolean("firstLoad", false).commit();
        Activity screen = start(Main4Activity.class);

        clickPreference(screen, "home_long");

        // The started activity is only recorded, so the picker's intent can be read without
        // running it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActionSelection.class.getName(), next.getComponent().getClassName());
        // The picker gets the row key in upper case as its "Action" extra.
        assertEquals("HOME_LONG", next.getStringExtra("Action"));
    }

    @Test
    public void theSetupScreensBannersShowNoError() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Main4Activity.class, Main5Activity.class, Main6Activity.class)) {
            // The class name is the failure message, so a failure names the screen. An empty
            // string means no TextView under the banner shows any text.
            assertEquals(screen.getSimpleName(), "", ScreensTestViews.texts(start(screen).findViewById(R.id.adView)));
        }
    }

    @Test
    public void addKeysFromTheHardKeysMenuShowsTheChosenKeysCategory() {
        Activity screen = start(Main4Activity.class);
        // The Volume up category must start hidden, or the check at the end proves nothing.
        assertFalse(hasPreference(screen, "up_single"));
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals("Add keys", menu.getItem(0).getTitle().toString());

        screen.onOptionsItemSelected(menu.getItem(0));
        AlertDialog keys = latestDialog();
        ListView rows = keys.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by label. If no row is labelled "Volume up", nothing is clicked and
            // the check on show_up fails.
            if ("Volume up".equals(rows.getItemAtPosition(i).toString())) rows.performItemClick(null, i, i);
        }
        press(keys, AlertDialog.BUTTON_POSITIVE);

        assertTrue(prefs.getBoolean("show_up", false));
        // A new screen is started so the category is built from the stored show_up value.
        assertTrue(hasPreference(start(Main4Activity.class), "up_single"));
    }

    @Test
    public void settingsHasNoRootAccessRowWithoutRoot() {
        assertFalse(hasPreference(start(SettingsActivity.class), "root_status"));
    }

    @Test
    public void settingsPickersStoreVibrationAndLongPress() {
        Activity screen = start(SettingsActivity.class);

        clickPreference(screen, "vibration_duration");
        AlertDialog vibration = latestDialog();
        NumberPicker picker = vibration.findViewById(R.id.numberPicker1);
        picker.setValue(6);
        // NumberPicker.setValue does not call the change listener, so the listener is called by
        // hand. The stored strength comes from this call: picker value 6 is stored as 30.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 4, 6);
        press(vibration, AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, prefs.getInt("vibrate_strength", -1));
        assertTrue(prefs.getBoolean("vibrate_feedback", false));

        clickPreference(screen, "long_press_duration");
        AlertDialog longPress = latestDialog();
        picker = longPress.findViewById(R.id.numberPicker1);
        // With nothing stored yet, the long-press picker opens at 1.
        assertEquals(1, picker.getValue());
        // Only the listener is called here. Moving it from 1 to 3 is what stores 1000, while the
        // picker itself still shows 1.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 3);
        press(longPress, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1000, prefs.getInt("long_press_for_button", -1));
    }

    @Test
    public void keyboardDetectionToggleAsksForTheTriggersToBeRebuilt() {
        Activity screen = start(SettingsActivity.class);

        clickPreference(screen, "keyboard_detection");

        // The toggle announces itself through this broadcast action, and the test only needs one
        // match.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.alvovan.aiogestures.CREATE_VIEWS".equals(intent.getAction())));
    }

    @Test
    public void customKeyDialogAddsAndRemovesAKeyAndRefusesNoKey() {
        Activity screen = start(Main4Activity.class);

        AlertDialog dialog = openCustomKeyDialog(screen);
        // Pressing OK before any key was caught shows the refusal toast and writes nothing.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("This item cannot be added.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("custom_key_set"));

        dialog = openCustomKeyDialog(screen);
        // A key pressed while the dialog has focus becomes the captured key.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The key is stored as its decimal key code in a set: KEYCODE_CAMERA is 27.
        assertEquals(Collections.singleton("27"), prefs.getStringSet("custom_key_set", null));

        dialog = openCustomKeyDialog(screen);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Pressing Neutral for a key already in the set removes it. The set stays stored, but
        // empty.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getStringSet("custom_key_set", null).isEmpty());
    }

    @Test
    public void leavingTheSwipeScreenRightAfterTickingAnEdgeOnFirstLoadStillOpensThePicker() throws InterruptedException {
        java.util.List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on other threads never fail a JUnit test, so they are collected here and
        // checked below.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            Common.setAccessibilityEnabled(true);
            prefs.edit().putBoolean("touch_startPref", true).putBoolean("firstLoad", true).commit();
            org.robolectric.android.controller.ActivityController<Main5Activity> screen =
                    Robolectric.buildActivity(Main5Activity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();

            clickPreference(screen.get(), "mouse_first_left");
            screen.pause().stop().destroy();
            // This is real time, not looper time. It lets work on other threads finish after the
            // screen is gone, before errors are checked.
            Thread.sleep(1300);

            assertEquals(Collections.emptyList(), errors);
            // The shadow still records activities started after destroy.
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(ActionSelection.class.getName(), next.getComponent().getClassName());
        } finally {
            // The old handler is restored even on failure, so later tests keep the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void removeAdsAsksBillingWhichAnswersUnpaid() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // A package with this name counts as installed, so the purchase goes as far as billing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        TabletActivity tablet = Robolectric.buildActivity(TabletActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = tablet.findViewById(R.id.mas_pager);
        // Only lists inside the view tree are searched, so the page holding remove_ads must be the
        // current one.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();

        clickPreference(tablet, "remove_ads");

        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        // The default is true, so the check fails if the key is missing rather than false.
        assertFalse(prefs.getBoolean("is_premium", true));
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A click often only posts work, and idling runs it before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog openCustomKeyDialog(Activity screen) {
        screen.findViewById(R.id.fab).performClick();
        return latestDialog();
    }

    public static Activity start(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static AlertDialog latestDialog() {
        // The dialog may be shown by posted work, so the looper is idled before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean hasPreference(Activity screen, String key) {
        return findRow(screen, key, false);
    }

    /**
     * Taps the row of the preference with this key in the list shown on screen.
     */
    public static void clickPreference(Activity screen, String key) {
        assertTrue("No preference " + key + " on screen", findRow(screen, key, true));
    }

    /**
     * Whether a list on screen holds the preference with this key; taps its row when asked.
     */
    private static boolean findRow(Activity screen, String key, boolean click) {
        // Only lists with the id android.R.id.list are searched. Every adapter item is cast to
        // Preference.
        for (ListView list : ScreensTestViews.lists(screen.getWindow().getDecorView())) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                    if (click) list.performItemClick(null, i, i);
                    // The looper is idled even when there is no click. Only the first row with
                    // this key is used.
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }
}
