package com.home.taskarou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * Overlay service that watches for fullscreen mode and stops itself after a touch outside the view
 * or after 10 seconds.
 */
public class QuickPullDownService extends Service {

	private final String TAG = getClass().getSimpleName();
	private View mView;
	private WindowManager mWM;
	private LayoutParams mShowLP;
	private LayoutParams mHideLP;
	private View mInput;
	private Handler mHandler;
	private Runnable mHideStatusbar = new HideStatusbarRunnable();
	private View.OnTouchListener mTouchListener = new OutsideTouchListener();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		mHandler = new Handler();
		initShowLP();
		initHideLP();
		initView();
	}
	
	// layout params applied to the touch view in full screen
    private void initShowLP() {
            mShowLP = new LayoutParams(); 
            mShowLP.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            mShowLP.flags |= LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            mShowLP.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
            mShowLP.gravity = Gravity.TOP;
            mShowLP.format = PixelFormat.TRANSLUCENT;
            mShowLP.height = 0;
            mShowLP.width = 0;
            mShowLP.type = LayoutParams.TYPE_SYSTEM_ALERT;
    }
    
    /**
     * Unlike the show params, these add NOT_TOUCH_MODAL, so touches pass through the zero-size
     * view to the windows behind it.
     */
    private void initHideLP() {
    	mHideLP = new LayoutParams();
    	mHideLP.flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    	mHideLP.flags |= LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
    	mHideLP.flags |= LayoutParams.FLAG_NOT_TOUCH_MODAL;
    	mHideLP.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
    	mHideLP.gravity = Gravity.TOP;
    	mHideLP.format = PixelFormat.TRANSLUCENT;
    	mHideLP.height = 0;
    	mHideLP.width = 0;
    	mHideLP.type = LayoutParams.TYPE_SYSTEM_ALERT;
    }
    
    private void initView() {
        mWM = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        mView = new View(this);
        mView.setOnTouchListener(mTouchListener);
        // The zero-size view starts with the hide params. It receives only outside-touch events,
        // which stop the service.
        mWM.addView(mView, mHideLP);
        
        // a transparent view to detect fullscreen state
        LayoutParams inputParams = new LayoutParams();
        inputParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        inputParams.gravity = Gravity.TOP;
        inputParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        inputParams.width = 1;
        inputParams.height = LayoutParams.MATCH_PARENT;
        inputParams.format = PixelFormat.TRANSPARENT;
        mInput = new View(this);
        mWM.addView(mInput, inputParams);
        mInput.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener());
	}
    
    @Override
	public void onDestroy() { 
         mHandler.removeCallbacks(mHideStatusbar);
         // Both views were added in onCreate and must be removed here, or the window manager keeps
         // them after the service ends.
         if(mWM!=null && mView!=null) {
                 mWM.removeView(mView);
         }
         if(mWM!=null && mInput!=null) {
        	 mWM.removeView(mInput);
         }
         super.onDestroy();
	} 
    
    class OutsideTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
	        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
	        	stopSelf();
	        }
	        return false;
        }
    }
    
    class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
        	// Each layout pass restarts the 10-second timer, so the service stops only after 10
        	// seconds with no layout change.
        	if (getResources().getDisplayMetrics().heightPixels == mInput.getHeight()) {
        		//Full screen
        		mHandler.removeCallbacks(mHideStatusbar);
    	        // In fullscreen the view switches to the show params, which drop NOT_TOUCH_MODAL.
    	        mWM.updateViewLayout(mView, mShowLP);
    	        mHandler.postDelayed(mHideStatusbar, 10000);
            } else {
            	//Not full screen: the view goes back to the pass-through hide params
                mHandler.removeCallbacks(mHideStatusbar);
                mWM.updateViewLayout(mView, mHideLP);
                mHandler.postDelayed(mHideStatusbar, 10000);
            }
        }
    }
    
    class HideStatusbarRunnable implements Runnable {
        @Override
        public void run() {
            stopSelf();
        }
    }
}
