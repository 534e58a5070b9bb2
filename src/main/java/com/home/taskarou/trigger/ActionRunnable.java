/*
 * Turns a gesture location into an action and performs it. The location's stored action string is
 * read from the default SharedPreferences, or built directly for "isShortcut_" locations. After
 * optional touch sound or vibration, run dispatches on the action name to CommonAction,
 * RootContext, broadcasts or app and shortcut launchers. setData must be called before run, since
 * run reads the location it sets. Two static timestamps record when home or panel and volume
 * actions last fired, and are exposed through static getters.
 */
package com.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import be.mirenia.hidebar.ToggleSystembarReceiver;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.service.NotificationService;
import com.home.taskarou.util.Utils;

/**
 * Reused Runnable: one instance keeps its preferences, vibrator and loaded sounds, and each run
 * performs whatever action the latest setData call selected.
 */
public class ActionRunnable implements Runnable {

    private Context mContext;
    /**
     * Uptime of the last accepted run on this instance; it starts at 0, so the first run passes
     * once the device has been up 100 ms.
     */
    private long previousActionTime;
    /**
     * location is the preference key for the gesture, intent is the stored action string, and
     * newIntent is intent without its "isApp_" prefix.
     */
    private String location, intent, newIntent;
    private boolean mShowToast;
    /**
     * Feedback mode: 0 gives no feedback, 1 gives sound or vibration except for NOACTION, and any
     * other value gives vibration only.
     */
    private int doVibrate;
    /**
     * Static, so every instance shares it; set by the notification, quick settings and volume
     * actions.
     */
    private static long pulledTime;
    private SharedPreferences prefs;
    private Vibrator vibrator;

    private static long homePressedTime;
    /**
     * Set by either load listener; playSound uses it to pick SoundPool or a MediaPlayer fallback.
     */
    private boolean soundCompleted;
    /**
     * SoundPool sample IDs, where 0 means not yet loaded, which is what the guards in findSound
     * test.
     */
    private int sound1, sound2, sound3, sound4, sound5, touchSound;
    private SoundPool mSoundPool;

    /**
     * Sound loading starts here, so the samples may still be loading when run first fires.
     */
    public ActionRunnable(Context context) {
        mContext = context;
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (vibrator == null) vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        findSound();
    }

    /**
     * Uptime in milliseconds of the most recent HOME action, or 0 if none has run.
     */
    public static long getHomePressedTime() {
        return homePressedTime;
    }

    public static long getPulledTime() {
        return pulledTime;
    }

    public static void setPulledTime(long pTime) {
    }

