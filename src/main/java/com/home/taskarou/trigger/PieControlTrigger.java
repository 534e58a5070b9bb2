/*
 * Base class for the screen-edge gesture triggers. The constructor gathers the window manager,
 * preferences, handler, vibrator, action runner and a one-stream sound pool that subclasses share.
 * Subclasses place PieTriggerView overlays with getLayoutParameter and remove them with
 * destroyView. They post the shared runnables through mHandler and call doWhenUp when a finger
 * lifts, which clears the per-gesture flags that feed the feedback and scroll-to-top logic.
 */
package com.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.RootContext;

public abstract class PieControlTrigger {

    static final int DEFAULT_HORIZONTAL_EDGES_GRAVITY = Gravity.CENTER;
    /**
     * Static, so one value is shared by every trigger instance.
     */
    public static String location;
    protected Context mContext;
    protected SharedPreferences prefs;
    Handler mHandler;
    protected Vibrator vibrator;
    protected ActionRunnable actionRunnable;
    protected WindowManager wm;
    protected float x1, y1;
    protected float enter_x1, enter_y1;
    /**
     * Per-gesture flags; doWhenUp resets stopDetector and consumes scrollAction.
     */
    protected boolean bottom, top, right, left, topLeft, bottomLeft, topRight, bottomRight, scrollAction, stopDetector;
    private SoundPool mSoundPool;
    private int touchSound;
    protected PieTriggerView mBottomLeftTriggerView, mBottomRightTriggerView, mTopLeftTriggerView, mTopRightTriggerView, mTopTriggerView, mBottomTriggerView, mLeftTriggerView, mRightTriggerView;
    protected WindowManager.LayoutParams mTopRightParams, mBottomLeftParams, mBottomRightParams, mTopLeftParams, leftLayoutParams, rightLayoutParams, bottomLayoutParams, topLayoutParams;

    PieControlTrigger(Context context) {
        mContext = context;
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mHandler = new Handler();
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        actionRunnable = new ActionRunnable(mContext);
        // The pool plays one sound at a time on the notification stream, and the touch sound is
        // loaded once here for both the long-press and scroll feedback.
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
        if (touchSound == 0) touchSound = mSoundPool.load(mContext, R.raw.touch, 1);
    }

    public abstract void updateViews();

    public abstract void destroyViews();

    public abstract void updateEdgesColor(int color);

    public abstract void updateEdgesThickness(int thickness);

    /**
     * Null is skipped, so a subclass can call this for edges whose view was never created.
     */
    protected void destroyView(PieTriggerView view) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (view != null) wm.removeView(view);
    }

    /**
     * Inner (non-static) base for edge overlay views, so subclass views can reach the enclosing
     * trigger's state.
     */
    abstract class PieTriggerView extends LinearLayout {

        PieTriggerView(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);
        }

        PieTriggerView(Context ctx) {
            super(ctx);
        }
    }

    /**
     * Builds overlay window parameters: a priority-phone window type, translucent pixels, the
     * flags from Common.getMarginFlags, resize on soft input, and the caller's size and gravity.
     */
    protected WindowManager.LayoutParams getLayoutParameter(int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, Common.getMarginFlags(mContext),
                PixelFormat.TRANSLUCENT);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.gravity = gravity;
        params.windowAnimations = android.R.style.Animation_Translucent;
        return params;
    }

    /**
     * Reapplies the saved edge colour, which defaults to gray when "myColor" was never stored.
     */
    protected Runnable colorRunnable = new Runnable() {
        @Override
        public void run() {
            updateEdgesColor(prefs.getInt("myColor", Color.GRAY));
        }
    };

    protected Long hoverTime = 0L;
    /**
     * Long-press feedback vibrates for the "vibrate_strength" milliseconds (default 20), or plays
     * the touch sound on devices without a vibrator, and then broadcasts MINIMIZE_TRIGGERS.
     */
    protected Runnable longClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (vibrator.hasVibrator()) {
                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
            } else {
                mSoundPool.play(touchSound, 1, 1, 0, 0, 1);
            }
            mContext.sendBroadcast(new Intent("com.alvovan.aiogestures.MINIMIZE_TRIGGERS"));
        }
    };

    /**
     * Call on finger lift to end a gesture.
     */
    protected void doWhenUp(MotionEvent motionEvent) {
        stopDetector = false;
        // A pending scroll action runs here, once per gesture. The sound preference wins over
        // vibration, and a toast shows unless disabled, before RootContext.backToTop runs.
        if (scrollAction) {
            scrollAction = false;
            if (prefs.getBoolean("play_sound", false)) {
                mSoundPool.play(touchSound, 1, 1, 0, 0, 1);
            } else if (prefs.getBoolean("vibrate_feedback", true)) {
                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
            }
            if (prefs.getBoolean("show_toast", true))
                AppContext.makeToast(mContext.getString(R.string.scroll_to_top));
            RootContext.backToTop(mContext);
        }
        // Removing the callback from mHandler means a long-press posted there fires only if its
        // delay expires before the finger lifts.
        if (prefs.getBoolean("long_press_to_hide", false)) {
            mHandler.removeCallbacks(longClickRunnable);
        }
    }

    protected int getDistance() {
        return prefs.getInt("swipe_distance", 30);
    }

    protected Float tapRawX = 0F, tapRawY = 0F;

    /**
     * Taps at the last raw touch point on a new thread, so the command does not run on the
     * handler's thread; for example, 120.6 and 45.4 are rounded to 121 and 45.
     */
    protected Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RootContext.tapCommand(mContext, Math.round(tapRawX), Math.round(tapRawY));
                }
            }).start();
        }
    };
}
