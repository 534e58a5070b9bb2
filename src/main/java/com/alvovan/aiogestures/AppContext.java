package com.alvovan.aiogestures;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.widget.Toast;

@SuppressWarnings("WeakerAccess")
public class AppContext extends Application {
    // Command to show a short toast
    private static final int MSG_SHOW_TOAST = 1;
    // Command to show a long toast
    private static final int MSG_LONG_TOAST = 2;
    // Used to display toasters
    private static Toast mAppToast;
    @SuppressLint("StaticFieldLeak")
    private static Context mAppContext;

    // Handler for sending toasters
    private static Handler messageHandler = new ToastHandler();

    // Method to display a short toast, using a message queue
    public static void makeToast(String toastString) {
        Message msg = new Message();
        msg.what = MSG_SHOW_TOAST;
        msg.obj = toastString;
        messageHandler.sendMessage(msg);
    }

    // Method to display a long toast, using a message queue
    public static void makeToast(String toastString, boolean longToast) {
        Message msg = new Message();
        msg.what = longToast ? MSG_LONG_TOAST : MSG_SHOW_TOAST;
        msg.obj = toastString;
        messageHandler.sendMessage(msg);
    }

    public static Context getAppContext() {
        return AppContext.mAppContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        mAppContext = getApplicationContext();
    }

    // Custom class used to queue toasts
    static class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_TOAST) {
                String toastString = (String) msg.obj;

                // Cancelling the previous toast makes a new one replace it instead of queueing
                // behind it.
                if (mAppToast != null) {
                    mAppToast.cancel();
                }

                // mAppContext is set in onCreate; a toast sent before that passes a null context.
                mAppToast = Toast.makeText(mAppContext, toastString, Toast.LENGTH_SHORT);
                mAppToast.show();
            } else if (msg.what == MSG_LONG_TOAST) {
                String toastString = (String) msg.obj;

                if (mAppToast != null) {
                    mAppToast.cancel();
                }

                mAppToast = Toast.makeText(mAppContext, toastString, Toast.LENGTH_LONG);
                mAppToast.show();
            }
        }
    }
}