    /**
     * On Lollipop and later the pool is built with notification-stream attributes and up to two
     * streams. Older versions use the legacy constructor with one stream. All six samples load
     * asynchronously, and each load fires the listener.
     */
    private void findSound() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
                    new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build()).build();
            mSoundPool.setOnLoadCompleteListener(new SoundLoadListener());
        } else if (mSoundPool == null) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            mSoundPool.setOnLoadCompleteListener(new LegacySoundLoadListener());
        }

        if (sound1 == 0) sound1 = mSoundPool.load(mContext, R.raw.crystal_lock, 1);
        if (sound2 == 0) sound2 = mSoundPool.load(mContext, R.raw.lens_flare_lock, 1);
        if (sound3 == 0) sound3 = mSoundPool.load(mContext, R.raw.whitehole_lock, 1);
        if (sound4 == 0) sound4 = mSoundPool.load(mContext, R.raw.lock40, 1);
        if (sound5 == 0) sound5 = mSoundPool.load(mContext, R.raw.lock44, 1);
        if (touchSound == 0) touchSound = mSoundPool.load(mContext, R.raw.touch, 1);
    }

    /**
     * Same as the three-argument form with toasts allowed.
     */
    public void setData(String location, int doVibrate) {
        this.location = location;
        this.mShowToast = true;
        this.doVibrate = doVibrate;
    }

    public void setData(String location, boolean showToast, int doVibrate) {
        this.location = location;
        this.mShowToast = showToast;
        this.doVibrate = doVibrate;
    }

    @Override
    public void run() {
        // ignore actions fired within 100 ms of the previous one
        if (SystemClock.uptimeMillis() - previousActionTime < 100) return;
        // Example: a run accepted at 5000 ms sets this to 5000. A run at 5080 returns early and
        // leaves it at 5000, while a run at 5100 is accepted.
        previousActionTime = SystemClock.uptimeMillis();

        // A shortcut location carries its own action, so prefs are skipped. For example,
        // "isShortcut_HOME" becomes "isApp_HOME" and then runs the HOME branch.
        if (location.startsWith("isShortcut_")) {
            intent = location.replace("isShortcut_", "isApp_");
        } else {
            // Gestures with no stored action return null here and stop below, before any feedback.
            intent = prefs.getString(location + "_intent", null);
        }
        if (intent == null) return;

        if (doVibrate != 0) {
            if (doVibrate == 1) {
                // Mode 1 stays silent for NOACTION. The touch sound, when enabled, takes the place
                // of vibration rather than adding to it.
                if (!intent.equals("isApp_NOACTION")) {
                    if (prefs.getBoolean("play_sound", false)) {
                        mSoundPool.play(touchSound, 1f, 1f, 0, 0, 1f);
                    } else if (prefs.getBoolean("vibrate_feedback", true)) {
                        // The stored strength is the vibration length in milliseconds, defaulting
                        // to 20.
                        vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                    }
                }
            } else {
                if (prefs.getBoolean("vibrate_feedback", true)) {
                    vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                }
            }
        }

        // Action strings start with "isApp_" for built-in actions and apps, or "short_" for
        // shortcuts. Any other prefix gets feedback only.
        if (intent.startsWith("isApp_")) {
            newIntent = intent.replace("isApp_", "");

            if (newIntent.equals("CAMERA")) {
                // Key-code actions need the root shell. Their failure toast calls AppContext
                // directly, so it appears even when toasts are turned off.
                if (RootContext.isRootShellRunning()) {
                    RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_CAMERA);
                } else {
                    AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                }

            } else if (newIntent.equals("BRIGHTUP")) {
                CommonAction.changeBrightness(mContext, true);
            } else if (newIntent.equals("BRIGHTDOWN")) {
                CommonAction.changeBrightness(mContext, false);
            } else if (newIntent.equals("BRIGHTSLIDER")) {
                CommonAction.brightnessDialog(mContext);

            } else if (newIntent.equals("HOME")) {
                // Stamped before going home so that code reading getHomePressedTime sees this
                // press.
                homePressedTime = SystemClock.uptimeMillis();
                displayToast(mContext.getString(R.string.home));
                CommonAction.goHome(mContext);
                // Asks the system to close open system dialogs, such as the shade or recents,
                // after going home.
                mContext.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            } else if (newIntent.equals("BACK")) {
                displayToast(mContext.getString(R.string.back));
                CommonAction.performBack(mContext);
            } else if (newIntent.equals("RECENT")) {
                displayToast(mContext.getString(R.string.recent_app));
                CommonAction.recentAppsDetection(mContext);
            } else if (newIntent.equals("MENU")) {
                if (RootContext.isRootShellRunning()) {
                    displayToast(mContext.getString(R.string.menu));
                    RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_MENU);
                } else {
                    AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                }
            } else if (newIntent.equals("SPLIT")) {
                // Split screen is skipped silently when the accessibility service is not enabled.
                if (Common.isAccessibilityServiceEnabled()) Utils.openSplitScreen(mContext);
            } else if (newIntent.equals("SCREEN")) {
                // Screen-off and its optional sound run on a new thread, so this Runnable returns
                // at once.
                new Thread(new ScreenOffTask()).start();
            } else if (newIntent.equals("POWER")) {
                RootContext.powerLongPress(mContext);
            } else if (newIntent.equals("SEARCH")) {
                if (RootContext.isRootShellRunning()) {
                    displayToast(mContext.getString(R.string.search));
                    RootContext.keycodeCommand(mContext, KeyEvent.KEYCODE_SEARCH);
                } else {
                    AppContext.makeToast(mContext.getString(R.string.failed_to_acquire_root_access));
                }
            } else if (newIntent.equals("SEARCHLONG")) {
                displayToast(mContext.getString(R.string.search_key_long_press));
                CommonAction.longSearch(mContext);
            } else if (newIntent.equals("NOWONTAP")) {
                displayToast(mContext.getString(R.string.now_on_tap));
                CommonAction.nowOnTap(mContext);
            } else if (newIntent.equals("TEXTSEARCH")) {
                displayToast(mContext.getString(R.string.text_search));
                CommonAction.textSearch(mContext);
            } else if (newIntent.equals("VOICE")) {
                displayToast(mContext.getString(R.string.voice_search));
                CommonAction.voiceSearch(mContext);
            } else if (newIntent.equals("INPUT")) {
                new Thread(new InputMethodPickerTask()).start();

            } else if (newIntent.equals("ALTTAB")) {
                displayToast(mContext.getString(R.string.alt_tab));
                CommonAction.altTab(mContext);
            } else if (newIntent.equals("KILL")) {
                if (!Common.isScreenLocked(mContext)) CommonAction.killApp(mContext);
            } else if (newIntent.equals("NOTIFICATIONPANEL")) {
                // pulledTime is stamped for panel and volume actions so other code can tell these
                // recently fired.
                pulledTime = SystemClock.uptimeMillis();
                displayToast(mContext.getString(R.string.notification_panel));
                CommonAction.showNotification(mContext, Build.VERSION.SDK_INT);
            } else if (newIntent.equals("QUICKSETTINGS")) {
                pulledTime = SystemClock.uptimeMillis();
                displayToast(mContext.getString(R.string.quick_settings));
                CommonAction.showQuickSettings(mContext, Build.VERSION.SDK_INT);
            } else if (newIntent.equals("CUSTOMTOGGLES")) {
                CommonAction.customToggle(mContext);
            } else if (newIntent.equals("SCREENSHOT")) {
                RootContext.screenCapture(mContext);
            } else if (newIntent.equals("VOLUMEUP")) {
                pulledTime = SystemClock.uptimeMillis();
                CommonAction.changeVolume(mContext, AudioManager.ADJUST_RAISE);
            } else if (newIntent.equals("VOLUMEDOWN")) {
                pulledTime = SystemClock.uptimeMillis();
                CommonAction.changeVolume(mContext, AudioManager.ADJUST_LOWER);
            } else if (newIntent.equals("MUTE")) {
                pulledTime = SystemClock.uptimeMillis();
                CommonAction.toggleMute(mContext, true);
            } else if (newIntent.equals("SAMEVOLUME")) {
                pulledTime = SystemClock.uptimeMillis();
                CommonAction.changeVolume(mContext, AudioManager.ADJUST_SAME);
            } else if (newIntent.equals("PGDOWN")) {
                if (Common.isAccessibilityServiceEnabled()) mContext.startService(new Intent(mContext,
                        NotificationService.class).setAction("page_down"));
            } else if (newIntent.equals("SCROLL")) {
                RootContext.backToTop(mContext);
            } else if (newIntent.equals("PREVIOUSTRACK")) {
                CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } else if (newIntent.equals("PLAYPAUSE")) {
                CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else if (newIntent.equals("NEXTTRACK")) {
                CommonAction.controlMusic(mContext, KeyEvent.KEYCODE_MEDIA_NEXT);
            } else if (newIntent.equals("HIDE")) {
                CommonAction.hideBarDetection(mContext);
            } else if (newIntent.equals("SOFTKEYS")) {
                if (RootContext.isRootShellRunning()) mContext.sendBroadcast(new Intent(mContext, ToggleSystembarReceiver.class));
            } else if (newIntent.equals("SETTINGS")) {
                CommonAction.launchSystemSetting(mContext);

            } else if (!newIntent.equals("NOACTION")) {
                if (newIntent.equals("PAUSE")) {
                    mContext.sendBroadcast(new Intent("com.alvovan.aiogestures.PAUSE_SERVICE"));
                } else {
                    // The preference stored under the bare location key supplies the toast text
                    // for app launches.
                    displayToast(prefs.getString(location, null));
                    CommonAction.parseApplication(newIntent, mContext);
                }
            }
        } else if (intent.startsWith("short_")) {
            // The whole "short_" string, prefix included, is handed to parseShortcut.
            displayToast(prefs.getString(location, null));
            CommonAction.parseShortcut(intent, mContext);
        }
    }

    /**
     * A toast shows only if the user's show_toast preference, which defaults to true, and this
     * run's mShowToast flag are both true.
     */
    private void displayToast(String text) {
        if (prefs.getBoolean("show_toast", true) && mShowToast) {
            AppContext.makeToast(text);
        }
    }

    /**
     * Sets the flag on the first completed load of any sample, whatever its status.
     */
    class LegacySoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            soundCompleted = true;
        }
    }

    class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            soundCompleted = true;
        }
    }

    /**
     * Values 1 to 5 pick the matching lock sound, and any other value plays nothing. Until a
     * sample load has reported completion, a one-off MediaPlayer plays the raw resource instead.
     */
    private void playSound(int sound) {
        switch (sound) {
            case 1:
                if (soundCompleted) {
                    mSoundPool.play(sound1, 1f, 1f, 0, 0, 1f);
                } else {
                    MediaPlayer.create(mContext, R.raw.crystal_lock).start();
                }
                break;
            case 2:
                if (soundCompleted) {
                    mSoundPool.play(sound2, 1f, 1f, 0, 0, 1f);
                } else {
                    MediaPlayer.create(mContext, R.raw.lens_flare_lock).start();
                }
                break;
            case 3:
                if (soundCompleted) {
                    mSoundPool.play(sound3, 1f, 1f, 0, 0, 1f);
                } else {
                    MediaPlayer.create(mContext, R.raw.whitehole_lock).start();
                }
                break;
            case 4:
                if (soundCompleted) {
                    mSoundPool.play(sound4, 1f, 1f, 0, 0, 1f);
                } else {
                    MediaPlayer.create(mContext, R.raw.lock40).start();
                }
                break;
            case 5:
                if (soundCompleted) {
                    mSoundPool.play(sound5, 1f, 1f, 0, 0, 1f);
                } else {
                    MediaPlayer.create(mContext, R.raw.lock44).start();
                }
                break;
        }
    }

    /**
     * Runs on its own thread, started by the SCREEN action.
     */
    class ScreenOffTask implements Runnable {
        @Override
        public void run() {
            CommonAction.screenOff(mContext);
            // The screen_off_sound preference defaults to 0, which means no sound.
            int soundNo = prefs.getInt("screen_off_sound", 0);
            if (soundNo != 0) playSound(soundNo);
        }
    }

    /**
     * Shows the system keyboard picker from a separate thread, started by the INPUT action.
     */
    class InputMethodPickerTask implements Runnable {
        @Override
        public void run() {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showInputMethodPicker();
        }
    }
}
