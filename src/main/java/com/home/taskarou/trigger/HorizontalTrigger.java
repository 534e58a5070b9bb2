/*
 * Places up to four thin overlay strips along the screen edges through the window manager and
 * turns touches, stylus hovers, clicks and long presses on them into named actions. updateViews
 * works out which edges are enabled from preferences and remaps them for 90 and 270 degree
 * orientation. updateView then creates, destroys or rebinds each strip. setupView and
 * updateEdgesPreferences size and offset the strip windows from the same thickness, height and
 * offset preferences, and updateEdgesColor paints them in either a simple fading style or a
 * sectioned style. The touch and hover handlers write a shared location string such as
 * LEFT_SECTION_1, and postAction rotates that name for the current orientation before looking up
 * the action stored under location + "_intent". Most state lives in inherited fields (the four
 * views and their layout params, location, gesture start points, stopDetector, hoverTime), so each
 * gesture must set location before postAction reads it.
 */
package com.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;

public class HorizontalTrigger extends PieControlTrigger {

    private static final String TAG = "HorizontalTrigger";
    /**
     * Uptime in milliseconds of the last single tap handled while a root shell was running. A
     * second click within 1000 ms of it takes the double-tap branch of the click listener.
     */
    long firstTappedTime;
    /**
     * These field initializers run only after super(context) returns, so they rely on mContext
     * having been set by the superclass constructor. simpleDrawable replaces each of these
     * drawables with a colorized copy on every call.
     */
    private Drawable drag_handle_bottom = mContext.getResources().getDrawable(R.drawable.drag_handle_bottom);
    private Drawable drag_handle_left = mContext.getResources().getDrawable(R.drawable.drag_handle_left);
    private Drawable drag_handle_right = mContext.getResources().getDrawable(R.drawable.drag_handle_right);
    private Drawable drag_handle_top = mContext.getResources().getDrawable(R.drawable.drag_handle_top);
    /**
     * Calls updateEdgesHeight when it runs. The click listener schedules it to restore the full
     * strip thickness after a tap has shrunk a strip to one pixel.
     */
    private Runnable edgeRunnable = new HeightUpdateRunnable();
    /**
     * One ShapeDrawable per edge, reused across color updates. Only the paint shader is swapped,
     * and complexDrawable installs these drawables as the backgrounds of the child views it
     * creates.
     */
    private ShapeDrawable mBottomDrawable = new ShapeDrawable(new RectShape());
    private ShapeDrawable mLeftDrawable = new ShapeDrawable(new RectShape());
    private ShapeDrawable mRightDrawable = new ShapeDrawable(new RectShape());
    private ShapeDrawable mTopDrawable = new ShapeDrawable(new RectShape());

    public HorizontalTrigger(Context context) {
        super(context);
    }

    /**
     * Removes all four strip windows and nulls their fields. The nulls make a later updateView
     * call see each edge as absent and rebuild it through setupView.
     */
    @Override
    public void destroyViews() {
        destroyView(mLeftTriggerView);
        mLeftTriggerView = null;
        destroyView(mRightTriggerView);
        mRightTriggerView = null;
        destroyView(mTopTriggerView);
        mTopTriggerView = null;
        destroyView(mBottomTriggerView);
        mBottomTriggerView = null;
    }

    /**
     * Reports whether the strip shown at the physical bottom has its middle section enabled. At 90
     * degrees that strip carries the left edge's settings, so left_section_2 is read; at 270
     * degrees right_section_2 is read. Any other orientation reads bottom_section_2. A true result
     * means three sections are used instead of two.
     */
    private boolean isBottom(Context context) {
        return TaskarouService.checkOrientation(mContext) == 90 ?
                prefs.getBoolean("left_section_2", false) : TaskarouService.checkOrientation(mContext) == 270 ?
                prefs.getBoolean("right_section_2", false) : prefs.getBoolean("bottom_section_2", false);
    }

    /**
     * Same orientation mapping as isBottom: at 90 degrees the physical left strip reads
     * top_section_2, at 270 degrees it reads bottom_section_2, and otherwise left_section_2.
     */
    private boolean isLeft(Context context) {
        return TaskarouService.checkOrientation(mContext) == 90 ?
                prefs.getBoolean("top_section_2", false) : TaskarouService.checkOrientation(mContext) == 270 ?
                prefs.getBoolean("bottom_section_2", false) : prefs.getBoolean("left_section_2", false);
    }

    /**
     * At 90 degrees the physical right strip reads bottom_section_2, at 270 degrees top_section_2,
     * and otherwise right_section_2.
     */
    private boolean isRight(Context context) {
        return TaskarouService.checkOrientation(mContext) == 90 ?
                prefs.getBoolean("bottom_section_2", false) : TaskarouService.checkOrientation(mContext) == 270 ?
                prefs.getBoolean("top_section_2", false) : prefs.getBoolean("right_section_2", false);
    }

    /**
     * At 90 degrees the physical top strip reads right_section_2, at 270 degrees left_section_2,
     * and otherwise top_section_2.
     */
    private boolean isTop(Context context) {
        return TaskarouService.checkOrientation(mContext) == 90 ?
                prefs.getBoolean("right_section_2", false) : TaskarouService.checkOrientation(mContext) == 270 ?
                prefs.getBoolean("left_section_2", false) : prefs.getBoolean("top_section_2", false);
    }

    /**
     * First computes which logical edges are enabled, then rotates those flags so each physical
     * strip gets the setting of the edge it stands for. Finally it creates, removes or rebinds
     * every strip through updateView. Orientations other than 90 and 270 keep the flags as they
     * are.
     */
    @Override
    public void updateViews() {
        autoRotation();

        // Copies are needed because the four assignments below overwrite fields that later
        // assignments still read. At 90 degrees, for example, left = top must not feed bottom =
        // left.
        Boolean storedTop = top;
        Boolean storedLeft = left;
        Boolean storedRight = right;
        Boolean storedBottom = bottom;
        // At 90 degrees the physical left strip takes the top setting, top takes right, right
        // takes bottom and bottom takes left. The 270 branch applies the opposite turn.
        // postAction's actionFor90 and actionFor270 rename the resulting events to match.
        if (TaskarouService.checkOrientation(mContext) == 90) {
            left = storedTop;
            top = storedRight;
            right = storedBottom;
            bottom = storedLeft;
        } else if (TaskarouService.checkOrientation(mContext) == 270) {
            left = storedBottom;
            top = storedLeft;
            right = storedTop;
            bottom = storedRight;
        }
        updateView(HorizontalTriggerEdge.LEFT, left);
        updateView(HorizontalTriggerEdge.TOP, top);
        updateView(HorizontalTriggerEdge.RIGHT, right);
        updateView(HorizontalTriggerEdge.BOTTOM, bottom);
    }

