package com.home.taskarou.menu.actions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Returns a new drawable of the same size and shape as src, with every opaque pixel painted in
     * the colour's RGB. The colour's alpha is left to the caller, and src is not changed.
     */
    public static Drawable colorize(Resources res, int color, Drawable src) {
        // mutate keeps setAlpha and setBounds below off src and off other drawables that share its
        // constant state.
        Drawable copy = src.getConstantState() != null ? src.getConstantState().newDrawable(res).mutate() : src;
        // A drawable with no intrinsic size reports -1. Its bounds are used instead, at least 1
        // px, because createBitmap rejects a size of 0.
        int width = copy.getIntrinsicWidth() > 0 ? copy.getIntrinsicWidth() : Math.max(1, src.getBounds().width());
        int height = copy.getIntrinsicHeight() > 0 ? copy.getIntrinsicHeight() : Math.max(1, src.getBounds().height());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        copy.setAlpha(255);
        copy.setBounds(0, 0, width, height);
        copy.draw(canvas);
        // SRC_IN keeps the drawn alpha and replaces the colour. With alpha forced to FF,
        // 0x80FF0000 paints full red at the icon's own alpha.
        canvas.drawColor(color | 0xFF000000, PorterDuff.Mode.SRC_IN);
        return new BitmapDrawable(res, bitmap);
    }
}
