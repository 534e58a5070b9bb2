/*
 * Takes one screenshot through MediaProjection and hands it to GlobalScreenshot. onCreate asks the
 * user for capture consent, and when onActivityResult gets approval it sizes an ImageReader to the
 * real display and mirrors the screen into it through a virtual display. The first frame stops the
 * projection, is copied into a Bitmap with any row padding cropped, and is passed by message to
 * ProjectionHandler. That handler shows the bitmap through a lazily created GlobalScreenshot and
 * finishes the activity when the completion callback runs. onDestroy then releases the bitmaps,
 * image, projection and reader.
 */
package com.home.taskarou.powermenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.BasicService;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")	
public class ScreenCaptureImageActivity extends Activity {

	private MediaProjectionManager mProjectionManager;
	/**
	 * Links the consent request made in startProjection to its result in onActivityResult.
	 */
	private static final int REQUEST_CODE = 100;
	private ImageReader mImageReader;

	private MediaProjection mProjection;
	private int width;
	private int height;
	private int flags;
	private Image image;
	private DisplayMetrics mDisplayMetrics;
	private Bitmap screenshotBitmap;
	private ImageReader.OnImageAvailableListener mListener = new ImageAvailableListener();
	/**
	 * Static, so one GlobalScreenshot is created lazily and shared by every instance of this
	 * activity.
	 */
	private static GlobalScreenshot mScreenshot;
	/**
	 * Guards onImageAvailable and is never reset, so each activity instance captures at most one
	 * frame.
	 */
	private boolean imageTaken;
	private Handler mHandler = new ProjectionHandler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startProjection();	
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
        if (screenshotBitmap != null) {
        	screenshotBitmap.recycle();
        	screenshotBitmap = null;
        }
        
        if (bmpWithBorder != null) {
        	bmpWithBorder.recycle();
        	bmpWithBorder = null;
        }    	
        
        if (image != null) {
        	image.close();
        	image = null;
        }
        
		if (mProjection != null) {
			 mProjection.stop();
			 mProjection = null;
		}     
    	
