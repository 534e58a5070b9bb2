package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.home.taskarou.common.RootContext;

import java.lang.reflect.Method;

/**
 * Reads and switches mobile data: through ConnectivityManager's hidden methods before Lollipop,
 * through the root input shell from Lollipop on.
 */
public class DataConManager {

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;

    public DataConManager(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean getMobileDataEnabled() {
        try {
            // This is a hidden method reached by reflection. Any failure, such as a missing method
            // or denied access, reads as off.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(mConnectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void switchMobileEnableState(boolean enable) {
        // Before Lollipop the hidden setter is used. From Lollipop on, only a running root shell
        // can switch data, and otherwise nothing happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                method.setAccessible(true);
                method.invoke(mConnectivityManager, enable);
            } catch (Exception e) {
                // A failure is only logged, and the caller gets no signal.
                e.printStackTrace();
            }
        } else if (RootContext.isRootShellRunning()) {
            // 1 turns data on and 0 turns it off.
            RootContext.dataCommand(mContext, enable ? 1 : 0);
        }
    }
}
