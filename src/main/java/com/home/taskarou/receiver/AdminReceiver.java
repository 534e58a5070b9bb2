/*
 * When device admin rights are disabled, calls Common.appUninstallation unless the app's package
 * name equals the Java package of SplashScreen. Disable requests fall back to the default
 * behaviour.
 */
package com.home.taskarou.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvovan.aiogestures.SplashScreen;
import com.home.taskarou.common.Common;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        
        if (!context.getPackageName().equals(SplashScreen.class.getPackage().getName())) {
        	Common.appUninstallation(context);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return super.onDisableRequested(context, intent);
    }
}
