/*
 * Shows up to four small square overlay views in the screen corners through the WindowManager and
 * turns touches, stylus hovers, clicks and long clicks on them into actions. updateViews reads the
 * four corner preferences and remaps them for a 90 or 270 orientation. updateView then adds or
 * removes each corner view, and assignCorner attaches its listeners. Touch and hover events go
 * through manageReturn to a per-corner handler that sets the preference key prefix in location,
 * using the same orientation remap, and postAction then posts the action stored under that key. A
 * click shrinks a view to 1x1, and edgeRunnable later restores its size from preferences.
 */
package com.home.taskarou.trigger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.common.RootContext;
import com.home.taskarou.menu.actions.BitmapUtils;
import com.home.taskarou.service.TaskarouService;

/*
 * Trigger in each of the four corners
 */
public class CornerTrigger extends PieControlTrigger
{
	private static final String TAG = "CornerTrigger";
	
	/**
	 * Each constant carries the Gravity flags that pin its view to one corner, e.g. TOPRIGHT is
	 * Gravity.RIGHT | Gravity.TOP, which setupView passes to getLayoutParameter.
	 */
	public enum CornerTriggerEdge
	{
		BOTTOMRIGHT(Gravity.RIGHT | Gravity.BOTTOM), TOPLEFT(Gravity.LEFT | Gravity.TOP),
		TOPRIGHT(Gravity.RIGHT | Gravity.TOP), BOTTOMLEFT(Gravity.LEFT | Gravity.BOTTOM);
		
		private int cornerGravity;
        CornerTriggerEdge(int gravity)
		{
			cornerGravity = gravity;
		}

		public int getCornerGravity()
		{
			return cornerGravity;
		}
	};
	
	/**
	 * Set only on a click while the root shell is running; it starts at 0, so a first click takes
	 * the shrinking branch of the click listener.
	 */
	long firstTappedTime;//time of the first tap, for double-tap detection
	
	public CornerTrigger(Context context)
	{
		super(context);
	}

    /*
     * remove all four corner views
     */
	@Override
	public void destroyViews()
	{
		// Each field is nulled even if it already was null, so a later updateView with that corner
		// enabled creates a fresh view through setupView.
		if (mTopLeftTriggerView != null)
	    	wm.removeView(mTopLeftTriggerView);
		mTopLeftTriggerView = null;
		
		if (mBottomRightTriggerView != null)
			wm.removeView(mBottomRightTriggerView);
		mBottomRightTriggerView = null;
		
		if (mTopRightTriggerView != null)
	    	wm.removeView(mTopRightTriggerView);
		mTopRightTriggerView = null;
		
		if (mBottomLeftTriggerView != null)
			wm.removeView(mBottomLeftTriggerView);
		mBottomLeftTriggerView = null;
	}
	
	@Override
	public void updateViews()
	{
		// Rereads the four preferences on every call; the remap below overwrites these same
		// fields, so without the reread a second call in the same orientation would rotate them
		// again.
		autoRotation();
		
		// Store settings in local buffers
		Boolean oldTopRight = topRight;
		Boolean oldBottomLeft = bottomLeft;
		Boolean oldBottomRight = bottomRight;
		Boolean oldTopLeft = topLeft;
		
		// At 90 each view takes the setting of the corner that now sits there, e.g. the TOPLEFT
		// view shows when mouse_first_topright is set; the per-corner handlers pick location by
		// the same table, so both must change together. Other orientations keep the settings as
		// read.
		if (TaskarouService.checkOrientation(mContext) == 90) {
			topLeft = oldTopRight;
			bottomRight = oldBottomLeft;
			topRight = oldBottomRight;
			bottomLeft = oldTopLeft;
		} else if (TaskarouService.checkOrientation(mContext) == 270) {
			topLeft = oldBottomLeft;
			bottomRight = oldTopRight;
			topRight = oldTopLeft;
			bottomLeft = oldBottomRight;
		}

		/*
		 * add the rotated settings as the final settings
		 */
		updateView(CornerTriggerEdge.BOTTOMLEFT, bottomLeft);
		updateView(CornerTriggerEdge.TOPLEFT   , topLeft);
		updateView(CornerTriggerEdge.BOTTOMRIGHT, bottomRight);
		updateView(CornerTriggerEdge.TOPRIGHT   , topRight);
	}

