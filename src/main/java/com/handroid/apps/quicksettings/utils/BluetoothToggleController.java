package com.handroid.apps.quicksettings.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class BluetoothToggleController extends ToggleController {

    private final BluetoothAdapter mAdapter;

    public BluetoothToggleController(Context context) {
        super(context);
        // This is null on devices without Bluetooth. Every method below checks for that before
        // touching the adapter.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * One of BluetoothAdapter.STATE_*; a device without Bluetooth is always off.
     */
    public int getBluetoothState() {
        return mAdapter == null ? BluetoothAdapter.STATE_OFF : mAdapter.getState();
    }

    public boolean isBluetoothTurnedOn() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void enableBluetooth() {
        // The request is asynchronous. While the state passes through STATE_TURNING_ON, isChanging
        // keeps the buttons disabled.
        if (mAdapter != null) mAdapter.enable();
    }

    public void disableBluetooth() {
        if (mAdapter != null) mAdapter.disable();
    }

    @Override
    boolean isTurnedOn() {
        return isBluetoothTurnedOn();
    }

    @Override
    boolean isChanging() {
        // STATE_ON and STATE_OFF count as settled, and so does a missing adapter.
        int state = getBluetoothState();
        return state == BluetoothAdapter.STATE_TURNING_ON || state == BluetoothAdapter.STATE_TURNING_OFF;
    }
}
