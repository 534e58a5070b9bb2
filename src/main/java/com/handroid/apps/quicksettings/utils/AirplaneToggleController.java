package com.handroid.apps.quicksettings.utils;

import android.content.Context;

import com.home.taskarou.common.Common;

/**
 * Shows the airplane mode state; CommonAction.toggleAirplane changes it.
 */
public class AirplaneToggleController extends ToggleController {

    public AirplaneToggleController(Context context) {
        super(context);
    }

    /**
     * There is no isChanging override, so the airplane buttons are never disabled.
     */
    @Override
    boolean isTurnedOn() {
        return Common.isAirplaneTurnedOn(mContext);
    }
}
