/*
 * Starts TaskarouService after a device boot or an app update, but only when Common.serviceEnabled
 * reports that the service is switched on. Boot broadcasts, both the standard one and the
 * QUICKBOOT_POWERON variant, add the hideAtBoot action, while an update starts the service with no
 * action.
 */
package com.home.taskarou.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.home.taskarou.common.Common;
import com.home.taskarou.service.TaskarouService;

public class BootLauncher extends BroadcastReceiver {
    private static final String TAG = "BootLauncher";

    @Override
    public void onReceive(Context context, Intent intent) {
    	
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.QUICKBOOT_POWERON")) {
        	
        	if (Common.serviceEnabled(context)) {
        		Intent i = new Intent(context, TaskarouService.class);
        		i.setAction("hideAtBoot");
        		context.startService(i);
        	}
        	
        } else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
        	
        	if (Common.serviceEnabled(context)) {
        		Intent i = new Intent(context, TaskarouService.class);
        		context.startService(i);
        	}
        	
        }
    }
}
