/*
 * Shows single-choice dialogs for configuring gesture actions. Each static method builds an
 * AlertDialog from a string array resource and passes the tapped index to the caller's listener,
 * which decides what that index means. Most dialogs open with nothing checked (-1). The
 * screenshot, expanded-desktop and immersive dialogs preselect an item from a stored boolean
 * preference. The search dialog reads the root state kept in RootContext to choose and trim its
 * entries.
 */
package com.home.taskarou.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.alvovan.aiogestures.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogForAction {

    public static void showStatusBarChoice(Context context, DialogInterface.OnClickListener mListener) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.open_item).setSingleChoiceItems(
                R.array.statusBar42, -1, mListener).create().show();
    }

    /**
     * The list comes from the root-only array when the root shell is up and from the plain array
     * otherwise, so the listener's index is relative to whichever array was shown.
     */
    public static void showSearchChoice(Context context, DialogInterface.OnClickListener mListener) {
        String[] txtSearch;
        if (RootContext.isRootShellRunning())
            txtSearch = context.getResources().getStringArray(R.array.searchKeyRoot);
        else txtSearch = context.getResources().getStringArray(R.array.searchKey);


        // The final entry is dropped below Android 6.0, when there is no root shell, or when the
        // search check fails. With four entries in the array, only indices 0 to 2 can then reach
        // the listener. The array needs at least one entry, because remove(size - 1) runs whenever
        // this branch is taken.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !RootContext.isRootShellRunning() || !Common.hasGoogleSearch(context)) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before an
            // element can be removed.
            final List<String> list = new ArrayList<>(
                    Arrays.asList(txtSearch));
            list.remove(list.size() - 1);
            txtSearch = list.toArray(new String[list.size()]);
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.search).setSingleChoiceItems(
                txtSearch, -1, mListener).create().show();
    }

    public static void showBrightnessChoice(Context context, DialogInterface.OnClickListener mListener) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.brightness_control).setSingleChoiceItems(context.getResources().getStringArray(R.array.brightnessChoice), -1,
                mListener).create().show();
    }

    public static void showMusicChoice(Context context, DialogInterface.OnClickListener mListener) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.music_control).setSingleChoiceItems(R.array.musicControl, -1,
                mListener).create().show();
    }

    public static void showVolumeDialog(Context context, DialogInterface.OnClickListener mListener) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.volume_adjustment)
                .setSingleChoiceItems(R.array.volumeControl, -1,
                        mListener).create().show();
    }

    /**
     * Item 1 is preselected when "spen_style" is true and item 0 otherwise;
     * RootContext.screenCapture reads the same key to choose its capture path.
     */
    public static void showPrintScreenDialog(Context context, DialogInterface.OnClickListener mListener) {
        int choiceNumber = 0;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("spen_style", false))
            choiceNumber = 1;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(R.string.capture_method).setSingleChoiceItems(
                R.array.sPenScreenshot43, choiceNumber, mListener).create().show();
    }

    public static void expandedDesktopDialog(Context context, DialogInterface.OnClickListener mListener) {
        int choiceNumber = 0;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs.getBoolean("systemui_statusbar", false))
            choiceNumber = 1;
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);

        mBuilder.setTitle(R.string.choose_an_approach).setSingleChoiceItems(R.array.expandedDesktop, choiceNumber, mListener).create().show();
    }

    public static void immersiveDialog(Context context, DialogInterface.OnClickListener mListener) {
        int choiceNumber = 0;
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The test is the reverse of expandedDesktopDialog: a false or missing
        // "systemui_statusbar" preselects item 1, and a true one preselects item 0.
        if (!prefs.getBoolean("systemui_statusbar", false)) {
            choiceNumber = 1;
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        CharSequence[] immersive_array = context.getResources().getStringArray(R.array.immersiveMode);

        mBuilder.setTitle(R.string.choose_an_approach).setSingleChoiceItems(immersive_array, choiceNumber, mListener).create().show();
    }
}
