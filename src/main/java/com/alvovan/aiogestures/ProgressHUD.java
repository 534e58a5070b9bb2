/*
 * Builds and shows a centred progress dialog through the static show method, and delays the
 * dialog's closing in dismiss.
 */
package com.alvovan.aiogestures;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.home.taskarou.common.Common;

public class ProgressHUD extends ProgressDialog {

    private ProgressHUD(Context context) { super(context); }

    public ProgressHUD(Context context, int theme) { super(context, theme); }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable) {

        ProgressHUD dialog = new ProgressHUD(context);

        // A null or empty message leaves the dialog without one.
        if (message != null && message.length() != 0)
            dialog.setMessage(message);

        dialog.setCancelable(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;

        // When indeterminate is false, the window type is changed to a system alert before the
        // dialog is shown.
        if (!indeterminate)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // A failure in show is printed and swallowed, so the caller still gets the dialog object
        // back.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void dismiss() {
        // Common.sleepThread(500) runs on whatever thread calls dismiss, before the dialog closes.
        Common.sleepThread(500);
        super.dismiss();
    }
}