    /*
     * get boolean of which edge are enabled
     */
	private void autoRotation()
	{
		// All four default to false, so a missing preference leaves that corner without a view.
		topLeft = prefs.getBoolean("mouse_first_topleft", false);
	    bottomRight = prefs.getBoolean("mouse_first_bottomright", false);
	    topRight = prefs.getBoolean("mouse_first_topright", false);
	    bottomLeft = prefs.getBoolean("mouse_first_bottomleft", false);
	}
	
	/**
	 * Creates a view only when enabled and none exists, removes it only when disabled and present,
	 * and otherwise leaves the existing view in place.
	 */
	public void updateView(CornerTriggerEdge triggerEdge, boolean isEnabled)
	{
		switch (triggerEdge)
		{
			case BOTTOMRIGHT:
				// create new view in pCon edge
				if ( isEnabled && (mBottomRightTriggerView == null) )
				{
					mBottomRightTriggerView = setupView(CornerTriggerEdge.BOTTOMRIGHT);
				}
				// remove view from pCon screen
				else if ( !isEnabled && (mBottomRightTriggerView != null) )
				{
			    	if (mBottomRightTriggerView != null)
			    		wm.removeView(mBottomRightTriggerView);
					mBottomRightTriggerView = null;
				}

				// Runs whether the view was just created or already existed, so listeners and the
				// captured params are refreshed on each updateViews call.
				if (mBottomRightTriggerView != null)
					assignCorner(mBottomRightTriggerView, CornerTriggerEdge.BOTTOMRIGHT, mBottomRightParams);
				
				break;
				
			case TOPLEFT:
				// create new view in pCon edge
				if ( isEnabled && (mTopLeftTriggerView == null) )
				{
					mTopLeftTriggerView = setupView(CornerTriggerEdge.TOPLEFT);
				} 
				// remove view from pCon screen
				else if ( !isEnabled && (mTopLeftTriggerView != null) )
				{
			    	if (mTopLeftTriggerView != null)
			    		wm.removeView(mTopLeftTriggerView);
					mTopLeftTriggerView = null;
				}

				if (mTopLeftTriggerView != null)
					assignCorner(mTopLeftTriggerView, CornerTriggerEdge.TOPLEFT, mTopLeftParams);
				
				break;
				
			case TOPRIGHT:
				// create new view in pCon edge
				if ( isEnabled && (mTopRightTriggerView == null) )
				{
					mTopRightTriggerView = setupView(CornerTriggerEdge.TOPRIGHT);
				}
				// remove view from pCon screen
				else if ( !isEnabled && (mTopRightTriggerView != null) )
				{
			    	if (mTopRightTriggerView != null)
			    		wm.removeView(mTopRightTriggerView);
					mTopRightTriggerView = null;
				}

				if (mTopRightTriggerView != null)
					assignCorner(mTopRightTriggerView, CornerTriggerEdge.TOPRIGHT, mTopRightParams);
				
				break;
				
			case BOTTOMLEFT:
				// create new view in pCon edge
				if ( isEnabled && (mBottomLeftTriggerView == null) )
				{
					mBottomLeftTriggerView = setupView(CornerTriggerEdge.BOTTOMLEFT);
				} 
				// remove view from pCon screen
				else if ( !isEnabled && (mBottomLeftTriggerView != null) )
				{
			    	if (mBottomLeftTriggerView != null)
			    		wm.removeView(mBottomLeftTriggerView);
					mBottomLeftTriggerView = null;
				}

				if (mBottomLeftTriggerView != null)
					assignCorner(mBottomLeftTriggerView, CornerTriggerEdge.BOTTOMLEFT, mBottomLeftParams);
				
				break;
		}
	}
	
