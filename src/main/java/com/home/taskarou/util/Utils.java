package com.home.taskarou.util;

import android.content.Context;
import android.content.Intent;

import com.home.taskarou.common.ConstantValues;
import com.home.taskarou.service.NotificationService;

/**
 * Each helper sends an action to NotificationService instead of doing the work here, so the
 * service must handle every action these send.
 */
public class Utils {

    /**
     * A convenience method to launch Open recent apps event
     */
    public static void launchRecentApps(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_RECENTS));
    }

    /**
     * A convenience method to launch onBack event
     */
    public static void execBackButton(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_BACK));
    }

    /**
     * A convenience method to launch onhome event
     */
    public static void execHomeButton(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_HOME));
    }

    /**
     * A convenience method to expand notifications
     */
    public static void openNotifications(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_OPEN_NOTIFICATIONS));
    }

    /**
     * A convenience method to open quick settings
     */
    public static void openQuickSettings(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_QUICK_SETTINGS));
    }

    /**
     * A convenience method to launch power menu
     */
    public static void openPowerMenu(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_POWER_MENU));
    }

    /**
     * Asks the notification service to open split screen.
     */
    public static void openSplitScreen(Context context) {
        context.startService(new Intent(context, NotificationService.class).setAction(ConstantValues.ACTION_SPLIT_SCREEN));
    }
}
