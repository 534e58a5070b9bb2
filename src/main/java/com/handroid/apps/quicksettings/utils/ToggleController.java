package com.handroid.apps.quicksettings.utils;

import android.content.Context;
import android.widget.Button;

import com.alvovan.aiogestures.R;

/**
 * Shows one setting's state on its quick-settings buttons: the label with "on" or "off", and the
 * button disabled while the state is changing.
 */
abstract class ToggleController {

    protected final Context mContext;
    /**
     * The arrays start empty, so doOnActivityResume does nothing before initToggleButton runs.
     */
    private Button[] mButtons = new Button[0];
    private CharSequence[] mLabels = new CharSequence[0];

    ToggleController(Context context) {
        mContext = context;
    }

    public void initToggleButton(Button[] buttons) {
        mButtons = buttons;
        mLabels = new CharSequence[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            // The plain labels are captured here. Every refresh then appends the state to these,
            // so a label stays "Wi-Fi\nOn" instead of growing. Call this once per set of buttons,
            // before the state has been appended.
            mLabels[i] = buttons[i].getText();
        }
        doOnActivityResume();
    }

    public void doOnActivityResume() {
        boolean on = isTurnedOn();
        String state = mContext.getString(on ? R.string.on : R.string.off);
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i].setText(mLabels[i] + "\n" + state);
            mButtons[i].setSelected(on);
            // Buttons are locked while the setting is switching.
            mButtons[i].setEnabled(!isChanging());
        }
    }

    abstract boolean isTurnedOn();

    boolean isChanging() {
        return false;
    }
}
