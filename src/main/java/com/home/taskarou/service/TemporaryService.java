package com.home.taskarou.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.alvovan.aiogestures.R;

/**
 * Takes the foreground notification 777 for a moment. Once BasicService has put itself in the
 * foreground with the same id, this service leaves the foreground and stops, which takes the
 * shared notification away while BasicService stays a foreground service.
 */
public class TemporaryService extends Service {

    static final int NOTIFICATION_ID = 777;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called at once, with the lowest priority, so the shared notification
        // is as unobtrusive as possible.
        startForeground(NOTIFICATION_ID, new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_note_arrow_left_normal)
                .setPriority(Notification.PRIORITY_MIN)
                .build());
        // BasicService takes the foreground one second after starting this service.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leaving the foreground comes before stopSelf, and true removes the notification
                // with this id.
                stopForeground(true);
                stopSelf();
            }
        }, 2000);
        // If the service is killed it is not restarted, because there is nothing to resume.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started and never bound.
        return null;
    }
}