		if (mImageReader != null) {
			 mImageReader.close();
			 mImageReader = null;
		} 
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }    
    
    private void setVariables() {
    	
    	// getRealMetrics includes the area of the system bars, so width and height cover the whole
    	// physical display rather than only the app window.
    	flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
    	
    	final Display display = getWindowManager().getDefaultDisplay();
	    mDisplayMetrics = new DisplayMetrics();
	    display.getRealMetrics(mDisplayMetrics);
	    
		width = mDisplayMetrics.widthPixels;
		height = mDisplayMetrics.heightPixels;
	
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
       
        if (requestCode == REQUEST_CODE) {
            // If the user declines the consent dialog, the activity ends without capturing
            // anything.
            if (resultCode != RESULT_OK) {
            	
            	finish();
            	return;
                
            } else {
            	
            	mProjection = mProjectionManager.getMediaProjection(resultCode, data);
            	
            	if (mProjection != null) {

            		setVariables();
                    
                    // A maxImages of 1 keeps a single buffer, and RGBA_8888 gives four bytes per
                    // pixel, matching the ARGB_8888 bitmap that setImage copies into.
                    mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                    mProjection.createVirtualDisplay("screencap", width, height, getResources().getDisplayMetrics().densityDpi, flags, mImageReader.getSurface(), null, null);   	
	        		// A null handler delivers callbacks on the calling thread's looper, which here
	        		// is the main thread.
	        		mImageReader.setOnImageAvailableListener(mListener, null);
            	}

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }    
    
    private void startProjection() {
        // Records the current uptime with BasicService before the consent dialog is shown.
        BasicService.setScreenOnTime(SystemClock.uptimeMillis());
    	
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }
    
    class StopProjectionRunnable implements Runnable {
        @Override
        public void run() {
            mProjection.stop();
        }
    }    
    
    private void stopProjection() {
        // runOnUiThread runs the stop at once when already on the UI thread and otherwise posts
        // it.
        runOnUiThread(new StopProjectionRunnable());
    }    
    
    class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
        	// Only the first frame is used.
        	if (!imageTaken) {
        		imageTaken = true;
        		// The projection is stopped before reading so no further frames are produced; the
        		// frame already queued in the reader is still acquired by setImage.
        		stopProjection();
        		setImage();
        	}
        }
    }
    
    private void setImage() {
    	
    	// acquireLatestImage can return null, and in that case nothing is captured and nothing
    	// further happens.
    	image = mImageReader.acquireLatestImage();
	
        if (image != null) {

        	int imageHeight = image.getHeight();

			Image.Plane[] planes = image.getPlanes();
	        ByteBuffer buffer = planes[0].getBuffer();
			int pixelStride = planes[0].getPixelStride();
		    int rowStride = planes[0].getRowStride();
		    // rowPadding is the number of bytes in each row beyond the pixel data; for width 1080
		    // and pixelStride 4, a rowStride of 4320 gives zero padding.
		    int rowPadding = rowStride - pixelStride * width;
	

			// Each row may carry padding, so the bitmap is made row-stride wide to match the
			// buffer; with width 1080, pixelStride 4 and rowStride 4352, padding is 32 bytes and
			// paddedWidth is 1088.
			final int paddedWidth = width + rowPadding / pixelStride;
			
			screenshotBitmap = Bitmap.createBitmap(paddedWidth, imageHeight, Bitmap.Config.ARGB_8888);

			// copyPixelsFromBuffer reads the buffer straight through, so the rows only line up
			// when each bitmap row is exactly rowStride bytes, which is why paddedWidth is used.
			screenshotBitmap.copyPixelsFromBuffer(buffer);
			

				// Crop off the row padding columns.
				if (rowPadding != 0) {
					screenshotBitmap = addBorder(screenshotBitmap, -(rowPadding / pixelStride));		
				}	
			
			 // The image is closed once its pixels are copied, which frees the reader's single
			 // buffer.
			 image.close();	

			takeScreenshot();
        }	
    	
    }
    
    Bitmap bmpWithBorder;
    /**
     * With a negative borderWidth the new bitmap is narrower, and drawing the source at 0,0 clips
     * its rightmost columns: a 1088-wide bitmap with borderWidth -8 becomes 1080 wide. The result
     * is also kept in bmpWithBorder so that onDestroy can recycle it.
     */
    private Bitmap addBorder(Bitmap bmp, int borderWidth) {
        bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderWidth, bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bmp, 0, 0, null);
        return bmpWithBorder;
    } 
    
    private void takeScreenshot() {
		// The message goes to this activity's own ProjectionHandler, and replyTo gets a handler on
		// the same looper whose handleMessage ignores the reply.
		final Messenger messenger = new Messenger(mHandler);	
		Message msg = Message.obtain(null, 1);		
	    msg.replyTo = new Messenger(new Handler(mHandler.getLooper()) {
	      @Override
	       public void handleMessage(Message msg) {

	            }
	        }  
	    );
	    
	    // arg1 and arg2 carry two flags as 1 or 0, status bar present and navigation bar present,
	    // and ProjectionHandler turns them back into booleans.
	    msg.arg1 = msg.arg2 = 0;
	    
	    if (Common.getStatusBarHeight(ScreenCaptureImageActivity.this) > 0) {
	    	msg.arg1 = 1;
	    }

	    if (Common.hasNavigationBar(ScreenCaptureImageActivity.this))
	           msg.arg2 = 1;

	    try {
	        messenger.send(msg);
	    } catch (RemoteException e) { } 
    }               
    
    class ProjectionHandler extends Handler {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
        
          // what 1 is the only message handled, matching the one built in takeScreenshot.
          case 1: {
            final Messenger callback = msg.replyTo;
            
            if (mScreenshot == null) {
                mScreenshot = new GlobalScreenshot(getBaseContext());
              }		
            // The runnable answers the sender and then finishes the activity, which leads to
            // onDestroy releasing the bitmap and projection.
            mScreenshot.takeScreenshot( screenshotBitmap, new Runnable() {									  
                @Override
                public void run() {
                  Message reply = Message.obtain(null, 1);
                  try {
                    callback.send(reply);
                  } catch (RemoteException e) {
                  }
                  ScreenCaptureImageActivity.this.finish();
                }
              }, msg.arg1 > 0, msg.arg2 > 0);
		
          } break;
        }
      }
    }    
    
}
