package com.home.taskarou.powermenu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.alvovan.aiogestures.R;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves a captured screen as a PNG in the media store and posts the notification 789 whose Share
 * and Delete actions NotificationActivity carries out.
 */
public class GlobalScreenshot {

    static final int NOTIFICATION_ID = 789;

    private final Context mContext;

    public GlobalScreenshot(Context context) {
        // The application context lets this outlive the activity that created it.
        mContext = context.getApplicationContext();
    }

    /**
     * Saves the shot, then runs finisher. The bars' visibility does not change the saved image.
     */
    public void takeScreenshot(Bitmap shot, Runnable finisher, boolean statusBarVisible, boolean navBarVisible) {
        Uri uri = save(shot);
        if (uri == null) {
            Toast.makeText(mContext, R.string.cannot_take_screenshot, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, R.string.screen_shot, Toast.LENGTH_SHORT).show();
            notify(uri);
        }
        // The finisher runs whether the save succeeded or failed.
        finisher.run();
    }

    private Uri save(Bitmap shot) {
        // The timestamp has one-second precision, so two shots taken in the same second get the
        // same name. Locale.US keeps the digits ASCII.
        String name = "Screenshot_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // If the insert gives no entry, there is nothing to clean up.
        if (uri == null) return null;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // The quality argument of 100 is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write removes the entry inserted above, so no blank image is left in the
            // media store.
            resolver.delete(uri, null, null);
            return null;
        }
    }

    private void notify(Uri uri) {
        Notification notification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_photo_white_36dp)
                .setContentTitle(mContext.getString(R.string.screen_shot))
                .setContentText(uri.toString())
                .setContentIntent(action(uri, 0))
                .addAction(R.drawable.shortcut_screenshot, mContext.getString(R.string.share), action(uri, 0))
                .addAction(R.drawable.ic_close_white_36dp, mContext.getString(R.string.remove), action(uri, 1))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    /**
     * 0 shares the image, 1 deletes it; the request code differs so the two intents stay apart.
     */
    private PendingIntent action(Uri uri, int what) {
        // Using the URI as the action keeps the intents of different shots distinct.
        // FLAG_UPDATE_CURRENT then cannot replace another shot's extras.
        Intent intent = new Intent(mContext, NotificationActivity.class)
                .setAction(uri.toString())
                .putExtra("NotificationActivity", what)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT gives an existing matching PendingIntent these extras.
        return PendingIntent.getActivity(mContext, what, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
