/*
 * Runs a dialog-styled pager where the user picks a gesture action, and saves the choice to the
 * default shared preferences under the key passed in the "Action" extra; when started for
 * ACTION_CREATE_SHORTCUT, it also returns a launcher shortcut for the choice. A choice enters
 * through onMenuActionSelected, which writes a label and an "isApp_" value. intentForEachAction
 * then either finishes after a short delay or opens a follow-up dialog whose listener overwrites
 * that pair and closes through closeAfter300. nameLabel and intentString are set in
 * onMenuActionSelected, may be replaced by a dialog listener, and are read by setupShortcut. A
 * BgHandler on its own HandlerThread reloads the app cache on each resume and sends a local
 * broadcast when it changed; onDestroy stops that thread and frees the SoundPool used by the
 * screen-off sound picker.
 */
package com.home.taskarou.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.alvovan.activities.ShortcutControlActivity;
import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.common.DialogForAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.MenuActions;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActionSelection extends FragmentActivity {

    /**
     * Static, so one value is shared by every instance of this activity and outlives any one of
     * them. It holds the preference key the choice is stored under, or "from_shortcut" in shortcut
     * mode, where the pair is still written under that key.
     */
    private static String mAction;
    /**
     * Main-thread handler used only to delay finish() after a choice that needs no follow-up
     * dialog.
     */
    Handler mHandler;
    private SharedPreferences prefs;
    private ViewPager mViewPager;
    private SharedPreferences.Editor editor;
    /**
     * Action name with APP_INFO_ removed; it is stored after "isApp_" and placed in the shortcut's
     * launch intent. Dialog listeners replace it with the name of the sub-choice.
     */
    private String intentString;
    /**
     * Visible label of the current choice, used as the shortcut name.
     */
    private String nameLabel;
    private SoundPool mSoundPool;
    /**
     * Sample ids for screen-off sounds 1 to 5 of the picker; 0 means not loaded yet, which
     * findSound relies on to load each one once.
     */
    private int sound1;
    private int sound2;
    private int sound3;
    private int sound4;
    private int sound5;
    /**
     * Row currently checked in the screen-off sound picker; it is saved to preferences only when
     * OK is pressed.
     */
    private int whichSoundItem;

    /**
     * Message code for a cache reload on the background looper.
     */
    private static final int REFRESH_CACHE = 0;
    private BgHandler mBgHandler;

    /**
     * Runs cache reloads on its own looper, so the UI thread is not blocked. The context is held
     * weakly, so a queued message does not keep a destroyed activity alive; handleMessage does
     * nothing once the context is gone.
     */
    private static class BgHandler extends Handler {

        @SuppressWarnings("WeakerAccess")
        WeakReference<Context> mContextRef;

        @SuppressWarnings("SameParameterValue")
        BgHandler(Context context, Looper bgThread) {
            super(bgThread);
            this.mContextRef = new WeakReference<>(context);
        }

        /**
         * Drops pending messages first, then quits the looper, which ends the background thread,
         * then clears the context. The handler cannot process anything afterwards, so it is called
         * only from onDestroy.
         */
        public void destroy() {
            removeCallbacksAndMessages(null);
            getLooper().quit();
            mContextRef.clear();
        }

        @Override
        public void handleMessage(Message m) {
            Context context = mContextRef.get();
            if (context != null) {
                switch (m.what) {
                    case REFRESH_CACHE:
                        // Removes other refresh requests still queued, so several resumes in quick
                        // succession cause one reload rather than one per resume.
                        removeMessages(REFRESH_CACHE);
                        // Listeners are told only when loadCache reports true.
                        if (Common.AppCache.loadCache(context)) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(
                                    new Intent(ConstantValues.ACTION_APP_CACHE_UPDATE));
                        }
                        break;
                }
            }
        }
    }

    private void refreshCache() {
        // The weak reference may have been cleared while this activity still runs; the application
        // context takes its place so the refresh can still happen.
        if (mBgHandler.mContextRef.get() == null)
            mBgHandler.mContextRef = new WeakReference<>(getApplicationContext());

        mBgHandler.sendEmptyMessage(REFRESH_CACHE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, which has already created
        // mBgHandler.
        refreshCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be chosen before super.onCreate and setContentView, or this window
        // would not use it. light_theme defaults to true on tablets and to false elsewhere.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        if (prefs.getBoolean("light_theme", Common.isTablet(this))) {
            setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_actions_selection);
        this.mHandler = new Handler();
        ViewPager vp = findViewById(R.id.mas_pager);
        // Records the input source of every touch on the pager; see SelectionTouchListener.
        vp.setOnTouchListener(mTouchListener);
        // Precondition: the activity is started with either an "Action" extra or
        // ACTION_CREATE_SHORTCUT, because initializeViewPager and later steps call equals on
        // mAction.
        mAction = getIntent().getStringExtra("Action");
        // A shortcut request overrides any extra and switches the whole activity into shortcut
        // mode.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            mAction = "from_shortcut";
        }
        initializeViewPager();
        initialiseBgHandler();
        // Touching outside the dialog window finishes the activity without saving a choice.
        this.setFinishOnTouchOutside(true);
    }

    private void initializeViewPager() {
        // Shortcut mode uses its own adapter and opens on the first page; the normal adapter opens
        // on page index 1, the second page.
        if (mAction.equals("from_shortcut")) {
            ShortcutPagerAdapter shortcutAdapter = new ShortcutPagerAdapter(
                    getSupportFragmentManager(), this);
            mViewPager = findViewById(R.id.mas_pager);
            mViewPager.setAdapter(shortcutAdapter);
        } else {
            SelectionPagerAdapter selectionAdapter = new SelectionPagerAdapter(
                    getSupportFragmentManager(), this);
            mViewPager = findViewById(R.id.mas_pager);
            mViewPager.setAdapter(selectionAdapter);
            mViewPager.setCurrentItem(1);
        }
        PagerTitleStrip actionTitleBar = findViewById(R.id.mas_pager_title_strip);
        // Title strip text is set to 24 dip after the adapter is attached.
        actionTitleBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
    }

    private void initialiseBgHandler() {
        // A fresh thread for each activity; BgHandler.destroy quits its looper in onDestroy.
        HandlerThread bgThread = new HandlerThread("BackgroundHandler");
        bgThread.start();
        mBgHandler = new BgHandler(this, bgThread.getLooper());
    }

    /**
     * Entry point for a chosen action. RESULT_OK is set at once; in shortcut mode setupShortcut
     * later replaces it with a result that carries the shortcut.
     */
    protected void onMenuActionSelected(MenuAction selection) {
        setResult(RESULT_OK);
        String flattenedAction = MenuActions.flattenMenuAction(selection);
        // Every occurrence of APP_INFO_ is removed, so a flattened form APP_INFO_HOME would give
        // intentString HOME, while the regex in labelForEachAction still sees the unstripped form.
        intentString = flattenedAction.replace("APP_INFO_", "");
        nameLabel = selection.getLabel(this);
        // Order matters: the label pair is written first, so that a follow-up dialog opened by
        // intentForEachAction can overwrite it.
        labelForEachAction(flattenedAction, selection);
        intentForEachAction(flattenedAction);
    }

    /**
     * Two entries are written under mAction: the visible label, and the action prefixed with
     * "isApp_". The dialog listeners write the same pair, so any new action should follow this
     * shape. Volume, status bar, brightness and music are no actions of their own: only the choice
     * in their dialog is written, so backing out of it keeps the earlier action.
     */
    private void labelForEachAction(String flattenedAction, MenuAction selection) {
        // matches() must fit the whole string, so names such as VOLUMEUP or SCREENSHOT are still
        // written here; only these four bare names are skipped.
        if (flattenedAction.matches("VOLUME|STATUS|BRIGHTNESS|MUSIC")) return;
        // commit() writes synchronously before returning, so the pair is stored before any
        // follow-up dialog opens.
        editor.putString(mAction, selection.getLabel(ActionSelection.this)).commit();
        editor.putString(mAction + "_intent", "isApp_" + intentString).commit();
    }

    private void setupShortcut() {
        // The shortcut launches ShortcutControlActivity and passes the action name as a string
        // under EXTRA_KEY_EVENT; no KeyEvent object is attached.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClass(getApplicationContext(), ShortcutControlActivity.class);
        shortcutIntent.putExtra(Intent.EXTRA_KEY_EVENT, intentString);
        // Result in the legacy install-shortcut format: the launch intent, the name shown under
        // the icon, and an icon resource.
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nameLabel);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        getResourceForName(intentString)));
        // Replaces the plain RESULT_OK set in onMenuActionSelected; it has to run before finish()
        // for the caller to receive this intent.
        setResult(RESULT_OK, intent);
    }

    /**
     * Maps the action name to a shortcut icon by exact, case-sensitive comparison. VOLUME and
     * SAMEVOLUME share the bar icon, SEARCH and SEARCHLONG the search icon, and MUSIC and
     * PLAYPAUSE the play/pause icon; any name not listed returns 0.
     */
    private int getResourceForName(String action) {
        // Every branch, the final else included, replaces this starting value, so it is never
        // returned unchanged.
        int ic = R.drawable.shortcut_bar;
        if (action.equals("HOME"))
            ic = R.drawable.shortcut_home;
        else if (action.equals("BACK"))
            ic = R.drawable.shortcut_back;
        else if (action.equals("RECENT"))
            ic = R.drawable.shortcut_recent_apps;
        else if (action.equals("MENU"))
            ic = R.drawable.shortcut_menu;
        else if (action.equals("SCREEN"))
            ic = R.drawable.shortcut_sleep;
        else if (action.equals("POWER"))
            ic = R.drawable.shortcut_powermenu;
        else if (action.equals("INPUT"))
            ic = R.drawable.shortcut_input;
        else if (action.equals("ALTTAB"))
            ic = R.drawable.shortcut_previous_app;
        else if (action.equals("KILL"))
            ic = R.drawable.shortcut_kill_app;
        else if (action.equals("STATUS"))
            ic = R.drawable.shortcut_notification;
        else if (action.equals("SCREENSHOT"))
            ic = R.drawable.shortcut_screenshot;
        else if (action.equals("VOLUME"))
            ic = R.drawable.shortcut_bar;
        else if (action.equals("SCROLL"))
            ic = R.drawable.shortcut_totop;
        else if (action.equals("MUSIC"))
            ic = R.drawable.shortcut_media_play_pause;
        else if (action.equals("HIDE"))
            ic = R.drawable.shortcut_expanded_desktop;
        else if (action.equals("NEXTTRACK"))
            ic = R.drawable.shortcut_media_next;
        else if (action.equals("PREVIOUSTRACK"))
            ic = R.drawable.shortcut_media_previous;
        else if (action.equals("PLAYPAUSE"))
            ic = R.drawable.shortcut_media_play_pause;
        else if (action.equals("NOTIFICATIONPANEL"))
            ic = R.drawable.shortcut_notifications;
        else if (action.equals("QUICKSETTINGS"))
            ic = R.drawable.shortcut_quicksettings;
        else if (action.equals("CUSTOMTOGGLES"))
            ic = R.drawable.shortcut_toggle;
        else if (action.equals("SEARCH"))
            ic = R.drawable.shortcut_search;
        else if (action.equals("SEARCHLONG"))
            ic = R.drawable.shortcut_search;
        else if (action.equals("NOWONTAP"))
            ic = R.drawable.shortcut_now_on_tap;
        else if (action.equals("VOICE"))
            ic = R.drawable.shortcut_mic;
        else if (action.equals("TEXTSEARCH"))
            ic = R.drawable.shortcut_textsearch;
        else if (action.equals("VOLUMEUP"))
            ic = R.drawable.shortcut_up;
        else if (action.equals("VOLUMEDOWN"))
            ic = R.drawable.shortcut_down;
        else if (action.equals("SAMEVOLUME"))
            ic = R.drawable.shortcut_bar;
        else if (action.equals("MUTE"))
            ic = R.drawable.shortcut_silent;
        else if (action.equals("PAUSE"))
            ic = R.drawable.shortcut_pause_service;
        else if (action.equals("SOFTKEYS"))
            ic = R.drawable.shortcut_disable_soft_keys;
        else if (action.equals("BRIGHTUP"))
            ic = R.drawable.shortcut_brightness_up;
        else if (action.equals("BRIGHTDOWN"))
            ic = R.drawable.shortcut_brightness_down;
        else if (action.equals("BRIGHTSLIDER"))
            ic = R.drawable.shortcut_brightness_slider;
        else
            ic = 0;
        return ic;
    }

    /**
     * Applies the side effects of each action. Actions that open a dialog return early and leave
     * the activity open, and their listener closes it later. All other actions fall through to the
     * shortcut result and the delayed finish at the end.
     */
    private void intentForEachAction(String flattenedAction) {
        if (flattenedAction.equals("BACK")) {
            // BACK needs the accessibility service or a root shell. Without either, a hint is
            // shown outside shortcut mode, and the choice is kept in both cases.
            if (Common.isAccessibilityServiceEnabled() || RootContext.isRootShellRunning()) {

            } else if (!mAction.equals("from_shortcut")) {
                Common.displayMessage(this, R.string.hint_you_need_to_enable);
            }
        } else if (flattenedAction.equals("POWER")) {
            // POWER is accepted with a root shell, with the accessibility service, or on any
            // release before Lollipop; otherwise it gets the same hint.
            if (RootContext.isRootShellRunning() || Common.isAccessibilityServiceEnabled() ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {

            } else if (!mAction.equals("from_shortcut")) {
                Common.displayMessage(this, R.string.hint_you_need_to_enable);
            }
        } else if (flattenedAction.equals("VOLUME")) {
            // VOLUME, STATUS, BRIGHTNESS and MUSIC stored nothing in labelForEachAction, so only
            // the dialog's choice is saved.
            DialogForAction.showVolumeDialog(this, volumeListener);
            return;
        } else if (flattenedAction.equals("STATUS")) {
            DialogForAction.showStatusBarChoice(this, statusbarChoiceListener);
            return;
        } else if (flattenedAction.equals("BRIGHTNESS")) {
            DialogForAction.showBrightnessChoice(this, brightnessListener);
            return;
        } else if (flattenedAction.equals("SCREEN")) {
            // SCREEN keeps the pair already written; the sound dialog only adds screen_off_sound.
            // Cancelling leaves the activity open.
            screenOffSound(this);
            return;
        } else if (flattenedAction.equals("SEARCH")) {
            // SEARCH was already stored by labelForEachAction; a choice here overwrites it, and
            // cancelling keeps it.
            DialogForAction.showSearchChoice(this, searchChoiceListener);
            return;
        } else if (flattenedAction.equals("KILL")) {
            // KILL is accepted before Lollipop or with the accessibility service; root alone is
            // not enough here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Common.isAccessibilityServiceEnabled()) {

            } else if (!mAction.equals("from_shortcut")) {
                Common.displayMessage(this, R.string.hint_you_need_to_enable);
            }
        } else if (flattenedAction.equals("SCREENSHOT")) {
            // spen_style, traced: root shell with hasSpen true opens the choice dialog; root
            // without it stores false; no root before Lollipop stores true without asking; no root
            // on Lollipop or later repeats the hasSpen check of the root case.
            if (RootContext.isRootShellRunning()) {
                if (Common.hasSpen(this)) {
                    DialogForAction.showPrintScreenDialog(this, screenshotForSpen);
                    return;
                } else {
                    editor.putBoolean("spen_style", false).commit();
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                editor.putBoolean("spen_style", true).commit();
            } else {
                if (Common.hasSpen(this)) {
                    DialogForAction.showPrintScreenDialog(this, screenshotForSpen);
                    return;
                } else {
                    editor.putBoolean("spen_style", false).commit();
                }
            }
        } else if (flattenedAction.equals("MUSIC")) {
            DialogForAction.showMusicChoice(this, musicControlListener);
            return;
        } else if (flattenedAction.equals("HIDE")) {
            // HIDE and SOFTKEYS both switch to the immersive toggle; see commitEditorForImmersive.
            commitEditorForImmersive();
        } else if (flattenedAction.equals("SOFTKEYS")) {
            commitEditorForImmersive();
        }
        // In shortcut mode the shortcut result must be set here, before the delayed finish()
        // delivers it.
        if (mAction.equals("from_shortcut"))
            setupShortcut();
        // Finishes on the main thread after 100 ms on Lollipop and later, or 50 ms before that.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
                if (prefs.getBoolean("show_animation", true)) {
                    overridePendingTransition(R.anim.show, R.anim.close);
                }
            }
        }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 100 : 50);
    }

    /**
     * Lets the user pick and preview a screen-off sound. The checked row starts at the saved
     * screen_off_sound index, default 0, and only OK saves the new index and closes the activity
     * 300 ms later.
     */
    public void screenOffSound(Context mContext) {
        // Loads the samples before any tap in the list can call playSound.
        findSound();
        whichSoundItem = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                "screen_off_sound", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.screen_off_sound);
        builder.setSingleChoiceItems(R.array.screenOffSound,
                whichSoundItem,
                soundListener);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putInt("screen_off_sound", whichSoundItem).commit();
                        if (RootContext.isRootShellRunning()) {
                            dialog.dismiss();
                        }
                        closeAfter300();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Turns off the list's click sound effect; each tap plays the chosen sample instead,
        // through soundListener.
        dialog.getListView().setSoundEffectsEnabled(false);
        dialog.show();
    }

    /**
     * Of the three toggle keys written together, only immersive_toggle ends up true. Every writer
     * of these keys in this class leaves exactly one of them true.
     */
    private void commitEditorForImmersive() {
        editor.putBoolean("built_in_toggle", false).commit();
        editor.putBoolean("systemui_statusbar", false).commit();
        editor.putBoolean("immersive_toggle", true).commit();
    }

    /**
     * Maps rows 0 to 3 to VOLUMEUP, VOLUMEDOWN, SAMEVOLUME and MUTE. Each case writes the pair
     * under mAction and updates nameLabel and intentString for a shortcut. Any other index writes
     * nothing but still closes the activity.
     */
    class VolumeChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putString(mAction, getString(R.string.set_volume_up))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_VOLUMEUP")
                            .commit();
                    nameLabel = getString(R.string.set_volume_up);
                    intentString = "VOLUMEUP";
                    break;
                case 1:
                    editor.putString(mAction, getString(R.string.set_volume_down))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_VOLUMEDOWN")
                            .commit();
                    nameLabel = getString(R.string.set_volume_down);
                    intentString = "VOLUMEDOWN";
                    break;
                case 2:
                    editor.putString(mAction, getString(R.string.volume_same))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_SAMEVOLUME")
                            .commit();
                    nameLabel = getString(R.string.volume_same);
                    intentString = "SAMEVOLUME";
                    break;
                case 3:
                    editor.putString(mAction, getString(R.string.silent_mode))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_MUTE")
                            .commit();
                    nameLabel = getString(R.string.silent_mode);
                    intentString = "MUTE";
                    break;
            }
            // The dialog is dismissed before the timed close, so it is gone while the 300 ms delay
            // runs.
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener volumeListener = new VolumeChoiceClickListener();

    /**
     * Maps rows 0 to 2 to NOTIFICATIONPANEL, QUICKSETTINGS and CUSTOMTOGGLES. On Lollipop and
     * later, rows 0 and 1 show a hint when the accessibility service is off and the manufacturer
     * matches the string below; the choice is saved either way.
     */
    class StatusBarChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putString(mAction, getString(R.string.action_notification_panel))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_NOTIFICATIONPANEL")
                            .commit();
                    nameLabel = getString(R.string.action_notification_panel);
                    intentString = "NOTIFICATIONPANEL";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Lowercasing with Locale.US keeps the comparison independent of the
                        // device language.
                        if (!Common.isAccessibilityServiceEnabled() && Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung")) {
                            Common.displayMessage(getBaseContext(), R.string.hint_you_need_to_enable);
                        }
                    }
                    break;
                case 1:
                    editor.putString(mAction, getString(R.string.action_quick_settings))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_QUICKSETTINGS")
                            .commit();
                    nameLabel = getString(R.string.action_quick_settings);
                    intentString = "QUICKSETTINGS";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!Common.isAccessibilityServiceEnabled() && Build.MANUFACTURER.toLowerCase(Locale.US).equals("samsung")) {
                            Common.displayMessage(getBaseContext(), R.string.hint_you_need_to_enable);
                        }
                    }
                    break;
                case 2:
                    editor.putString(mAction, getString(R.string.quick_toggles))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_CUSTOMTOGGLES")
                            .commit();
                    nameLabel = getString(R.string.quick_toggles);
                    intentString = "CUSTOMTOGGLES";
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener statusbarChoiceListener = new StatusBarChoiceClickListener();

    private DialogInterface.OnClickListener brightnessListener = new BrightnessChoiceClickListener();

    /**
     * Maps rows 0 to 2 to BRIGHTUP, BRIGHTDOWN and BRIGHTSLIDER, writing the same pair and fields
     * as the other choice listeners.
     */
    class BrightnessChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putString(mAction, getString(R.string.brightness_up))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_BRIGHTUP")
                            .commit();
                    nameLabel = getString(R.string.brightness_up);
                    intentString = "BRIGHTUP";
                    break;
                case 1:
                    editor.putString(mAction, getString(R.string.brightness_down))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_BRIGHTDOWN")
                            .commit();
                    nameLabel = getString(R.string.brightness_down);
                    intentString = "BRIGHTDOWN";
                    break;
                case 2:
                    editor.putString(mAction, getString(R.string.brightness_slider))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_BRIGHTSLIDER")
                            .commit();
                    nameLabel = getString(R.string.brightness_slider);
                    intentString = "BRIGHTSLIDER";
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    /**
     * onRestart runs only after onStop, so once the activity has left the screen, coming back to
     * it finishes it instead of showing the pager again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the background thread after the framework's own teardown; mBgHandler is always set
        // in onCreate.
        mBgHandler.destroy();
        // The pool exists only if the screen-off sound picker was opened.
        if (mSoundPool != null) mSoundPool.release();
    }

    /**
     * Closes the activity 300 ms later on a java.util.Timer thread rather than the main thread,
     * creating a new Timer on each call. In shortcut mode it sets the shortcut result first, so
     * the sub-choice's nameLabel and intentString are the ones delivered.
     */
    private void closeAfter300() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (mAction.equals("from_shortcut")) {
                    setupShortcut();
                }
                finish();
                if (prefs.getBoolean("show_animation", true)) {
                    overridePendingTransition(R.anim.show, R.anim.close);
                }
            }
        }, 300);
    }

    /**
     * Saves the source and the first pointer's tool type of each touch event as decimal strings
     * under getSource and getToolType, overwriting the previous values. Returning false leaves the
     * event to the pager, so swiping still works.
     */
    private class SelectionTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            editor.putString("getSource", Integer.toString(event.getSource())).commit();
            editor.putString("getToolType", Integer.toString(event.getToolType(0))).commit();
            return false;
        }
    }

    private View.OnTouchListener mTouchListener = new SelectionTouchListener();

    /**
     * Row 0 leaves only systemui_statusbar true; row 1 leaves only immersive_toggle true. Other
     * rows write nothing but still close the activity.
     */
    class ImmersiveClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putBoolean("immersive_toggle", false).commit();
                    editor.putBoolean("built_in_toggle", false).commit();
                    editor.putBoolean("systemui_statusbar", true).commit();
                    break;
                case 1:
                    commitEditorForImmersive();
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener immersiveListener = new ImmersiveClickListener();

    /**
     * Row 0 leaves only built_in_toggle true and checks that the system settings it depends on
     * exist; row 1 leaves only systemui_statusbar true, if a navigation bar is present.
     */
    class ExpandedDesktopClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putBoolean("systemui_statusbar", false).commit();
                    editor.putBoolean("immersive_toggle", false).commit();
                    editor.putBoolean("built_in_toggle", true).commit();
                    // Each read returns -1 when the setting does not exist.
                    int expandedState = Settings.System.getInt(getContentResolver(),
                            "expanded_desktop_state", -1);
                    int immersiveState = Settings.System.getInt(getContentResolver(), "immersive_mode", -1);
                    int style = Settings.System.getInt(getContentResolver(), "expanded_desktop_style", -1);
                    // Example: immersive_mode absent (-1) and expanded_desktop_style absent shows
                    // the message even if expanded_desktop_state is set; when immersive_mode is
                    // present, the message never appears. The toggles are saved either way.
                    if (immersiveState == -1 && (style == -1 || expandedState == -1)) {
                        Common.displayMessage(getBaseContext(), R.string.please_make_sure_this);
                    }
                    break;
                case 1:
                    // Without a navigation bar this row is refused: a toast is shown, and the
                    // method returns before dismiss, so the dialog stays open and nothing is
                    // written.
                    if (!Common.hasNavigationBar(getBaseContext())) {
                        AppContext.makeToast(getString(R.string.either_the_status_bar_or));
                        return;
                    }
                    editor.putBoolean("immersive_toggle", false).commit();
                    editor.putBoolean("built_in_toggle", false).commit();
                    editor.putBoolean("systemui_statusbar", true).commit();
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener expandedDesktopListener = new ExpandedDesktopClickListener();

    /**
     * Maps rows 0 to 2 to PLAYPAUSE, PREVIOUSTRACK and NEXTTRACK.
     */
    class MusicControlClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putString(mAction, getString(R.string.play_pause))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_PLAYPAUSE")
                            .commit();
                    nameLabel = getString(R.string.play_pause);
                    intentString = "PLAYPAUSE";
                    break;
                case 1:
                    editor.putString(mAction, getString(R.string.previous_track))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_PREVIOUSTRACK")
                            .commit();
                    nameLabel = getString(R.string.previous_track);
                    intentString = "PREVIOUSTRACK";
                    break;
                case 2:
                    editor.putString(mAction, getString(R.string.next_track))
                            .commit();
                    editor.putString(mAction + "_intent", "isApp_NEXTTRACK")
                            .commit();
                    nameLabel = getString(R.string.next_track);
                    intentString = "NEXTTRACK";
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener musicControlListener = new MusicControlClickListener();

    /**
     * Row 0 stores spen_style false and row 1 stores true; the action pair from labelForEachAction
     * stays as it is.
     */
    class ScreenshotChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    editor.putBoolean("spen_style", false).commit();
                    break;
                case 1:
                    editor.putBoolean("spen_style", true).commit();
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener screenshotForSpen = new ScreenshotChoiceClickListener();

    /**
     * A tap only records and previews the row; the dialog stays open until OK or cancel.
     */
    class SoundChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            whichSoundItem = which;
            playSound(which);
        }
    }

    private DialogInterface.OnClickListener soundListener = new SoundChoiceClickListener();

    /**
     * This helper and the three after it write the same label and "isApp_" pair as the dialog
     * listeners, and set nameLabel and intentString for a shortcut.
     */
    private void voiceSearch() {
        editor.putString(mAction, getString(R.string.voice_search)).commit();
        editor.putString(mAction + "_intent", "isApp_VOICE").commit();
        nameLabel = getString(R.string.voice_search);
        intentString = "VOICE";
    }

    private void textSearch() {
        editor.putString(mAction, getString(R.string.text_search)).commit();
        editor.putString(mAction + "_intent", "isApp_TEXTSEARCH").commit();
        nameLabel = getString(R.string.text_search);
        intentString = "TEXTSEARCH";
    }

    private void nowOnTap() {
        editor.putString(mAction, getString(R.string.now_on_tap)).commit();
        editor.putString(mAction + "_intent", "isApp_NOWONTAP").commit();
        nameLabel = getString(R.string.now_on_tap);
        intentString = "NOWONTAP";
    }

    private void searchLong() {
        editor.putString(mAction, getString(R.string.search_key_long_press)).commit();
        editor.putString(mAction + "_intent", "isApp_SEARCHLONG").commit();
        nameLabel = getString(R.string.search_key_long_press);
        intentString = "SEARCHLONG";
    }

    /**
     * Writes SEARCH only while a root shell is running; otherwise it shows a toast and writes
     * nothing.
     */
    private void searchKey() {
        if (RootContext.isRootShellRunning()) {
            editor.putString(mAction, getString(R.string.search_key)).commit();
            editor.putString(mAction + "_intent", "isApp_SEARCH").commit();
            nameLabel = getString(R.string.search_key);
            intentString = "SEARCH";
        } else {
            AppContext.makeToast(getString(R.string.this_feature_requires_root_access_));
        }
    }

    /**
     * Row 0 stores SEARCH when a root shell runs and SEARCHLONG otherwise; rows 1 to 3 store
     * VOICE, TEXTSEARCH and NOWONTAP.
     */
    class SearchChoiceClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    if (RootContext.isRootShellRunning()) {
                        searchKey();
                    } else {
                        searchLong();
                    }
                    break;
                case 1:
                    voiceSearch();
                    break;
                case 2:
                    textSearch();
                    break;
                case 3:
                    nowOnTap();
                    break;
            }
            dialog.dismiss();
            closeAfter300();
        }
    }

    private DialogInterface.OnClickListener searchChoiceListener = new SearchChoiceClickListener();

    /**
     * The first pool is reused, and released in onDestroy. Sound ids are loaded only while they
     * are still 0, because a successful load returns a nonzero id.
     */
    private void findSound() {
        // On Lollipop and later the pool allows two streams and uses notification-stream audio
        // attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSoundPool == null) mSoundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build()).build();
        } else {
            if (mSoundPool == null) {
                // Older releases use the legacy constructor: one stream, notification stream,
                // sample-rate quality 0.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                                               int status) {
                    }
                });
            }
        }
        // Loads are asynchronous: the id is returned at once, and a play before the sample has
        // finished loading may not sound.
        if (sound1 == 0) {
            sound1 = mSoundPool.load(this, R.raw.crystal_lock, 1);
        }
        if (sound2 == 0) {
            sound2 = mSoundPool.load(this, R.raw.lens_flare_lock, 1);
        }
        if (sound3 == 0) {
            sound3 = mSoundPool.load(this, R.raw.whitehole_lock, 1);
        }
        if (sound4 == 0) {
            sound4 = mSoundPool.load(this, R.raw.lock40, 1);
        }
        if (sound5 == 0) {
            sound5 = mSoundPool.load(this, R.raw.lock44, 1);
        }
    }

    /**
     * Maps a picker row to a loaded sample: rows 1 to 5 play sound1 to sound5 once, at full volume
     * on both channels, with priority 0, no loop and normal rate. Row 0 and any other value play
     * nothing.
     */
    private void playSound(int sound) {
        switch (sound) {
            case 1:
                mSoundPool.play(sound1, 1, 1, 0, 0, 1);
                break;
            case 2:
                mSoundPool.play(sound2, 1, 1, 0, 0, 1);
                break;
            case 3:
                mSoundPool.play(sound3, 1, 1, 0, 0, 1);
                break;
            case 4:
                mSoundPool.play(sound4, 1, 1, 0, 0, 1);
                break;
            case 5:
                mSoundPool.play(sound5, 1, 1, 0, 0, 1);
                break;
        }
    }
}
