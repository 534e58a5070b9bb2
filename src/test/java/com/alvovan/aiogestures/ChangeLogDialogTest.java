package com.alvovan.aiogestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeLogDialogTest {

    @Test
    public void showsEveryReleaseOfTheChangelog() {
        // A plain activity is enough of a host for the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChangeLogDialog changeLog = new ChangeLogDialog(activity);

        String html = changeLog.getHTML();
        assertTrue(html.contains("<h1>Version 5.8.6</h1>"));
        assertTrue(html.contains("<h1>Version 5.8.5</h1>"));
        assertTrue(html.contains("Tablet edges and hardware keys"));

        changeLog.show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button text is checked against the default English string.
        assertEquals("Close", close.getText().toString());
        close.performClick();
        // The dismissal is posted to the main looper. Idling runs it before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
