package com.alvovan.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvovan.preference.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void menuOpensEachScreenAndEachShowsItsPreferences() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertTrue(titles(open(menu, R.id.menu_hard_keys, Main4Activity.class)).contains("Home key"));
        // The page number is stored before the screen opens. The default of -1 in pageNumber marks
        // a value that was never stored.
        assertEquals(0, pageNumber(menu));
        assertTrue(titles(open(menu, R.id.menu_swipe, Main5Activity.class)).contains("Bottom edge"));
        assertEquals(1, pageNumber(menu));
        assertTrue(titles(open(menu, R.id.menu_status_bar, Main6Activity.class)).contains("Single tap"));
        assertEquals(2, pageNumber(menu));
        assertTrue(titles(open(menu, R.id.menu_settings, SettingsActivity.class)).contains("Vibration"));
    }

    static Activity open(Activity from, int buttonId, Class<? extends Activity> expected) {
        from.findViewById(buttonId).performClick();
        // getNextStartedActivity consumes the intent, so each open sees only its own click.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        // Idling runs posted work, so the preference lists are filled before their titles are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static List<String> titles(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every list item is expected to be a Preference, and anything else fails the cast.
            titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    private static int pageNumber(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("pageNumber", -1);
    }
}
