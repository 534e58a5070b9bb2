/*
 * Handles a tap on the screenshot notification. It cancels that notification, reads the image Uri
 * from the intent's action string, and then either deletes the image in a background task or opens
 * a share chooser. It finishes in onCreate without showing any content. The delete task keeps this
 * activity as its Context after finish has been called.
 */
package com.home.taskarou.powermenu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((NotificationManager) NotificationActivity.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GlobalScreenshot.NOTIFICATION_ID);

        Uri imageUri = Uri.parse(this.getIntent().getAction());

        // Any value other than 1, including a missing extra that defaults to 0, leads to sharing.
        if (this.getIntent().getIntExtra("NotificationActivity", 0) == 1) {
            new DeleteImageInBackgroundTask(this).execute(imageUri);
        } else {
            shareIntent(imageUri);
        }
        finish();
    }

    private void shareIntent(Uri imageUri) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
         sharingIntent.setType("image/png");
         sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
         sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Screenshot");
         Intent chooserIntent = Intent.createChooser(sharingIntent,
                     null);
         // NEW_TASK together with CLEAR_TASK launches the chooser into a cleared task of its own,
         // not on top of this activity's task.
         chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         startActivity(chooserIntent);
    }

    class DeleteImageInBackgroundTask extends AsyncTask<Uri, Void, Void> {

        private Context mContext;
        private static final String TAG = "DeleteImageInBackgroundTask";

        DeleteImageInBackgroundTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Deletes only when exactly one Uri is passed; with none or several, the task does
            // nothing.
            if (params.length == 1) {
                mContext.getContentResolver().delete(params[0], null, null);
            }
            return null;
        }
    }

}
