package com.home.taskarou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.activities.ShortcutControlActivity;
import com.alvovan.aiogestures.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActionSelectionTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActionSelection select(String key) {
        // "Action" names the preference key the choice is stored under. The matching intent goes
        // under key + "_intent".
        Intent intent = new Intent(app, ActionSelection.class).putExtra("Action", key);
        ActionSelection selection = Robolectric.buildActivity(ActionSelection.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return selection;
    }

    /**
     * Taps the row with this label on the page the selector shows.
     */
    public static void tapRow(Activity selection, int page, String label) {
        ((ViewPager) selection.findViewById(R.id.mas_pager)).setCurrentItem(page, false);
        // The page is switched without animation, so it is current once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // All ListViews under the window are searched, not only the shown page's.
        for (ListView list : com.alvovan.aiogestures.ScreensTestViews.lists(selection.getWindow().getDecorView())) {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // A fresh row is built for each position to read its label. contentEquals also
                // matches styled text, not only a plain String.
                android.view.View row = adapter.getView(i, null, list);
                TextView text = row.findViewById(R.id.pie_shortcut_label);
                if (text != null && label.contentEquals(text.getText())) {
                    list.performItemClick(row, i, i);
                    // 400 ms lets the click's delayed work, such as storing and finishing, run.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                    return;
                }
            }
        }
        throw new AssertionError("No row " + label);
    }

    @Test
    public void pickingAnActionStoresItUnderTheKey() {
        ActionSelection selection = select("MOUSE_FIRST_BOTTOM");
        tapRow(selection, 1, "Home");

        // The label goes under the key, and "isApp_HOME" under key + "_intent".
        assertEquals("Home", prefs.getString("MOUSE_FIRST_BOTTOM", null));
        assertEquals("isApp_HOME", prefs.getString("MOUSE_FIRST_BOTTOM_intent", null));
        assertTrue(selection.isFinishing());
    }

    @Test
    public void subChoiceStoresTheSubActionAndBackingOutKeepsTheEarlierAction() {
        prefs.edit().putString("HOME_LONG", "Home").putString("HOME_LONG_intent", "isApp_HOME").commit();
        ActionSelection selection = select("HOME_LONG");
        tapRow(selection, 1, "Volume");
        // Cancelling the volume dialog must leave the earlier "isApp_HOME" in place.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("isApp_HOME", prefs.getString("HOME_LONG_intent", null));

        tapRow(selection, 1, "Volume");
        AlertDialog volume = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the sub-dialog stores "Volume up" and "isApp_VOLUMEUP".
        volume.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Volume up", prefs.getString("HOME_LONG", null));
        assertEquals("isApp_VOLUMEUP", prefs.getString("HOME_LONG_intent", null));
    }

    @Test
    public void pickingAnAppStoresItsComponent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Clock");
        // The launcher activity has no label, so its row is found by the class name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, filter);
        ActionSelection selection = select("MOUSE_FIRST_LEFT");
        // The app cache fills off the main thread. The test waits up to about 1 s (50 × 20 ms) for
        // it.
        for (int i = 0; i < 50 && com.home.taskarou.common.Common.AppCache.getCacheSnapshot().isEmpty(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        tapRow(selection, 0, "com.example.clock.Clock");

        // flattenToString keeps the full class name, giving
        // "isApp_com.example.clock/com.example.clock.Clock".
        assertEquals("isApp_" + clock.flattenToString(), prefs.getString("MOUSE_FIRST_LEFT_intent", null));
    }

    @Test
    public void closingTheSelectorLeavesNoAppListReceiverBehind() {
        Intent update = new Intent(com.home.taskarou.common.ConstantValues.ACTION_APP_CACHE_UPDATE);
        // A baseline count, so receivers registered elsewhere do not affect the result.
        int before = shadowOf(app).getReceiversForIntent(update).size();
        Intent intent = new Intent(app, ActionSelection.class).putExtra("Action", "MOUSE_FIRST_LEFT");
        org.robolectric.android.controller.ActivityController<ActionSelection> selection =
                Robolectric.buildActivity(ActionSelection.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getReceiversForIntent(update).size() > before);

        // Destroying the selector must unregister the receiver that setup added.
        selection.pause().stop().destroy();

        assertEquals(before, shadowOf(app).getReceiversForIntent(update).size());
    }

    @Test
    public void pickingAShortcutStoresItAsAShortIntent() {
        ActionSelection selection = select("DOUBLE_TAP");
        // Page 2's row for this app asks for a shortcut with ACTION_CREATE_SHORTCUT.
        tapRow(selection, 2, app.getString(R.string.app_name));
        Intent request = shadowOf(selection).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.getAction());

        Intent shortcut = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/page"));
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Page");
        shadowOf(selection).receiveResult(request, Activity.RESULT_OK, result);

        assertEquals("Page", prefs.getString("DOUBLE_TAP", null));
        // The shortcut's name becomes the label. Its intent is stored as a URI string after
        // "short_".
        assertEquals("short_" + shortcut.toUri(0), prefs.getString("DOUBLE_TAP_intent", null));
    }

    @Test
    public void createShortcutReturnsAShortcutThatRunsTheAction() {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app, ActionSelection.class);
        ActionSelection selection = Robolectric.buildActivity(ActionSelection.class, create).setup().get();
        tapRow(selection, 0, "Home");
        Intent shortcut = shadowOf(selection).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutControlActivity.class.getName(), shortcut.getComponent().getClassName());

        // This class's setUp grants neither overlays nor touch_startPref. So the shortcut only
        // shows service_not_enabled_ and starts nothing.
        Robolectric.buildActivity(ShortcutControlActivity.class, shortcut).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.service_not_enabled_), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("touch_startPref", true).commit();
        Robolectric.buildActivity(ShortcutControlActivity.class, shortcut).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }
}
