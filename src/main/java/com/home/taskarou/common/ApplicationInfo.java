package com.home.taskarou.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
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
    private String applicationTitle;
    ComponentName mComponentName;
    private Drawable mIcon;
    private Intent launchIntent;

    /**
     * Returns null only when the component cannot be resolved either as an activity or as an icon
     * source; callers must check for it.
     */
    public static ApplicationInfo getApplicationInfo(ComponentName componentname, Context context) {
        PackageManager packagemanager = context.getPackageManager();
        ApplicationInfo applicationinfo = new ApplicationInfo();
        Drawable Icon;
        try {
            ActivityInfo activityinfo = packagemanager.getActivityInfo(componentname, 0);
            applicationinfo.applicationTitle = activityinfo.loadLabel(packagemanager).toString();
            Icon = Common.getFullResIcon(activityinfo, packagemanager);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                Icon = packagemanager.getActivityIcon(componentname);
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }
        }
        applicationinfo.setIcon(context.getResources(), Icon);
        applicationinfo.setLaunchIntent(componentname);
        return applicationinfo;
    }

    /**
     * The label is loaded before the null check below, so a null activityinfo throws here rather
     * than falling back.
     */
    public static ApplicationInfo getApplicationInfo(ActivityInfo activityinfo, Context context) {
        PackageManager packagemanager = context.getPackageManager();
        ApplicationInfo applicationinfo = new ApplicationInfo();
        applicationinfo.applicationTitle = activityinfo.loadLabel(packagemanager).toString();
        Drawable Icon = null;
        try {
            if (activityinfo != null)
                Icon = Common.getFullResIcon(activityinfo, packagemanager);
        } catch (Exception exception) {
            Icon = null;
            exception.printStackTrace();
        }
        // Falls back to a bundled drawable so mIcon is never null for entries built from an
        // ActivityInfo.
        if (Icon != null)
            applicationinfo.setIcon(context.getResources(), Icon);
        else
            applicationinfo.setIcon(context.getResources(), context.getResources().getDrawable(R.drawable.zeropixel64));
        applicationinfo.setLaunchIntent(new ComponentName(activityinfo.packageName, activityinfo.name));
        return applicationinfo;
    }

    final void setLaunchIntent(ComponentName componentname) {
        mComponentName = componentname;
        launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(componentname);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Scales the drawable to the app drawer dimensions, keeping its aspect ratio; a drawable
     * already at that size is stored as is.
     */
    public void setIcon(Resources resources, Drawable start_Drawable) {
        int icon_Width = (int) resources.getDimension(R.dimen.appDrawerWidth);
        int icon_Height = (int) resources.getDimension(R.dimen.appDrawerHeight);
        int old_width = start_Drawable.getIntrinsicWidth();
        int old_height = start_Drawable.getIntrinsicHeight();
        // A PaintDrawable reports the size it is given, so it is forced to the target size;
        // old_width and old_height were read before this.
        if (start_Drawable instanceof PaintDrawable) {
            PaintDrawable paintdrawable = (PaintDrawable) start_Drawable;
            paintdrawable.setIntrinsicWidth(icon_Width);
            paintdrawable.setIntrinsicHeight(icon_Height);
        }
        if (icon_Width > 0 && icon_Height > 0 && (icon_Width != old_width || icon_Height != old_height)) {
            // Example: a 96x48 icon with a 64x64 target gives ratio 2.0, so the height becomes 32
            // and the result is 64x32.
            float ratio = (float) old_width / (float) old_height;
            if (old_width > old_height)
                icon_Height = (int) ((float) icon_Width / ratio);
            else if (old_height > old_width)
                icon_Width = (int) ((float) icon_Height * ratio);
            // Keeps both sides at least 1, since createBitmap rejects zero sizes.
            if (icon_Width < 1) icon_Width = 1;
            if (icon_Height < 1) icon_Height = 1;
            Bitmap bitmap = Bitmap.createBitmap(icon_Width, icon_Height, start_Drawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(4, 0));
            Rect rect = new Rect();
            // The caller's bounds are saved and restored because the same drawable may be shared
            // and drawn elsewhere.
            rect.set(start_Drawable.getBounds());
            start_Drawable.setBounds(0, 0, icon_Width, icon_Height);
            start_Drawable.draw(canvas);
            start_Drawable.setBounds(rect);
            start_Drawable = new BitmapDrawable(resources, bitmap);
        }
        mIcon = start_Drawable;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ApplicationInfo))
            return false;
        ApplicationInfo applicationinfo = (ApplicationInfo) obj;
        boolean matchingTitles;
        if (applicationTitle != null)
            matchingTitles = applicationTitle.equals(applicationinfo.applicationTitle);
        else
            matchingTitles = applicationinfo.applicationTitle == null;
        // Two entries are equal when their titles match (both null counts) and their launch class
        // names match; the package is not compared.
        if (matchingTitles && launchIntent.getComponent().getClassName().equals(applicationinfo.launchIntent.getComponent().getClassName()))
            return true;
        return false;
    }

    /**
     * Orders by title; throws if either title is null.
     */
    public int compareTo(ApplicationInfo applicationinfo) {
        return applicationTitle.compareTo(applicationinfo.applicationTitle);
    }

    public int hashCode() {
        int titleHash;
        if (applicationTitle == null)
            titleHash = 0;
        else
            titleHash = applicationTitle.hashCode();
        // Uses the same fields as equals so equal entries hash alike.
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
