/*
 * Wraps one launchable activity as a menu entry: its title, an icon rescaled to the app drawer
 * size, and a launcher intent aimed at its component. Both static factories look the activity up
 * through the PackageManager, then call setIcon and setLaunchIntent to fill the fields that
 * getIcon, getPieItem, equals and hashCode read later. Equality and hashing use the title together
 * with the target class name, while ordering uses the title alone.
 */
package com.home.taskarou.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import com.alvovan.aiogestures.R;
import com.home.taskarou.menu.actions.MenuAction;
import com.home.taskarou.menu.actions.PieItem;

/*****************************************************************************
 * A launchable activity with its title and an icon scaled to the app drawer
 * size, usable as a menu action.
 *****************************************************************************/
public class ApplicationInfo extends android.content.pm.ApplicationInfo implements Comparable<ApplicationInfo>, MenuAction {
    /**
     * Activity label. It stays null when the ComponentName factory falls back to getActivityIcon,
     * and equals and hashCode treat null as a value of its own.
     */
    private String applicationTitle;
    ComponentName mComponentName;
    private Drawable mIcon;
    private Intent launchIntent;

    /**
     * Returns null only when both the activity lookup and the getActivityIcon fallback throw
     * NameNotFoundException. If only the first lookup fails, the result has an icon and an intent
     * but a null title.
     */
    public static ApplicationInfo getApplicationInfo(ComponentName componentName, Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        Drawable icon;
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
            applicationInfo.applicationTitle = activityInfo.loadLabel(packageManager).toString();
            icon = Common.getFullResIcon(activityInfo, packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                icon = packageManager.getActivityIcon(componentName);
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }
        }
        applicationInfo.setIcon(context.getResources(), icon);
        applicationInfo.setLaunchIntent(componentName);
        return applicationInfo;
    }

    /**
     * The label is loaded before the null check below, so a null activityInfo throws here rather
     * than falling back.
     */
    public static ApplicationInfo getApplicationInfo(ActivityInfo activityInfo, Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.applicationTitle = activityInfo.loadLabel(packageManager).toString();
        // The icon stays null when getFullResIcon throws, so the check below handles both a
        // failure and a null result.
        Drawable icon = null;
        try {
            if (activityInfo != null)
                icon = Common.getFullResIcon(activityInfo, packageManager);
        } catch (Exception exception) {
            icon = null;
            exception.printStackTrace();
        }
        // Either branch ends in setIcon, so the stored icon is always scaled. When there is no
        // icon, R.drawable.zeropixel64 is scaled in its place.
        if (icon != null)
            applicationInfo.setIcon(context.getResources(), icon);
        else
            applicationInfo.setIcon(context.getResources(), context.getResources().getDrawable(R.drawable.zeropixel64));
        applicationInfo.setLaunchIntent(new ComponentName(activityInfo.packageName, activityInfo.name));
        return applicationInfo;
    }

    /**
     * Builds a MAIN plus LAUNCHER intent for the component. FLAG_ACTIVITY_NEW_TASK lets it be
     * started from a non-activity Context.
     */
    final void setLaunchIntent(ComponentName componentName) {
        mComponentName = componentName;
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(componentName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Fits the drawable into the appDrawerWidth by appDrawerHeight box, keeping its aspect ratio,
     * by drawing it into a new bitmap. The drawable is stored unchanged when its size already
     * matches the box or when either box dimension is not positive.
     */
    public void setIcon(Resources resources, Drawable drawable) {
        int iconWidth = (int) resources.getDimension(R.dimen.appDrawerWidth);
        int iconHeight = (int) resources.getDimension(R.dimen.appDrawerHeight);
        int oldWidth = drawable.getIntrinsicWidth();
        int oldHeight = drawable.getIntrinsicHeight();
        // A PaintDrawable reports the size it is given, so it is forced to the target size;
        // oldWidth and oldHeight were read before this.
        if (drawable instanceof PaintDrawable) {
            PaintDrawable paintDrawable = (PaintDrawable) drawable;
            paintDrawable.setIntrinsicWidth(iconWidth);
            paintDrawable.setIntrinsicHeight(iconHeight);
        }
        // Example with a 48x48 box and a 96x64 icon: the ratio is 1.5 and the width is larger, so
        // the height becomes 48 / 1.5 = 32 and the bitmap is 48x32. A square icon, or one
        // reporting -1 for both sizes, gets the full box.
        if (iconWidth > 0 && iconHeight > 0 && (iconWidth != oldWidth || iconHeight != oldHeight)) {
            float ratio = (float) oldWidth / (float) oldHeight;
            if (oldWidth > oldHeight)
                iconHeight = (int) ((float) iconWidth / ratio);
            else if (oldHeight > oldWidth)
                iconWidth = (int) ((float) iconHeight * ratio);
            // createBitmap rejects a zero size, which a very wide or tall icon could otherwise
            // produce through the ratio.
            if (iconWidth < 1) iconWidth = 1;
            if (iconHeight < 1) iconHeight = 1;
            // Only a fully opaque drawable gets RGB_565; anything else needs the alpha channel of
            // ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0));
            Rect rect = new Rect();
            // The drawable's own bounds are saved and restored around the draw, so the passed
            // object keeps them. Only the new BitmapDrawable is stored.
            rect.set(drawable.getBounds());
            drawable.setBounds(0, 0, iconWidth, iconHeight);
            drawable.draw(canvas);
            drawable.setBounds(rect);
            drawable = new BitmapDrawable(resources, bitmap);
        }
        mIcon = drawable;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    /**
     * Two entries match when their titles are equal, with two null titles counting as equal, and
     * their intents target the same class name. Package names are not compared.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ApplicationInfo))
            return false;
        ApplicationInfo applicationInfo = (ApplicationInfo) obj;
        boolean matchingTitles;
        if (applicationTitle != null)
            matchingTitles = applicationTitle.equals(applicationInfo.applicationTitle);
        else
            matchingTitles = applicationInfo.applicationTitle == null;
        if (matchingTitles && launchIntent.getComponent().getClassName().equals(applicationInfo.launchIntent.getComponent().getClassName()))
            return true;
        return false;
    }

    /**
     * Orders by title using String.compareTo, which is case-sensitive.
     */
    public int compareTo(ApplicationInfo applicationInfo) {
        return applicationTitle.compareTo(applicationInfo.applicationTitle);
    }

    /**
     * Mixes the same two fields that equals compares, so equal entries hash alike. A null title
     * contributes 0 before the class name hash is added.
     */
    public int hashCode() {
        int titleHash;
        if (applicationTitle == null)
            titleHash = 0;
        else
            titleHash = applicationTitle.hashCode();
        String className = launchIntent.getComponent().getClassName();
        return titleHash * 31 + (className != null ? className.hashCode() : 0);
    }

    @Override
    public PieItem getPieItem(Context context) {
        return new PieItem(context, mIcon, 1);
    }

    @Override
    public String getLabel(Context context) {
        return applicationTitle;
    }
}
