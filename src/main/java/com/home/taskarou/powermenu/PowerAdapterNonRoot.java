/*
 * Supplies the rows of a quick action list: power, screenshot, full screen and sound, plus
 * flashlight when CommonAction.hasFlashlight is true. The constructor builds parallel arrays of
 * titles, icons and second-line status texts, so all three must keep the same length and order.
 * When the adapter is created with isLocked, getView strikes through the screenshot row and
 * disables it. A Handler callback lifts this once 5000 ms have passed since the home press time
 * from TaskarouService. A second callback refreshes the list 500 ms after construction.
 */
package com.home.taskarou.powermenu;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.CommonAction;
import com.home.taskarou.service.TaskarouService;

public class PowerAdapterNonRoot extends BaseAdapter {

    /**
     * Row titles. getCount and getItem read this array, so its length sets the row count: 5 with a
     * flashlight and 4 without.
     */
    private String[] listItemsFirstRow;
    /**
     * Status text under each title. An empty string hides the second line in getView.
     */
    private String[] listItemsSecondRow;
    
    /**
     * Icon ids indexed by row position, in the same order as the titles.
     */
    private int[] iconArray;
    private Context mContext;
    /**
     * Cleared by ClearTextFlagRunnable, so getView stops disabling the screenshot row once the
     * delay has passed.
     */
    private boolean isLocked;
    /**
     * True while the screenshot row is struck through; isEnabled reads it to refuse taps on that
     * row.
     */
    boolean screenshotDisabled;
    private Handler mHandler;
    /**
     * The screenshot title view that was last struck through, whose flag the delayed runnable
     * clears.
     */
    private TextView tv;

    private Runnable lightTextRunnable = new ClearTextFlagRunnable();
    private Runnable notifyRunnable = new NotifyDataSetChangedRunnable();

    public PowerAdapterNonRoot(Context context, boolean isLocked) {
        this.isLocked = isLocked;
        mContext = context;
        mHandler = new Handler();
        if (CommonAction.hasFlashlight(context))
            listItemsFirstRow = new String[] {
                    context.getString(R.string.power),
                    context.getString(R.string.screen_shot),
                    context.getString(R.string.full_screen),
                    context.getString(R.string.sound),
                    context.getString(R.string.flashlight) };
        else
            listItemsFirstRow = new String[] {
                    context.getString(R.string.power),
                    context.getString(R.string.screen_shot),
                    context.getString(R.string.full_screen),
                    context.getString(R.string.sound) };
        // The mute state picks the mute or sound icon for position 3. It is read only here, so the
        // icon does not follow later changes until a new adapter is built.
        if (CommonAction.hasFlashlight(context)) {
            if (Common.isMute(mContext)) {
                iconArray = new int[] { R.drawable.shortcut_powermenu,
                        R.drawable.shortcut_screenshot,
                        R.drawable.shortcut_fullscreen,
                        R.drawable.shortcut_mute, R.drawable.shortcut_torch };
            } else {
                iconArray = new int[] { R.drawable.shortcut_powermenu,
                        R.drawable.shortcut_screenshot,
                        R.drawable.shortcut_fullscreen,
                        R.drawable.shortcut_sound, R.drawable.shortcut_torch };
            }
        } else {
            if (Common.isMute(mContext)) {
                iconArray = new int[] { R.drawable.shortcut_powermenu,
                        R.drawable.shortcut_screenshot,
                        R.drawable.shortcut_fullscreen,
                        R.drawable.shortcut_mute };
            } else {
                iconArray = new int[] { R.drawable.shortcut_powermenu,
                        R.drawable.shortcut_screenshot,
                        R.drawable.shortcut_fullscreen,
                        R.drawable.shortcut_sound };
            }
        }
        // Inserts off into the sound text when Common.isMute is true, and on otherwise.
        final String mobileSilent = String.format(
                mContext.getString(R.string.sound_is_), Common.isMute(mContext) ? context.getString(R.string.off)
                        : context.getString(R.string.on));
        // Reports full screen as off when Common.isBarVisible is true, and on otherwise.
        final String fullScreenText = String.format(
                mContext.getString(R.string.full_screen_mode_is_), Common.isBarVisible(context) ? context.getString(R.string.off)
                        : context.getString(R.string.on));
        // Empty entries for power, screenshot and flashlight hide their second line.
        if (CommonAction.hasFlashlight(context))
            listItemsSecondRow = new String[] { "", "", fullScreenText, mobileSilent, "" };
        else
            listItemsSecondRow = new String[] { "", "", fullScreenText, mobileSilent };
        // Removing first leaves at most one pending refresh from this runnable.
        mHandler.removeCallbacks(notifyRunnable);
        mHandler.postDelayed(notifyRunnable, 500);
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 1 is the screenshot row in both layouts.
        if(position == 1 && screenshotDisabled)
            return false;
        else
            return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        return listItemsFirstRow.length;
    }

    @Override
    public Object getItem(int position) {
        return listItemsFirstRow[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.global_actions_item, null);
        }
        convertView.setAlpha(200);
        ImageView image = (ImageView) convertView.findViewById(R.id.icon);
        image.setImageResource(iconArray[position]);

        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
        text1.setText(listItemsFirstRow[position]);
        // Clears any strike-through left on a recycled view before deciding again for this
        // position.
        text1.setPaintFlags(text1.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);;
        // Also compares the title text, so a recycled view at position 1 is struck only when it
        // shows the screenshot label.
        if(position == 1 && text1.getText().equals(mContext.getString(R.string.screen_shot))){
            // The home press time is subtracted from SystemClock.uptimeMillis, so it must be on
            // the same clock for the delay below to come out right.
            long waitTime = SystemClock.uptimeMillis() - TaskarouService.getHomePressedTime();
            if(isLocked){
                screenshotDisabled = true;
                tv = text1;
                tv.setPaintFlags(text1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The strike-through is lifted 5000 ms after home. For example, 3000 ms since
                // home leaves 2000 ms. At 5000 ms or more it is lifted at once.
                mHandler.removeCallbacks(lightTextRunnable);
                mHandler.postDelayed(lightTextRunnable, Math.max(0, 5000 - waitTime));
            }
        }

        // This local tv shadows the field, which keeps pointing at the screenshot title.
        TextView tv = (TextView) convertView.findViewById(R.id.text2);
        if (listItemsSecondRow[position].isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(listItemsSecondRow[position]);
            tv.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class ClearTextFlagRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing if getView never struck a title, so the flags stay as they are.
            if (tv != null) {
                // Clearing isLocked stops later getView calls from striking the title again.
                isLocked = false;
                screenshotDisabled = false;
                tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    
    /**
     * Posted once from the constructor. It asks the list to rebuild its rows with the current
     * arrays and flags.
     */
    class NotifyDataSetChangedRunnable implements Runnable {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    }
}
