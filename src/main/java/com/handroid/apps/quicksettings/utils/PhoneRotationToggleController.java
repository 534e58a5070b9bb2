package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.provider.Settings;

public class PhoneRotationToggleController extends ToggleController {

    public PhoneRotationToggleController(Context context) {
        super(context);
    }

    /**
     * The system's auto-rotation setting: 0 is off.
     */
    public int isPhoneRotationTurnedOn() {
        // A missing setting reads as 0, which is off. It returns an int, so callers compare it
        // with 0.
        return Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    public void setPhoneRotationState(boolean on) {
        // The value is stored as 1 or 0, the same values that isTurnedOn reads back.
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
    }

    @Override
    boolean isTurnedOn() {
        return isPhoneRotationTurnedOn() != 0;
    }
}
