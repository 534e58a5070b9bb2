package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiToggleController extends ToggleController {

    private final WifiManager mWifiManager;

    public WifiToggleController(Context context) {
        super(context);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void enableWifi() {
        // The request is asynchronous. While the state is ENABLING or DISABLING, isChanging
        // disables the buttons.
        mWifiManager.setWifiEnabled(true);
    }

    public void disableWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    @Override
    boolean isTurnedOn() {
        return isWifiEnabled();
    }

    @Override
    boolean isChanging() {
        int state = getWifiState();
        // The enabled, disabled and unknown states all count as settled, so the buttons stay
        // enabled in those states.
        return state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING;
    }
}
