/*
 * Converts dp and sp values to pixels with the display metrics.
 */
package com.pribelio.supercleanmaster.widget.circleprogress;

import android.content.res.Resources;

public class Utils {

    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // The 0.5 rounds when the result is truncated: 10dp at density 2 gives 20.5.
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp) {
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }
}