	/**
	 * The click listener captures params, so it keeps resizing this object until assignCorner runs
	 * again for the corner.
	 */
	private void assignCorner(PieTriggerView trigger, final CornerTriggerEdge location, WindowManager.LayoutParams params)
	{
		trigger.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The && short-circuits: with touch_startPref off, manageReturn never runs and
				// false lets the view's own click and long-click handling proceed. The per-corner
				// handlers also return false for touch, so clicks still fire after an action is
				// posted.
				return  prefs.getBoolean("touch_startPref", false) && manageReturn(location, event);
			}
		});
		trigger.setOnHoverListener(new View.OnHoverListener()
		{
			@Override
			public boolean onHover(View v, MotionEvent event)
			{
				// Hover events are handled only when stylus_startPref is on; the result then comes
				// from manageHover.
				return  prefs.getBoolean("stylus_startPref", false) && manageReturn(location, event);
			}
		});
		trigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing at a zero distance, which is the case in which manageTouchDown
				// posts the action on touch down.
				if (getDistance() != 0) {
					// A second click within 1000 ms of the recorded first tap, with the root shell
					// running, reschedules tapRunnable at 100 ms and edgeRunnable at 500 ms
					// without shrinking again; removing each callback first keeps only one of each
					// pending.
					if ((SystemClock.uptimeMillis() - firstTappedTime) < 1000 && RootContext.isRootShellRunning()) {
						mHandler.removeCallbacks(tapRunnable);
						mHandler.postDelayed(tapRunnable, 100);
						mHandler.removeCallbacks(edgeRunnable);
						mHandler.postDelayed(edgeRunnable, 500);

					} else {
						// Shrinks the view to 1x1 pixel; edgeRunnable later rebuilds the params at
						// the myCorner thickness through updateEdgesThickness, so the size returns
						// after 500 ms with the root shell or after 1000 ms without it.
						params.height = 1;
						params.width = 1;
						
						wm.updateViewLayout(trigger, params);

						if (RootContext.isRootShellRunning()) {
							firstTappedTime = SystemClock.uptimeMillis();
							mHandler.removeCallbacks(tapRunnable);
							mHandler.postDelayed(tapRunnable, 100);
							mHandler.removeCallbacks(edgeRunnable);
							mHandler.postDelayed(edgeRunnable, 500);
						} else {
							// Without the root shell the click only vibrates, for vibrate_strength
							// milliseconds with a default of 20, and the view stays at 1x1 for a
							// full second.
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
		// LongPressListener returns true, so a long press consumes the event and no click follows
		// it.
		trigger.setOnLongClickListener(new LongPressListener());
		trigger.setSoundEffectsEnabled(false);
		trigger.setHapticFeedbackEnabled(false);
	}

    /*
     * manage different event in different edges
     */
	private boolean manageReturn(CornerTriggerEdge location, MotionEvent event)
	{
		// Any location that is not TOPLEFT, TOPRIGHT or BOTTOMLEFT falls through to onBottomRight.
		if (location == CornerTriggerEdge.TOPLEFT)
			return onTopLeft(event);
		else if (location == CornerTriggerEdge.TOPRIGHT)
			return onTopRight(event);
		else if (location == CornerTriggerEdge.BOTTOMLEFT)
			return onBottomLeft(event);
		else
			return onBottomRight(event);
	}

    /*
     * return the corner view
     */
	private PieTriggerView setupView(CornerTriggerEdge triggerEdge)
	{
		// Every corner is a square with edgeThickness on each side, read from myCorner with
		// ConstantValues.DEFAULT_CORNER_THICKNESS as the fallback.
		int edgeThickness = prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS);
		
		WindowManager.LayoutParams params;
		PieTriggerView triggerView = new CornerTriggerView(mContext);
		
		if ( triggerEdge == CornerTriggerEdge.TOPLEFT )
		{
			params = getLayoutParameter( edgeThickness, edgeThickness, triggerEdge.getCornerGravity() );
			// Only the two top corners get TYPE_SYSTEM_ERROR; the bottom corners keep the type
			// getLayoutParameter sets. updateEdgesPreferences repeats this split, so keep the two
			// in sync.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mTopLeftParams = params;
		} 
		else if ( triggerEdge == CornerTriggerEdge.TOPRIGHT )
		{
			params = getLayoutParameter( edgeThickness, edgeThickness, triggerEdge.getCornerGravity() );
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mTopRightParams = params;
		} 
		else if ( triggerEdge == CornerTriggerEdge.BOTTOMRIGHT )
		{
			params = getLayoutParameter( edgeThickness, edgeThickness, triggerEdge.getCornerGravity() );
			mBottomRightParams = params;
		} 
		else
		{
			params = getLayoutParameter( edgeThickness, edgeThickness, triggerEdge.getCornerGravity() );
			mBottomLeftParams = params;
		}
		
		// updateEdgesColor cannot reach the new view here because the caller stores it in its
		// field only after this method returns; colorRunnable is posted 500 ms later, and any
		// pending run is removed first, so several setups in a row post it once.
		wm.addView(triggerView, params);

		updateEdgesColor(prefs.getInt("myColor", Color.GRAY));
		mHandler.removeCallbacks(colorRunnable);
		mHandler.postDelayed(colorRunnable, 500);
		return triggerView;
	}
	
	/**
	 * Adds nothing to PieTriggerView; setupView creates one per corner.
	 */
	private class CornerTriggerView extends PieTriggerView
	{
		private CornerTriggerView(Context context)
		{
	        super(context);
	    }
	}
	/*
     * schedule the long click action when long press to hide is enabled
     */
	class LongPressListener implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			// Fires 500 ms before the long_press_for_button setting but never under 100 ms: the
			// default 400 gives max(-100, 100) = 100, and 900 gives 400.
			int longPressTime = Math.max(prefs.getInt("long_press_for_button", 400) - 500, 100);
			
			// Scheduled only when long_press_to_hide is on and no root shell is running; true is
			// returned either way.
			if (prefs.getBoolean("long_press_to_hide", false) && !RootContext.isRootShellRunning()) {
				mHandler.postDelayed(longClickRunnable, longPressTime);
			}
			return true;
		}
	}
	/*
     * detect touch actions in top left edge
     */
    @SuppressLint("NewApi")
	private boolean onTopLeft(MotionEvent event)
    {
    	// Only hover-enter, down, move and up are handled; other actions, such as a second
    	// finger's pointer-down, fall through to return false.
    	int action = event.getActionMasked();
    	// location is chosen on hover-enter and on down with the same orientation table as
    	// updateViews, so the action key names the corner whose preference enabled this view.
    	if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (TaskarouService.checkOrientation(mContext) == 90) {
				location = "MOUSE_FIRST_TOPRIGHT";
			} else if (TaskarouService.checkOrientation(mContext) == 270){
				location = "MOUSE_FIRST_BOTTOMLEFT";
			} else {
				location = "MOUSE_FIRST_TOPLEFT";
			}
			return manageHover(event);
    	} else if (action == MotionEvent.ACTION_DOWN) {
			if (TaskarouService.checkOrientation(mContext) == 90) {
				location = "MOUSE_FIRST_TOPRIGHT";
			} else if (TaskarouService.checkOrientation(mContext) == 270){
				location = "MOUSE_FIRST_BOTTOMLEFT";
			} else {
				location = "MOUSE_FIRST_TOPLEFT";
			}
			// Touch results are not returned; the method ends with false, so the view's own touch
			// handling still runs.
			manageTouchDown(event);
		} else if (action == MotionEvent.ACTION_MOVE) {
			manageTouchMove(event);
		} else if (action == MotionEvent.ACTION_UP) {
			doWhenUp(event);
		}

        return false;
    }

	private void manageTouchMove(MotionEvent event) {
		// Distance is measured from the down point x1, y1 in view coordinates.
		float xDiff = Math.abs(event.getX() - x1);
		float yDiff = Math.abs(event.getY() - y1);

		// stopDetector makes the action fire once per gesture: with getDistance() 30 and a down at
		// (10, 10), a move to (15, 45) gives yDiff 35 ≥ 30 and posts it, and later moves are
		// ignored until the next down.
		if ( prefs.getBoolean("touch_startPref", false) && (getDistance() != 0) && !stopDetector && (xDiff >= getDistance() || yDiff >= getDistance()) )
		{
			stopDetector = true;
			postAction(false);
		}
	}

	private void manageTouchDown(MotionEvent event) {
		// Raw screen coordinates of the down go to tapRawX and tapRawY; x1 and y1 keep the
		// view-relative point that manageTouchMove compares against.
		tapRawX = event.getRawX();
		tapRawY = event.getRawY();

		// Resetting stopDetector on every down lets each new gesture fire once.
		stopDetector = false;
		x1 = event.getX();
		y1 = event.getY();

		// With a zero distance there is no drag threshold, so the action is posted right on touch
		// down.
		if (getDistance() == 0 && prefs.getBoolean("touch_startPref", false))
		{
			postAction(false);
		}
	}

	/*
	 * manage stylus hover action
	 * without the button setting, run action on hover if more than 500 ms passed since the last hover
	 * with the button setting, do the same only while the button check passes
	 */
	@SuppressLint("NewApi")
	private boolean manageHover(MotionEvent event) {
		boolean returnValue;
		if (!prefs.getBoolean("stylus_button_pressed", false))
		{
			// hoverTime is refreshed on every hover-enter, even when nothing is posted, so the 500
			// ms gap counts from the previous enter: enters at 0, 300 and 700 ms post at most
			// once, at 0, since the gaps of 300 and 400 ms are too short.
			if (SystemClock.uptimeMillis() - hoverTime > 500)
			{
				postAction(true);
			}

			hoverTime = SystemClock.uptimeMillis();
			returnValue = false;
		} 
		else {
			// buttonPressed is true when the secondary button is not reported pressed, so this
			// branch posts while that button is up and returns true to consume the hover.
			if (buttonPressed(event)) {
				if (SystemClock.uptimeMillis() - hoverTime > 500)
				{
					postAction(true);
				}
				
				hoverTime = SystemClock.uptimeMillis();
				returnValue = true;
			} 
			else
			{
				hoverTime = SystemClock.uptimeMillis();
				returnValue = false;
			}
		}
		return returnValue;
	}

	/*
	 * check the stylus's secondary button state
	 */
	@SuppressLint("NewApi")
	private boolean buttonPressed(MotionEvent event)
	{
		// From Lollipop, isButtonPressed tests the secondary bit alone; before that, the whole
		// button state is compared, so the secondary button held together with another button
		// counts as not pressed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return !event.isButtonPressed(MotionEvent.BUTTON_SECONDARY);
		else
			return !(event.getButtonState() == MotionEvent.BUTTON_SECONDARY);
	}
	/*
     * detect touch actions in bottom right edge
     */
	private boolean onBottomRight(MotionEvent event) {
		// Same flow as onTopLeft; at 90 this view acts for the bottom-left preference and at 270
		// for the top-right one, matching bottomRight in updateViews.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (TaskarouService.checkOrientation(mContext) == 90) {
				location = "MOUSE_FIRST_BOTTOMLEFT";
			} else if (TaskarouService.checkOrientation(mContext) == 270){
				location = "MOUSE_FIRST_TOPRIGHT";
			} else {
				location = "MOUSE_FIRST_BOTTOMRIGHT";
			}
			return manageHover(event);
		} else {
			if (action == MotionEvent.ACTION_DOWN) {
				if (TaskarouService.checkOrientation(mContext) == 90) {
					location = "MOUSE_FIRST_BOTTOMLEFT";
				} else if (TaskarouService.checkOrientation(mContext) == 270){
					location = "MOUSE_FIRST_TOPRIGHT";
				} else {
					location = "MOUSE_FIRST_BOTTOMRIGHT";
				}

				manageTouchDown(event);
			} else if (action == MotionEvent.ACTION_MOVE) {
				manageTouchMove(event);
			} else if (action == MotionEvent.ACTION_UP) {
				doWhenUp(event);
			}

			return false;
		}
	}
	/*
     * detect touch actions in top right edge
     */
	private boolean onTopRight(MotionEvent event) {
		// At 90 this view acts for the bottom-right preference and at 270 for the top-left one,
		// matching topRight in updateViews.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (TaskarouService.checkOrientation(mContext) == 90) {
				location = "MOUSE_FIRST_BOTTOMRIGHT";
			} else if (TaskarouService.checkOrientation(mContext) == 270){
				location = "MOUSE_FIRST_TOPLEFT";
			} else {
				location = "MOUSE_FIRST_TOPRIGHT";
			}
			return manageHover(event);
		} else {
			if (action == MotionEvent.ACTION_DOWN) {
				if (TaskarouService.checkOrientation(mContext) == 90) {
					location = "MOUSE_FIRST_BOTTOMRIGHT";
				} else if (TaskarouService.checkOrientation(mContext) == 270){
					location = "MOUSE_FIRST_TOPLEFT";
				} else {
					location = "MOUSE_FIRST_TOPRIGHT";
				}
				manageTouchDown(event);
			} else if (action == MotionEvent.ACTION_MOVE) {
				manageTouchMove(event);
			} else if (action == MotionEvent.ACTION_UP) {
				doWhenUp(event);
			}

			return false;
		}
	}
	/*
     * detect touch actions in bottom left edge
     */
	private boolean onBottomLeft(MotionEvent event) {
		// At 90 this view acts for the top-left preference and at 270 for the bottom-right one,
		// matching bottomLeft in updateViews.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_HOVER_ENTER) {
			if (TaskarouService.checkOrientation(mContext) == 90) {
				location =  "MOUSE_FIRST_TOPLEFT";
			} else if (TaskarouService.checkOrientation(mContext) == 270){
				location = "MOUSE_FIRST_BOTTOMRIGHT";
			} else {
				location = "MOUSE_FIRST_BOTTOMLEFT";
			}
			return manageHover(event);
		} else {
			if (action == MotionEvent.ACTION_DOWN) {
				if (TaskarouService.checkOrientation(mContext) == 90) {
					location = "MOUSE_FIRST_TOPLEFT";
				} else if (TaskarouService.checkOrientation(mContext) == 270){
					location = "MOUSE_FIRST_BOTTOMRIGHT";
				} else {
					location = "MOUSE_FIRST_BOTTOMLEFT";
				}

				manageTouchDown(event);
			} else if (action == MotionEvent.ACTION_MOVE) {
				manageTouchMove(event);
			} else if (action == MotionEvent.ACTION_UP) {
				doWhenUp(event);
			}

			return false;
		}
	}

	@Override
	public void updateEdgesThickness(int edgeThickness)
	{
		// Called by edgeRunnable with the myCorner thickness, which also restores views a click
		// shrank to 1x1.
		updateEdgesPreferences(edgeThickness,
                prefs.getInt("myHeight", 25),
                Gravity.CENTER);
	}
	
	/**
	 * Each present view gets new square params with Gravity.CENTER OR'd into its corner gravity,
	 * and absent corners are skipped, so nothing is added here. The fields get new objects, while
	 * click listeners keep the params they captured in assignCorner.
	 */
	private void updateEdgesPreferences(int edgeThickness, int edgeHeightRatio, int edgeGravity)
	{
        if (mTopLeftTriggerView != null) {
            mTopLeftParams = getLayoutParameter(edgeThickness, edgeThickness, CornerTriggerEdge.TOPLEFT.getCornerGravity() | edgeGravity);
            // Top corners again get TYPE_SYSTEM_ERROR, as in setupView.
            mTopLeftParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            wm.updateViewLayout(mTopLeftTriggerView, mTopLeftParams);
        }
        if (mBottomRightTriggerView != null) {
            mBottomRightParams = getLayoutParameter(edgeThickness, edgeThickness, CornerTriggerEdge.BOTTOMRIGHT.getCornerGravity() | edgeGravity);
            wm.updateViewLayout(mBottomRightTriggerView, mBottomRightParams);
        }
        if (mTopRightTriggerView != null) {
            mTopRightParams = getLayoutParameter(edgeThickness, edgeThickness, CornerTriggerEdge.TOPRIGHT.getCornerGravity() | edgeGravity);
            mTopRightParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            wm.updateViewLayout(mTopRightTriggerView, mTopRightParams);
        }
        if (mBottomLeftTriggerView != null) {
            mBottomLeftParams = getLayoutParameter(edgeThickness, edgeThickness, CornerTriggerEdge.BOTTOMLEFT.getCornerGravity() | edgeGravity);
            wm.updateViewLayout(mBottomLeftTriggerView, mBottomLeftParams);
        }
	}
	
	class EdgeThicknessRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// Rereads myCorner at run time, so a thickness change made while a view is shrunk
			// takes effect when the view is restored.
			updateEdgesThickness(prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS));
		}
	}
	/**
	 * A single instance, so removeCallbacks in the click listener can cancel a pending restore
	 * before posting a new one.
	 */
	private Runnable edgeRunnable = new EdgeThicknessRunnable();
	
	@Override
	public void updateEdgesColor(int color)
	{
        // The four drawables are loaded on each call; setAttribute sets a background only on views
        // that exist.
        Drawable top_left = mContext.getResources().getDrawable(R.drawable.top_left);
        Drawable top_right = mContext.getResources().getDrawable(R.drawable.top_right);
        Drawable bottom_left = mContext.getResources().getDrawable(R.drawable.bottom_left);
        Drawable bottom_right = mContext.getResources().getDrawable(R.drawable.bottom_right);

        setAttribute(mTopLeftTriggerView, top_left, color);
        setAttribute(mBottomRightTriggerView, bottom_right, color);
        setAttribute(mTopRightTriggerView, top_right, color);
        setAttribute(mBottomLeftTriggerView, bottom_left, color);
	}
	
	@SuppressLint("NewApi")
	private void setAttribute(PieTriggerView triggerView, Drawable mDrawable, int color)
	{
        Drawable drawable = BitmapUtils.colorize(mContext.getResources(), color, mDrawable);
        // The alpha byte is the opacity, invisible at 0. For example, 0x80FF0000 gives 0x80,
        // which is 128.
        int myOpacity = Color.alpha(color);

        // For an absent view the colorized drawable is dropped.
        if (triggerView != null) {
            //opacity
            drawable.setAlpha(myOpacity);
            triggerView.setBackground(drawable);
        }
	}

	/*
     * run the action stored for the current location
     */
	private void postAction(boolean isHover)
	{
		// location must already be set by a hover-enter or down handler; the key is location plus
		// _intent, e.g. MOUSE_FIRST_TOPLEFT_intent, and a missing preference posts nothing.
		String intent = prefs.getString(location + "_intent", null);

		if (intent != null)
		{
			// A stored isApp_SCROLL on touch only sets scrollAction and posts nothing; on hover it
			// goes through actionRunnable like any other action.
			if (intent.equals("isApp_SCROLL") && !isHover)
				scrollAction = true;
			else {
				actionRunnable.setData(location, 1);
				mHandler.post(actionRunnable);
			}
		}
	}
}
