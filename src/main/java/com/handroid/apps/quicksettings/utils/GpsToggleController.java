package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.provider.Settings;

public class GpsToggleController extends ToggleController {

    public GpsToggleController(Context context) {
        super(context);
    }

    /**
     * On only for the modes that use GPS; battery saving (network location only) counts as off.
     */
    public boolean isGpsTurnedOn() {
        // A missing setting reads as LOCATION_MODE_OFF.
        int mode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        // Battery saving mode returns false here, even though location is on.
        return mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    @Override
    boolean isTurnedOn() {
        return isGpsTurnedOn();
    }
}