    /**
     * Sets the four enabled flags from preferences, without any rotation. In basic mode (basic_ui,
     * default true) each edge has one flag. Otherwise an edge counts as enabled when any of its
     * three section flags is set.
     */
    private void autoRotation() {
        if (prefs.getBoolean("basic_ui", true)) {
            left = prefs.getBoolean("mouse_first_left", false);
            right = prefs.getBoolean("mouse_first_right", false);
            top = prefs.getBoolean("mouse_first_top", false);
            bottom = prefs.getBoolean("mouse_first_bottom", false);
        } else {
            left = prefs.getBoolean("left_section_1", false) || prefs.getBoolean("left_section_2", false) || prefs.getBoolean("left_section_3", false);
            right = prefs.getBoolean("right_section_1", false) || prefs.getBoolean("right_section_2", false) || prefs.getBoolean("right_section_3", false);
            top = prefs.getBoolean("top_section_1", false) || prefs.getBoolean("top_section_2", false) || prefs.getBoolean("top_section_3", false);
            bottom = prefs.getBoolean("bottom_section_1", false) || prefs.getBoolean("bottom_section_2", false) || prefs.getBoolean("bottom_section_3", false);
        }
    }

    /**
     * Brings one edge's window in line with isEnabled. The window is created if enabled and
     * missing, destroyed if disabled and present. If it still exists, its listeners are rebound
     * with the edge's current layout params. Repeating a call with the same flag therefore keeps
     * the existing view and only refreshes its listeners.
     */
    public void updateView(HorizontalTriggerEdge triggerEdge, boolean isEnabled) {
        switch (triggerEdge) {
            case RIGHT:
                // setupView also assigns rightLayoutParams, so the assignLocation call below
                // receives the params of the window that was just added.
                if (isEnabled && mRightTriggerView == null) {
                    mRightTriggerView = setupView(HorizontalTriggerEdge.RIGHT);
                }
                if (!isEnabled && mRightTriggerView != null) {
                    destroyView(mRightTriggerView);
                    mRightTriggerView = null;
                }
                if (mRightTriggerView != null) {
                    assignLocation(mRightTriggerView, HorizontalTriggerEdge.RIGHT, rightLayoutParams);
                }
                break;
            case LEFT:
                if (isEnabled && mLeftTriggerView == null) {
                    mLeftTriggerView = setupView(HorizontalTriggerEdge.LEFT);
                }
                if (!isEnabled && mLeftTriggerView != null) {
                    destroyView(mLeftTriggerView);
                    mLeftTriggerView = null;
                }
                if (mLeftTriggerView != null) {
                    assignLocation(mLeftTriggerView, HorizontalTriggerEdge.LEFT, leftLayoutParams);
                }
                break;
            case TOP:
                if (isEnabled && mTopTriggerView == null) {
                    mTopTriggerView = setupView(HorizontalTriggerEdge.TOP);
                }
                if (!isEnabled && mTopTriggerView != null) {
                    destroyView(mTopTriggerView);
                    mTopTriggerView = null;
                }
                if (mTopTriggerView != null) {
                    assignLocation(mTopTriggerView, HorizontalTriggerEdge.TOP, topLayoutParams);
                }
                break;
            case BOTTOM:
                if (isEnabled && mBottomTriggerView == null) {
                    mBottomTriggerView = setupView(HorizontalTriggerEdge.BOTTOM);
                }
                if (!isEnabled && mBottomTriggerView != null) {
                    destroyView(mBottomTriggerView);
                    mBottomTriggerView = null;
                }
                if (mBottomTriggerView != null) {
                    assignLocation(mBottomTriggerView, HorizontalTriggerEdge.BOTTOM, bottomLayoutParams);
                }
                break;
        }
    }

