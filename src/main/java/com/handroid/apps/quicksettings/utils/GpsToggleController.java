package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.provider.Settings;

public class GpsToggleController extends ToggleController {

    public GpsToggleController(Context context) {
        super(context);
    }

    public boolean isGpsTurnedOn() {
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    boolean isTurnedOn() {
        return isGpsTurnedOn();
    }
}
