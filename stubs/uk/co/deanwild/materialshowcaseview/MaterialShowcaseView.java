/*
 * Small replacement for the MaterialShowcaseView library, which no package registry serves: shows
 * a hint text with a dismiss button next to a target view, once per id when singleUse is set.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MaterialShowcaseView {

    private static final String PREFS_NAME = "material_showcaseview_prefs";

    public static class Builder {
        private final Activity mActivity;
        private View mTarget;
        private String mDismissText;
        private String mContentText;
        private int mDelay;
        private String mSingleUseId;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTarget(View target) {
            mTarget = target;
            return this;
        }

        public Builder setDismissText(String dismissText) {
            mDismissText = dismissText;
            return this;
        }

        public Builder setContentText(String contentText) {
            mContentText = contentText;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            mDelay = delayMillis;
            return this;
        }

        public Builder singleUse(String showcaseId) {
            mSingleUseId = showcaseId;
            return this;
        }

        /**
         * Shows the hint beside the target once the dialog holding it is on screen.
         */
        public PopupWindow show(Dialog dialog) {
            SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (mSingleUseId != null && prefs.getBoolean(mSingleUseId, false)) {
                return null;
            }
            LinearLayout content = new LinearLayout(mActivity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.argb(230, 0, 77, 64));
            content.setPadding(24, 24, 24, 24);
            TextView text = new TextView(mActivity);
            text.setText(mContentText);
            text.setTextColor(Color.WHITE);
            content.addView(text);
            Button dismiss = new Button(mActivity);
            dismiss.setText(mDismissText);
            content.addView(dismiss);
            final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            if (mSingleUseId != null) {
                prefs.edit().putBoolean(mSingleUseId, true).apply();
            }
            mTarget.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mTarget.getWindowToken() != null) {
                        popup.showAsDropDown(mTarget);
                    }
                }
            }, mDelay);
            return popup;
        }
    }
}