    /**
     * Wires one strip's listeners. The layout params passed in are captured by the click listener,
     * which later shrinks and updates that same object. Sound effects and haptic feedback are
     * switched off on the view.
     */
    private void assignLocation(final PieTriggerView trigger, final HorizontalTriggerEdge location, final WindowManager.LayoutParams params) {
        trigger.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch gestures count only when touch_startPref is on. Otherwise false is
                // returned and the event goes on to the view's default handling, which is what
                // produces clicks and long clicks.
                return prefs.getBoolean("touch_startPref", false) && manageReturn(location, event);
            }
        });
        trigger.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Hover events count only when stylus_startPref is on.
                return prefs.getBoolean("stylus_startPref", false) && manageReturn(location, event);
            }
        });
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are handled only in swipe mode. When getDistance() is 0 the touch handlers
                // already fire the action on ACTION_DOWN.
                if (getDistance() != 0) {
                    // A second tap within one second while a root shell runs: the strip stays
                    // shrunk. tapRunnable and the restore run are both moved later, so only one of
                    // each stays pending.
                    if (SystemClock.uptimeMillis() - firstTappedTime < 1000 && RootContext.isRootShellRunning()) {
                        mHandler.removeCallbacks(tapRunnable);
                        mHandler.postDelayed(tapRunnable, 100);

                        mHandler.removeCallbacks(edgeRunnable);
                        mHandler.postDelayed(edgeRunnable, 500);
                    } else {
                        // Shrinks the strip across its thickness to one pixel: height for top and
                        // bottom, width for left and right. Until edgeRunnable restores it, the
                        // strip covers almost nothing. For example, a left strip 40 px wide
                        // becomes 1 px wide.
                        if (location != HorizontalTriggerEdge.RIGHT && location != HorizontalTriggerEdge.LEFT) {
                            params.height = 1;
                        } else {
                            params.width = 1;
                        }
                        wm.updateViewLayout(trigger, params);

                        // With a root shell running, the tap time is stored for the double-tap
                        // check, tapRunnable runs after 100 ms and full size comes back after 500
                        // ms. Without a root shell the strip stays shrunk for a full second
                        // instead.
                        if (RootContext.isRootShellRunning()) {
                            firstTappedTime = SystemClock.uptimeMillis();
                            mHandler.removeCallbacks(tapRunnable);
                            mHandler.postDelayed(tapRunnable, 100);

                            mHandler.removeCallbacks(edgeRunnable);
                            mHandler.postDelayed(edgeRunnable, 500);
                        } else {
                            // Vibrates for the stored strength, 20 by default, when
                            // vibrate_feedback is on (the default).
                            if (prefs.getBoolean("vibrate_feedback", true)) {
                                vibrator.vibrate(prefs.getInt("vibrate_strength", 20));
                            }
                            mHandler.removeCallbacks(edgeRunnable);
                            mHandler.postDelayed(edgeRunnable, 1000);
                        }
                    }
                }
            }
        });
        // The long-press listener returns true, so a long press is consumed and no click follows
        // it when the finger lifts.
        trigger.setOnLongClickListener(new LongPressListener());
        trigger.setSoundEffectsEnabled(false);
        trigger.setHapticFeedbackEnabled(false);
    }

    /**
     * Sends an event to the handler for the strip's edge. Any value that is not TOP, LEFT or RIGHT
     * goes to onBottom.
     */
    private boolean manageReturn(HorizontalTriggerEdge location, MotionEvent event) {
        return location == HorizontalTriggerEdge.TOP ? onTop(event) : location == HorizontalTriggerEdge.LEFT ? onLeft(event) : location == HorizontalTriggerEdge.RIGHT ? onRight(event) : onBottom(event);
    }

    /**
     * Creates one strip window and adds it to the window manager. Its size comes from thickness
     * (px across the edge) and height (a percentage of the screen length along the edge). Its
     * position comes from offsets where 50 means centred. The new params are stored in the
     * matching *LayoutParams field, which updateView then hands to assignLocation.
     */
    private PieTriggerView setupView(HorizontalTriggerEdge triggerEdge) {
        int thickness = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
        int height = prefs.getInt("myHeight", 25);
        int verticalOffset = prefs.getInt("myVerticalOffset", 50);
        int horizontalOffset = prefs.getInt("myHorizontalOffset", 50);
        int screenWidth = Common.getScreenWidth(mContext);
        int screenHeight = Common.getScreenHeight(mContext);
        // Replaces the shorter screen side with the mean of both sides. For 1080x1920 portrait,
        // screenWidth becomes (1080 + 1920) / 2 = 1500 while screenHeight stays 1920. In landscape
        // 1920x1080, screenHeight becomes 1500 instead.
        if (screenWidth > screenHeight) {
            screenHeight = (screenWidth + screenHeight) / 2;
        } else {
            screenWidth = (screenWidth + screenHeight) / 2;
        }
        // height is a percentage. With 25 and sizes 1500x1920, horizontalLength is 375 (used for
        // top and bottom length) and verticalLength is 480 (used for left and right length).
        int horizontalLength = height * screenWidth / 100;
        int verticalLength = height * screenHeight / 100;
        // Because of else-if, only one of the two values is clamped per call. If verticalLength is
        // clamped, horizontalLength is not checked.
        if (verticalLength > Common.getScreenHeight(mContext)) {
            verticalLength = Common.getScreenHeight(mContext);
        } else if (horizontalLength > Common.getScreenWidth(mContext)) {
            horizontalLength = Common.getScreenWidth(mContext);
        }
        PieTriggerView trigger = new HorizontalPieTriggerView(mContext);
        WindowManager.LayoutParams layoutParams;
        if (triggerEdge == HorizontalTriggerEdge.LEFT) {
            // Left and right strips are thickness wide and verticalLength tall. The edge's gravity
            // sets which side of the screen the window clings to.
            leftLayoutParams = getLayoutParameter(thickness, verticalLength, triggerEdge.getHorizontalGravity());
            // Maps an offset preference to pixels from the centre. 50 gives 0, and each step away
            // moves the strip by screenHeight/100. With screenHeight 1920 and verticalOffset 75:
            // 960 * 25 / 50 = 480. With 0: 960 * -50 / 50 = -960. The horizontal offset here is
            // also scaled by screenHeight, because it moves the strip along the vertical edge.
            int verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;
            int horOffset = (screenHeight / 2 * (horizontalOffset - 50)) / 50;

            // With auto_rotation (default true) the vertical offset is used as is. Without it, at
            // 90 and 270 degrees the horizontal offset preference drives the position along this
            // edge instead, negated at 90. Other orientations fall back to the vertical offset.
            if (prefs.getBoolean("auto_rotation", true)) {
                leftLayoutParams.y = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                leftLayoutParams.y = -horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                leftLayoutParams.y = horOffset;
            } else {
                leftLayoutParams.y = verOffset;
            }
            layoutParams = leftLayoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.RIGHT) {
            rightLayoutParams = getLayoutParameter(thickness, verticalLength, triggerEdge.getHorizontalGravity());
            int verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;
            int horOffset = (screenHeight / 2 * (horizontalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                rightLayoutParams.y = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                rightLayoutParams.y = -horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                rightLayoutParams.y = horOffset;
            } else {
                rightLayoutParams.y = verOffset;
            }
            layoutParams = rightLayoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.TOP) {
            // Top and bottom strips are horizontalLength wide and thickness tall, and shift along
            // x. When auto_rotation is off, the vertical offset is used at 90 degrees (as is) and
            // at 270 degrees (negated).
            topLayoutParams = getLayoutParameter(horizontalLength, thickness, triggerEdge.getHorizontalGravity());
            // Only the top strip gets the TYPE_SYSTEM_ERROR window type. The bottom strip keeps
            // whatever type getLayoutParameter set, and updateEdgesPreferences repeats the same
            // split.
            topLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            int horOffset = (screenWidth / 2 * (horizontalOffset - 50)) / 50;
            int verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                topLayoutParams.x = horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                topLayoutParams.x = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                topLayoutParams.x = -verOffset;
            } else {
                topLayoutParams.x = horOffset;
            }
            layoutParams = topLayoutParams;
        } else if (triggerEdge == HorizontalTriggerEdge.BOTTOM) {
            bottomLayoutParams = getLayoutParameter(horizontalLength, thickness, triggerEdge.getHorizontalGravity());
            int horOffset = (screenWidth / 2 * (horizontalOffset - 50)) / 50;
            int verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                bottomLayoutParams.x = horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                bottomLayoutParams.x = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                bottomLayoutParams.x = -verOffset;
            } else {
                bottomLayoutParams.x = horOffset;
            }
            layoutParams = bottomLayoutParams;
        } else {
            final int barHeight = Common.getStatusBarHeight(mContext);
            layoutParams = getLayoutParameter(WindowManager.LayoutParams.FILL_PARENT, barHeight, triggerEdge.getHorizontalGravity());
            layoutParams.flags = 536871192;
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // The window must be added before the color is applied, because updateEdgesColor sizes its
        // gradients from the views' current width and height.
        wm.addView(trigger, layoutParams);
        // A freshly added view has not been laid out yet, so its getWidth and getHeight are 0 at
        // this point. Default color is 0xff888888.
        updateEdgesColor(prefs.getInt("myColor", 0xff888888));
        // Any pending colorRunnable is cancelled and one is scheduled 500 ms later. When several
        // strips are set up in one updateViews call, only a single delayed run remains.
        mHandler.removeCallbacks(colorRunnable);
        mHandler.postDelayed(colorRunnable, 500);
        return trigger;
    }

    /**
     * Repaints all existing strips in mColor. Sizes of missing views stay 0. Basic UI always uses
     * the simple fading style. Otherwise the sectioned style is used, except when touch start and
     * diagonal swipe are both on; then the simple style is used, since diagonal direction rather
     * than touch position picks the section.
     */
    @Override
    public void updateEdgesColor(int mColor) {
        // Half the thickness preference, used by complexDrawable as inner padding. Thickness 40
        // gives 20.
        int half = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS) / 2;
        int leftW = 0, leftH = 0, rightW = 0, rightH = 0, topW = 0, topH = 0, bottomW = 0, bottomH = 0;
        if (mLeftTriggerView != null) {
            // For the vertical strips the names are swapped on purpose. *H holds the size across
            // the edge (the view's width) and *W the length along it (the view's height), the same
            // meaning they have for top and bottom. simpleDrawable fades across *H and
            // complexDrawable divides along *W.
            leftH = mLeftTriggerView.getWidth();
            leftW = mLeftTriggerView.getHeight();
        }
        if (mRightTriggerView != null) {
            rightH = mRightTriggerView.getWidth();
            rightW = mRightTriggerView.getHeight();
        }
        if (mTopTriggerView != null) {
            topH = mTopTriggerView.getHeight();
            topW = mTopTriggerView.getWidth();
        }
        if (mBottomTriggerView != null) {
            bottomH = mBottomTriggerView.getHeight();
            bottomW = mBottomTriggerView.getWidth();
        }

        // Keeps the alpha byte of the color and sets RGB to 0x222222 for the section divider
        // lines. A color of 0 gives fully transparent dividers.
        int dividerColor = mColor == 0 ? 0 : (mColor & 0xFF000000) | 0x222222;
        if (prefs.getBoolean("basic_ui", true)) {
            simpleDrawable(mColor, leftH, rightH, topH, bottomH, mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
        } else {
            if (!prefs.getBoolean("touch_startPref", false)) {
                complexDrawable(mColor, half, leftW, rightW, topW, bottomW, dividerColor, mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
            } else {
                if (prefs.getBoolean("diagonal_swipe", false)) {
                    simpleDrawable(mColor, leftH, rightH, topH, bottomH, mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
                } else {
                    complexDrawable(mColor, half, leftW, rightW, topW, bottomW, dividerColor, mLeftDrawable, mRightDrawable, mTopDrawable, mBottomDrawable);
                }
            }
        }
    }

    /**
     * Draws section dividers along each strip as thin bands of dividerColor inside mColor. Three
     * sections are drawn when the middle section is enabled for that physical edge, two otherwise.
     * Each existing strip then gets a fresh child view that uses its drawable as background.
     */
    @SuppressLint("NewApi")
    private void complexDrawable(int mColor, int half, int leftW, int rightW, int topW, int bottomW, int dividerColor, ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable, ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {
        boolean top = isTop(mContext);
        // Three sections: divider bands at 32.8–33.8% and 66.1–67.1% of the length. The stops are
        // mirror images, so running the gradient from topW back to 0 looks the same as running it
        // forward. For topW 480, the bands fall near 157–162 px and 317–322 px from either end.
        if (top) {
            mTopDrawable.getPaint().setShader(new LinearGradient(topW, 0, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .327f, .328f, .338f, .339f, .66f, .661f, .671f, .672f, 1f}, Shader.TileMode.CLAMP));
        } else {
            // Two sections: one divider band from 49.0% to 51.0%, so 235–245 px for a length of
            // 480.
            mTopDrawable.getPaint().setShader(new LinearGradient(topW, 0, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .489f, .490f, .510f, .511f, 1f}, Shader.TileMode.CLAMP));
        }
        boolean left = isLeft(mContext);
        // Vertical strips use the same stops, with the gradient running along y over the strip's
        // height (leftW).
        if (left) {
            mLeftDrawable.getPaint().setShader(new LinearGradient(0, leftW, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .327f, .328f, .338f, .339f, .66f, .661f, .671f, .672f, 1f}, Shader.TileMode.CLAMP));
        } else {
            mLeftDrawable.getPaint().setShader(new LinearGradient(0, leftW, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .489f, .490f, .510f, .511f, 1f}, Shader.TileMode.CLAMP));
        }
        boolean right = isRight(mContext);
        if (right) {
            mRightDrawable.getPaint().setShader(new LinearGradient(0, rightW, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .327f, .328f, .338f, .339f, .66f, .661f, .671f, .672f, 1f}, Shader.TileMode.CLAMP));
        } else {
            mRightDrawable.getPaint().setShader(new LinearGradient(0, rightW, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .489f, .490f, .510f, .511f, 1f}, Shader.TileMode.CLAMP));
        }
        boolean bottom = isBottom(mContext);
        if (bottom) {
            mBottomDrawable.getPaint().setShader(new LinearGradient(bottomW, 0, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .327f, .328f, .338f, .339f, .66f, .661f, .671f, .672f, 1f}, Shader.TileMode.CLAMP));
        } else {
            mBottomDrawable.getPaint().setShader(new LinearGradient(bottomW, 0, 0, 0, new int[]{mColor, mColor, dividerColor, dividerColor, mColor, mColor}, new float[]{0f, .489f, .490f, .510f, .511f, 1f}, Shader.TileMode.CLAMP));
        }

        // Old children are removed first, so repeated color updates do not stack views. The
        // padding keeps the drawn child away from the inner half of the strip: bottom padding for
        // top, right for left, left for right and top for bottom.
        if (mTopTriggerView != null) {
            mTopTriggerView.removeAllViews();
            mTopTriggerView.setPadding(0, 0, 0, half);
            View view = new View(mContext);
            view.setBackground(mTopDrawable);
            mTopTriggerView.addView(view);
        }
        if (mLeftTriggerView != null) {
            mLeftTriggerView.removeAllViews();
            mLeftTriggerView.setPadding(0, 0, half, 0);
            View view = new View(mContext);
            view.setBackground(mLeftDrawable);
            mLeftTriggerView.addView(view);
        }
        if (mRightTriggerView != null) {
            mRightTriggerView.removeAllViews();
            mRightTriggerView.setPadding(half, 0, 0, 0);
            View view = new View(mContext);
            view.setBackground(mRightDrawable);
            mRightTriggerView.addView(view);
        }
        if (mBottomTriggerView != null) {
            mBottomTriggerView.removeAllViews();
            mBottomTriggerView.setPadding(0, half, 0, 0);
            View view = new View(mContext);
            view.setBackground(mBottomDrawable);
            mBottomTriggerView.addView(view);
        }
    }

    /**
     * Paints each strip with mColor solid over the outer half of its thickness, fading to
     * transparent between 50% and 60%, then fully transparent. The gradient starts at the screen
     * edge: x = 0 for left, x = width for right, y = 0 for top, y = height for bottom. With
     * thickness 40 on the left, 0–20 px is solid, 20–24 px fades and the rest is clear. Each
     * strip's background is then set to its tinted drag-handle drawable.
     */
    private void simpleDrawable(int mColor, int leftH, int rightH, int topH, int bottomH, ShapeDrawable mLeftDrawable, ShapeDrawable mRightDrawable, ShapeDrawable mTopDrawable, ShapeDrawable mBottomDrawable) {
        mLeftDrawable.getPaint().setShader(new LinearGradient(0, 0, leftH, 0, new int[]{mColor, mColor, 0, 0}, new float[]{0f, .5f, .6f, 1f}, Shader.TileMode.CLAMP));
        mRightDrawable.getPaint().setShader(new LinearGradient(rightH, 0, 0, 0, new int[]{mColor, mColor, 0, 0}, new float[]{0f, .5f, .6f, 1f}, Shader.TileMode.CLAMP));
        mTopDrawable.getPaint().setShader(new LinearGradient(0, 0, 0, topH, new int[]{mColor, mColor, 0, 0}, new float[]{0f, .5f, .6f, 1f}, Shader.TileMode.CLAMP));
        mBottomDrawable.getPaint().setShader(new LinearGradient(0, bottomH, 0, 0, new int[]{mColor, mColor, 0, 0}, new float[]{0f, .5f, .6f, 1f}, Shader.TileMode.CLAMP));

        // The result replaces the field, so each call colorizes the drawable produced by the call
        // before it.
        drag_handle_left = BitmapUtils.colorize(mContext.getResources(), mColor, drag_handle_left);
        drag_handle_right = BitmapUtils.colorize(mContext.getResources(), mColor, drag_handle_right);
        drag_handle_top = BitmapUtils.colorize(mContext.getResources(), mColor, drag_handle_top);
        drag_handle_bottom = BitmapUtils.colorize(mContext.getResources(), mColor, drag_handle_bottom);

        // Uses the alpha byte of the ARGB color as the handle opacity.
        int myOpacity = Color.alpha(mColor);
        // Default 0xff888888 gives alpha 255 (opaque). 0x80888888 would give 128.
        drag_handle_left.setAlpha(myOpacity);
        drag_handle_right.setAlpha(myOpacity);
        drag_handle_top.setAlpha(myOpacity);
        drag_handle_bottom.setAlpha(myOpacity);

        // setAttribute skips null views, so strips that are not shown are ignored.
        setAttribute(mTopTriggerView, drag_handle_top);
        setAttribute(mLeftTriggerView, drag_handle_left);
        setAttribute(mRightTriggerView, drag_handle_right);
        setAttribute(mBottomTriggerView, drag_handle_bottom);
    }

    @SuppressLint("NewApi")
    private void setAttribute(PieTriggerView mTriggerView, Drawable mDrawable) {
        if (mTriggerView != null) {
            mTriggerView.setBackground(mDrawable);
        }
    }

    /**
     * Re-lays out the existing strips with the new thickness and the stored height percentage
     * (default 25).
     */
    @Override
    public void updateEdgesThickness(int thickness) {
        updateEdgesPreferences(thickness, prefs.getInt("myHeight", 25), Gravity.CENTER);
    }

    /**
     * Re-lays out the existing strips from the stored thickness and height. HeightUpdateRunnable
     * calls it after a tap, and it is what brings a one-pixel strip back to full thickness.
     */
    public void updateEdgesHeight() {
        updateEdgesPreferences(prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS), prefs.getInt("myHeight", 25), Gravity.CENTER);
    }

    /**
     * Recomputes size and offset for each strip that currently exists, using the same formulas as
     * setupView, and applies them with updateViewLayout. Missing strips are not created here. The
     * gravity argument is not read; each edge takes its gravity from HorizontalTriggerEdge. Each
     * *LayoutParams field is replaced by a new object on every call.
     */
    private void updateEdgesPreferences(int thickness, int height, int gravity) {
        int screenWidth = Common.getScreenWidth(mContext);
        int screenHeight = Common.getScreenHeight(mContext);
        if (screenWidth > screenHeight) {
            screenHeight = (screenWidth + screenHeight) / 2;
        } else {
            screenWidth = (screenWidth + screenHeight) / 2;
        }
        int verticalLength = height * screenHeight / 100;
        int horizontalLength = height * screenWidth / 100;
        // As in setupView, only one length is clamped per call. With height 100 and 1080x1920
        // portrait, verticalLength = 1920 is not above 1920, so horizontalLength = 1500 is checked
        // next and clamped to 1080.
        if (verticalLength > Common.getScreenHeight(mContext)) {
            verticalLength = Common.getScreenHeight(mContext);
        } else if (horizontalLength > Common.getScreenWidth(mContext)) {
            horizontalLength = Common.getScreenWidth(mContext);
        }

        int verticalOffset = prefs.getInt("myVerticalOffset", 50);
        int horizontalOffset = prefs.getInt("myHorizontalOffset", 50);

        int verOffset;
        int horOffset;

        if (mLeftTriggerView != null) {
            leftLayoutParams = getLayoutParameter(thickness, verticalLength, HorizontalTriggerEdge.LEFT.getHorizontalGravity());

            verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;
            horOffset = (screenHeight / 2 * (horizontalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                leftLayoutParams.y = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                leftLayoutParams.y = -horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                leftLayoutParams.y = horOffset;
            } else {
                leftLayoutParams.y = verOffset;
            }

            // updateViewLayout needs the view to still be attached, which the null check stands
            // for here. destroyViews and updateView null a field after removing its view.
            wm.updateViewLayout(mLeftTriggerView, leftLayoutParams);
        }
        if (mRightTriggerView != null) {
            rightLayoutParams = getLayoutParameter(thickness, verticalLength, HorizontalTriggerEdge.RIGHT.getHorizontalGravity());

            verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;
            horOffset = (screenHeight / 2 * (horizontalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                rightLayoutParams.y = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                rightLayoutParams.y = -horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                rightLayoutParams.y = horOffset;
            } else {
                rightLayoutParams.y = verOffset;
            }

            wm.updateViewLayout(mRightTriggerView, rightLayoutParams);
        }
        if (mTopTriggerView != null) {
            topLayoutParams = getLayoutParameter(horizontalLength, thickness, HorizontalTriggerEdge.TOP.getHorizontalGravity());
            // The window type is set again because getLayoutParameter builds a new params object,
            // which would otherwise carry its default type.
            topLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

            horOffset = (screenWidth / 2 * (horizontalOffset - 50)) / 50;
            verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                topLayoutParams.x = horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                topLayoutParams.x = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                topLayoutParams.x = -verOffset;
            } else {
                topLayoutParams.x = horOffset;
            }

            wm.updateViewLayout(mTopTriggerView, topLayoutParams);
        }
        if (mBottomTriggerView != null) {
            bottomLayoutParams = getLayoutParameter(horizontalLength, thickness, HorizontalTriggerEdge.BOTTOM.getHorizontalGravity());

            horOffset = (screenWidth / 2 * (horizontalOffset - 50)) / 50;
            verOffset = (screenHeight / 2 * (verticalOffset - 50)) / 50;

            if (prefs.getBoolean("auto_rotation", true)) {
                bottomLayoutParams.x = horOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 90) {
                bottomLayoutParams.x = verOffset;
            } else if (TaskarouService.checkOrientation(mContext) == 270) {
                bottomLayoutParams.x = -verOffset;
            } else {
                bottomLayoutParams.x = horOffset;
            }

            wm.updateViewLayout(mBottomTriggerView, bottomLayoutParams);
        }
    }

    /**
     * Handles events on the physical left strip. The result is true only when a hover is handled
     * with the stylus button. All touch events return false, so clicks and long clicks still reach
     * the view. A swipe fires at most once per gesture: stopDetector is cleared on ACTION_DOWN and
     * set as soon as an action has been posted.
     */
    private boolean onLeft(MotionEvent event) {
        boolean hovering = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDetector = false;
                // Raw screen coordinates of the touch-down are stored for other inherited code.
                // enter_x1/enter_y1 are view-local and are the base the swipe distance is measured
                // from.
                tapRawX = event.getRawX();
                tapRawY = event.getRawY();
                enter_x1 = event.getX();
                enter_y1 = event.getY();

                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_LEFT";
                } else {
                    // Picks the section from where the finger lands along the strip. The strip's
                    // height is split into thirds when the middle section is on, into halves
                    // otherwise; the two-section case yields only SECTION_1 or SECTION_3. For
                    // vHeight 480 with three sections: y < 160 gives 1, y > 320 gives 3, anything
                    // else gives 2.
                    int vHeight = mLeftTriggerView.getHeight();
                    if (isLeft(mContext)) {
                        if (enter_y1 < vHeight / 3) {
                            location = "LEFT_SECTION_1";
                        } else if (enter_y1 > vHeight * 2 / 3) {
                            location = "LEFT_SECTION_3";
                        } else {
                            location = "LEFT_SECTION_2";
                        }
                    } else {
                        if (enter_y1 < vHeight / 2) {
                            location = "LEFT_SECTION_1";
                        } else {
                            location = "LEFT_SECTION_3";
                        }
                    }
                }

                // A swipe distance of 0 means the action fires on touch-down. stopDetector then
                // blocks a second post from ACTION_MOVE in the same gesture.
                if (getDistance() == 0) {
                    postAction(false);
                    stopDetector = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dist = event.getX() - enter_x1;
                // Fires once the finger has moved right, into the screen, by more than
                // getDistance(). With a distance of 50, a move to enter_x1 + 51 fires; enter_x1 +
                // 50 does not.
                if (!stopDetector && !(dist <= getDistance())) {
                    stopDetector = true;

                    x1 = event.getX();
                    y1 = event.getY();

                    // Diagonal swipe replaces the landing section with the swipe's vertical
                    // direction. With two sections any downward movement gives SECTION_3 and
                    // anything else, including none, gives SECTION_1. With three sections and
                    // distance 50, dy > 45 gives 3, dy < -45 gives 1, and otherwise 2.
                    if (prefs.getBoolean("diagonal_swipe", false)) {
                        if (!isLeft(mContext)) {
                            if (y1 - enter_y1 > 0.0f) {
                                location = "LEFT_SECTION_3";
                            } else {
                                location = "LEFT_SECTION_1";
                            }
                        } else {
                            if (y1 - enter_y1 > getDistance() * 0.9) {
                                location = "LEFT_SECTION_3";
                            } else if (y1 - enter_y1 < -getDistance() * 0.9) {
                                location = "LEFT_SECTION_1";
                            } else {
                                location = "LEFT_SECTION_2";
                            }
                        }
                    }

                    postAction(false);
                }
                break;
            // Only touch-down, move, up and hover-enter are handled. Other actions fall through,
            // and false is returned.
            case MotionEvent.ACTION_UP:
                doWhenUp(event);
                break;
            // Hover entry picks the section the same way ACTION_DOWN does, but from y1.
            // manageHover then decides whether to post the action.
            case MotionEvent.ACTION_HOVER_ENTER:
                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_LEFT";
                } else {
                    y1 = event.getY();
                    int vHeight = mLeftTriggerView.getHeight();
                    if (isLeft(mContext)) {
                        if (y1 < vHeight / 3) {
                            location = "LEFT_SECTION_1";
                        } else if (y1 > vHeight * 2 / 3) {
                            location = "LEFT_SECTION_3";
                        } else {
                            location = "LEFT_SECTION_2";
                        }
                    } else {
                        if (y1 < vHeight / 2) {
                            location = "LEFT_SECTION_1";
                        } else {
                            location = "LEFT_SECTION_3";
                        }
                    }
                }
                hovering = manageHover(event);
                break;
        }
        return hovering;
    }

    /**
     * Mirror of onLeft for the physical right strip. Sections and diagonal handling are the same,
     * but the swipe must go left, into the screen.
     */
    private boolean onRight(MotionEvent event) {
        boolean hovering = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDetector = false;
                tapRawX = event.getRawX();
                tapRawY = event.getRawY();
                enter_x1 = event.getX();
                enter_y1 = event.getY();

                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_RIGHT";
                } else {
                    int vHeight = mRightTriggerView.getHeight();
                    if (isRight(mContext)) {
                        if (enter_y1 < vHeight / 3) {
                            location = "RIGHT_SECTION_1";
                        } else if (enter_y1 > vHeight * 2 / 3) {
                            location = "RIGHT_SECTION_3";
                        } else {
                            location = "RIGHT_SECTION_2";
                        }
                    } else {
                        if (enter_y1 < vHeight / 2) {
                            location = "RIGHT_SECTION_1";
                        } else {
                            location = "RIGHT_SECTION_3";
                        }
                    }
                }

                if (getDistance() == 0) {
                    postAction(false);
                    stopDetector = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dist = event.getX() - enter_x1;
                // Fires when dist < -getDistance(). With a distance of 50, the finger must move
                // more than 50 px left of enter_x1.
                if (!stopDetector && !(dist >= -getDistance())) {
                    stopDetector = true;

                    x1 = event.getX();
                    y1 = event.getY();

                    if (prefs.getBoolean("diagonal_swipe", false)) {
                        if (!isRight(mContext)) {
                            if (y1 - enter_y1 > 0.0f) {
                                location = "RIGHT_SECTION_3";
                            } else {
                                location = "RIGHT_SECTION_1";
                            }
                        } else {
                            if (y1 - enter_y1 > getDistance() * 0.9) {
                                location = "RIGHT_SECTION_3";
                            } else if (y1 - enter_y1 < -getDistance() * 0.9) {
                                location = "RIGHT_SECTION_1";
                            } else {
                                location = "RIGHT_SECTION_2";
                            }
                        }
                    }

                    postAction(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                doWhenUp(event);
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_RIGHT";
                } else {
                    y1 = event.getY();
                    int vHeight = mRightTriggerView.getHeight();
                    if (isRight(mContext)) {
                        if (y1 < vHeight / 3) {
                            location = "RIGHT_SECTION_1";
                        } else if (y1 > vHeight * 2 / 3) {
                            location = "RIGHT_SECTION_3";
                        } else {
                            location = "RIGHT_SECTION_2";
                        }
                    } else {
                        if (y1 < vHeight / 2) {
                            location = "RIGHT_SECTION_1";
                        } else {
                            location = "RIGHT_SECTION_3";
                        }
                    }
                }
                hovering = manageHover(event);
                break;
        }
        return hovering;
    }

    /**
     * Mirror of onLeft for the physical top strip. Sections are taken along x from the strip's
     * width, and the swipe is measured along y.
     */
    private boolean onTop(MotionEvent event) {
        boolean hovering = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDetector = false;
                tapRawX = event.getRawX();
                tapRawY = event.getRawY();
                enter_x1 = event.getX();
                enter_y1 = event.getY();

                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_TOP";
                } else {
                    int hWidth = mTopTriggerView.getWidth();
                    if (isTop(mContext)) {
                        if (enter_x1 < hWidth / 3) {
                            location = "TOP_SECTION_1";
                        } else if (enter_x1 > hWidth * 2 / 3) {
                            location = "TOP_SECTION_3";
                        } else {
                            location = "TOP_SECTION_2";
                        }
                    } else {
                        if (enter_x1 < hWidth / 2) {
                            location = "TOP_SECTION_1";
                        } else {
                            location = "TOP_SECTION_3";
                        }
                    }
                }

                if (getDistance() == 0) {
                    postAction(false);
                    stopDetector = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dist = event.getY() - enter_y1;
                // Fires when the downward movement reaches getDistance(); unlike onLeft, the
                // threshold counts as reached. With a distance of 50, dy = 50 already fires.
                if (!stopDetector && !(dist < getDistance())) {
                    stopDetector = true;

                    x1 = event.getX();
                    y1 = event.getY();

                    if (prefs.getBoolean("diagonal_swipe", false)) {
                        if (!isTop(mContext)) {
                            if (x1 - enter_x1 > 0.0f) {
                                location = "TOP_SECTION_3";
                            } else {
                                location = "TOP_SECTION_1";
                            }
                        } else {
                            if (x1 - enter_x1 > getDistance() * 0.9) {
                                location = "TOP_SECTION_3";
                            } else if (x1 - enter_x1 < -getDistance() * 0.9) {
                                location = "TOP_SECTION_1";
                            } else {
                                location = "TOP_SECTION_2";
                            }
                        }
                    }

                    postAction(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                doWhenUp(event);
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_TOP";
                } else {
                    x1 = event.getX();
                    int hWidth = mTopTriggerView.getWidth();
                    if (isTop(mContext)) {
                        if (x1 < hWidth / 3) {
                            location = "TOP_SECTION_1";
                        } else if (x1 > hWidth * 2 / 3) {
                            location = "TOP_SECTION_3";
                        } else {
                            location = "TOP_SECTION_2";
                        }
                    } else {
                        if (x1 < hWidth / 2) {
                            location = "TOP_SECTION_1";
                        } else {
                            location = "TOP_SECTION_3";
                        }
                    }
                }
                hovering = manageHover(event);
                break;
        }
        return hovering;
    }

    /**
     * Mirror of onTop for the physical bottom strip. The swipe must go upward, into the screen.
     */
    private boolean onBottom(MotionEvent event) {
        boolean hovering = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopDetector = false;
                tapRawX = event.getRawX();
                tapRawY = event.getRawY();
                enter_x1 = event.getX();
                enter_y1 = event.getY();

                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_BOTTOM";
                } else {
                    int hWidth = mBottomTriggerView.getWidth();
                    if (isBottom(mContext)) {
                        if (enter_x1 < hWidth / 3) {
                            location = "BOTTOM_SECTION_1";
                        } else if (enter_x1 > hWidth * 2 / 3) {
                            location = "BOTTOM_SECTION_3";
                        } else {
                            location = "BOTTOM_SECTION_2";
                        }
                    } else {
                        if (enter_x1 < hWidth / 2) {
                            location = "BOTTOM_SECTION_1";
                        } else {
                            location = "BOTTOM_SECTION_3";
                        }
                    }
                }

                if (getDistance() == 0) {
                    postAction(false);
                    stopDetector = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dist = event.getY() - enter_y1;
                // Fires when dist < -getDistance(). With a distance of 50, the finger must rise
                // more than 50 px above enter_y1.
                if (!stopDetector && !(dist >= -getDistance())) {
                    stopDetector = true;

                    x1 = event.getX();
                    y1 = event.getY();

                    if (prefs.getBoolean("diagonal_swipe", false)) {
                        if (!isBottom(mContext)) {
                            if (x1 - enter_x1 > 0.0f) {
                                location = "BOTTOM_SECTION_3";
                            } else {
                                location = "BOTTOM_SECTION_1";
                            }
                        } else {
                            if (x1 - enter_x1 > getDistance() * 0.9) {
                                location = "BOTTOM_SECTION_3";
                            } else if (x1 - enter_x1 < -getDistance() * 0.9) {
                                location = "BOTTOM_SECTION_1";
                            } else {
                                location = "BOTTOM_SECTION_2";
                            }
                        }
                    }

                    postAction(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                doWhenUp(event);
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                if (prefs.getBoolean("basic_ui", true)) {
                    location = "MOUSE_FIRST_BOTTOM";
                } else {
                    x1 = event.getX();
                    int hWidth = mBottomTriggerView.getWidth();
                    if (isBottom(mContext)) {
                        if (x1 < hWidth / 3) {
                            location = "BOTTOM_SECTION_1";
                        } else if (x1 > hWidth * 2 / 3) {
                            location = "BOTTOM_SECTION_3";
                        } else {
                            location = "BOTTOM_SECTION_2";
                        }
                    } else {
                        if (x1 < hWidth / 2) {
                            location = "BOTTOM_SECTION_1";
                        } else {
                            location = "BOTTOM_SECTION_3";
                        }
                    }
                }
                hovering = manageHover(event);
                break;
        }
        return hovering;
    }

    /**
     * Turns the current location into an action. At 90 or 270 degrees the name is first rewritten
     * in place from the physical strip to the logical edge. Then the stored action key is looked
     * up under location + "_intent". A missing key does nothing. Since location is changed in
     * place, every caller sets it fresh just before calling.
     */
    private void postAction(boolean hovering) {
        if (TaskarouService.checkOrientation(mContext) == 90) {
            actionFor90();
        } else if (TaskarouService.checkOrientation(mContext) == 270) {
            actionFor270();
        }
        String actionKey = prefs.getString(location + "_intent", null);
        if (actionKey != null) {
            // A scroll action started by touch only raises the inherited scrollAction flag instead
            // of posting. Hover posts every action, scroll included, through actionRunnable.
            if (actionKey.equals("isApp_SCROLL") && !hovering) {
                scrollAction = true;
            } else {
                actionRunnable.setData(location, 1);
                mHandler.post(actionRunnable);
            }
        }
    }

    /**
     * Starts the hover action unless the previous hover entry on any strip was 500 ms ago or less.
     * hoverTime is reset on every call, posted or not. For example, entries at t = 1000 and t =
     * 1300 and t = 1900 post, skip and post, because 1900 − 1300 = 600. With stylus_button_pressed
     * on, only entries while the secondary button is held post, and only those return true.
     */
    @SuppressLint("NewApi")
    private boolean manageHover(MotionEvent event) {
        boolean hovering = false;
        if (!prefs.getBoolean("stylus_button_pressed", false)) {
            if (SystemClock.uptimeMillis() - hoverTime > 500) {
                postAction(true);
            }
            hoverTime = SystemClock.uptimeMillis();
        } else {
            if (buttonPressed(event)) {
                if (SystemClock.uptimeMillis() - hoverTime > 500) {
                    postAction(true);
                }
                hoverTime = SystemClock.uptimeMillis();
                hovering = true;
            } else {
                hoverTime = SystemClock.uptimeMillis();
            }
        }
        return hovering;
    }

    @SuppressLint("NewApi")
    private boolean buttonPressed(MotionEvent event) {
        // From Lollipop on, the secondary button only needs to be among the pressed buttons. The
        // older path needs it to be the only button pressed, so holding another button as well
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return event.isButtonPressed(MotionEvent.BUTTON_SECONDARY);
        }
        return event.getButtonState() == MotionEvent.BUTTON_SECONDARY;
    }

    /**
     * Renames a physical-strip event to its logical edge at 90 degrees, reversing updateViews'
     * mapping. A left strip becomes TOP and a right strip becomes BOTTOM, each with section 1 and
     * 3 swapped. Top becomes RIGHT and bottom becomes LEFT unchanged. So LEFT_SECTION_1 becomes
     * TOP_SECTION_3. SECTION_2 and MOUSE_FIRST_* names contain neither 1 nor 3 and keep their
     * number part.
     */
    private void actionFor90() {
        if (location.contains("LEFT")) {
            location = location.replaceFirst("LEFT", "TOP");
            // Only the first digit is touched, and the names used here contain at most one digit.
            // A name with 1 maps to 3; any other name has its first 3 turned into 1, if there is
            // one.
            if (location.contains("1")) {
                location = location.replaceFirst("1", "3");
            } else {
                location = location.replaceFirst("3", "1");
            }
        } else if (location.contains("RIGHT")) {
            location = location.replaceFirst("RIGHT", "BOTTOM");
            if (location.contains("1")) {
                location = location.replaceFirst("1", "3");
            } else {
                location = location.replaceFirst("3", "1");
            }
        } else if (location.contains("TOP")) {
            location = location.replaceFirst("TOP", "RIGHT");
        } else if (location.contains("BOTTOM")) {
            location = location.replaceFirst("BOTTOM", "LEFT");
        }
    }

    /**
     * The 270-degree counterpart. Right becomes TOP and left becomes BOTTOM unchanged. Top becomes
     * LEFT and bottom becomes RIGHT with sections 1 and 3 swapped. So BOTTOM_SECTION_3 becomes
     * RIGHT_SECTION_1.
     */
    private void actionFor270() {
        if (location.contains("RIGHT")) {
            location = location.replaceFirst("RIGHT", "TOP");
        } else if (location.contains("LEFT")) {
            location = location.replaceFirst("LEFT", "BOTTOM");
        } else if (location.contains("TOP")) {
            location = location.replaceFirst("TOP", "LEFT");
            if (location.contains("1")) {
                location = location.replaceFirst("1", "3");
            } else {
                location = location.replaceFirst("3", "1");
            }
        } else if (location.contains("BOTTOM")) {
            location = location.replaceFirst("BOTTOM", "RIGHT");
            if (location.contains("1")) {
                location = location.replaceFirst("1", "3");
            } else {
                location = location.replaceFirst("3", "1");
            }
        }
    }

    class LongPressListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // The delay is 500 ms shorter than the long_press_for_button preference, but never
            // under 100 ms. The default 400 gives max(-100, 100) = 100, and 900 gives 400.
            int longClickTime = Math.max(prefs.getInt("long_press_for_button", 400) - 500, 100);
            // longClickRunnable is scheduled only when long_press_to_hide is on and no root shell
            // is running. Either way the long press is consumed.
            if (prefs.getBoolean("long_press_to_hide", false) && !RootContext.isRootShellRunning()) {
                mHandler.postDelayed(longClickRunnable, longClickTime);
            }
            return true;
        }
    }

    /**
     * Scheduled by the click listener 500 or 1000 ms after a tap, to restore every strip's full
     * size.
     */
    class HeightUpdateRunnable implements Runnable {
        @Override
        public void run() {
            updateEdgesHeight();
        }
    }

    /**
     * The gravity stored for each edge is passed to getLayoutParameter, pinning that strip's
     * window to its side of the screen.
     */
    public enum HorizontalTriggerEdge {
        RIGHT(Gravity.RIGHT),
        LEFT(Gravity.LEFT),
        TOP(Gravity.TOP),
        BOTTOM(Gravity.BOTTOM);

        private int horizontalGravity;

        HorizontalTriggerEdge(int gravity) {
            horizontalGravity = gravity;
        }

        public int getHorizontalGravity() {
            return horizontalGravity;
        }
    }

    /**
     * Adds nothing to PieTriggerView. setupView creates one for every strip it builds.
     */
    private class HorizontalPieTriggerView extends PieTriggerView {
        HorizontalPieTriggerView(Context context) {
            super(context);
        }
    }
}
