/*
 * Wraps one square ImageView, built from either a drawable resource id or a Drawable, and sized
 * from the qc_item_size dimension. getView hands out that single view, which is set once during
 * construction.
 */
package com.home.taskarou.menu.actions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.aiogestures.R;

public class PieItem {
	/**
	 * Assigned only through initPieItem, so it is never null after either constructor returns.
	 */
	private View mView;

    /**
     * Package-private, so only classes in this package, such as the shortcut enums, can build
     * items from resource ids.
     */
    PieItem(Context context, int resId, int level) {
        Resources res = context.getResources();
        // The dimension is truncated to whole pixels and used for both the minimum size and the
        // layout params, so the view asks for a size-by-size square, and FIT_XY stretches the
        // image to fill it.
        int size = (int) res.getDimension(R.dimen.qc_item_size);
        ImageView img = new ImageView(context);
        img.setImageResource(resId);
        img.setMinimumWidth(size);
        img.setMinimumHeight(size);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        initPieItem(img);
    }
    
    public PieItem(Context context, Drawable drawable, int level) {
        Resources res = context.getResources();
        int size = (int) res.getDimension(R.dimen.qc_item_size);
        ImageView img = new ImageView(context);
        img.setImageDrawable(drawable);
        img.setMinimumWidth(size);
        img.setMinimumHeight(size);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        initPieItem(img);
    }

    private void initPieItem(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

}
