/*
 * Shows one seek bar row per edge setting and saves each moved value in the default
 * SharedPreferences. getView tags the bar with the item name, reads the stored value under the
 * matching key, converts it to the bar's scale and shows it; seekBarValue snaps a move down to a
 * multiple of ten, converts it back, saves it and posts the label update. The fields newValue,
 * newText and newTextView are shared by all rows, so they hold only the most recent row's work.
 */
package com.codepath.example.customadapterdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;
import com.home.taskarou.common.ConstantValues;

import java.util.ArrayList;

public class EdgeSeekbarAdapter extends ArrayAdapter<Item> {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Item mItem;
	private Context mContext;
	private int newValue;
	private String newText;
	private Handler mHandler;
	private TextView newTextView;
	private int ratio;
	private static final String TAG = "EdgeSeekbarAdapter";
	@SuppressLint("CommitPrefEdits")
	public EdgeSeekbarAdapter(Context context, ArrayList<Item> items) {
	   super(context, 0, items);
	   prefs = PreferenceManager.getDefaultSharedPreferences(context);
	   editor = prefs.edit();
	   
	   mContext = context;
	   mHandler = new Handler();
	   // Divisor between the stored swipe distance in pixels and the bar value; it grows with the
	   // shorter screen side and, through the max with 10 and the final division by 10, is never
	   // below 1.
	   ratio =  Math.max(Math.round((Math.min(Common.getScreenWidth(context),
			         Common.getScreenHeight(context))/4)/100)*10, 10)/10;
	}
	
	private static int addAlpha(String originalColor, double alpha) {
	    // maps alpha 0-100 to a hex alpha 0-250 in front of the color; 0 gives 0

        if (alpha == 0) {
        	alpha = 0;
        } else {

        	// Example: alpha 60 gives 150, hex 96, so "#888888" becomes "#96888888" before
        	// parsing; alpha 4 gives 10, hex a, padded to 0a so the string keeps two alpha digits.
        	alpha = 2.5*alpha;
        	String alphaHex = Long.toHexString(Math.round(alpha));
        	if(alphaHex.length() == 1) {
        		alphaHex = "0" + alphaHex;
        	}
        	originalColor = originalColor.replace("#", "#" + alphaHex);
        	alpha = Color.parseColor(originalColor);
        }
	    return (int) Math.round(alpha);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   // Get the data item for this position
	   mItem = getItem(position);    
	   
	   if (convertView == null) {
	      convertView = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_item, parent, false);
	   }
	   final TextView tvValue = (TextView) convertView.findViewById(R.id.transparency_text);
	   SeekBar itemSeekBar = (SeekBar) convertView.findViewById(R.id.transparency_bar);
	   TextView tvTitle = (TextView) convertView.findViewById(R.id.transparency_title);
	   String endString = "px";
	   boolean isOpacity = mItem.name.equals(mContext.getString(R.string.opacity));
	   boolean isCorner = mItem.name.equals(mContext.getString(R.string.corner_size));
	   boolean isThickness = mItem.name.equals(mContext.getString(R.string.edge_sensitivity));
	   boolean isEdgeLength = mItem.name.equals(mContext.getString(R.string.edge_length));
	   boolean isHorizontal = mItem.name.equals(mContext.getString(R.string.horizontal_offset));
	   boolean isVertical = mItem.name.equals(mContext.getString(R.string.vertical_offset));
	   boolean isSwipeDistance = mItem.name.equals(mContext.getString(R.string.swipe_distance));
	   tvTitle.setText(mItem.name);
	   // The tag carries the item name into the listener, so seekBarValue can tell which
	   // preference the bar edits.
	   itemSeekBar.setTag(mItem.name);
	   if (isOpacity) {
		   newValue = prefs.getInt("myTransparency", 100);
	   } else if (isCorner) {
		   // The corner size is stored at 1.5 times the bar value, so it is divided back here: 30
		   // stored shows as 20. A zero shows as 1, the smallest value seekBarValue saves.
		   newValue = (int) (prefs.getInt("myCorner", ConstantValues.DEFAULT_CORNER_THICKNESS)/1.5);
		   if(newValue == 0)
			   newValue = 1;
	   } else if (isThickness) {
		   newValue = prefs.getInt("myThickness", ConstantValues.DEFAULT_EDGES_THICKNESS);
		   if(newValue == 0)
			   newValue = 1;
	   } else if (isEdgeLength) {
		   newValue = prefs.getInt("myHeight", 25);
		   if(newValue == 0)
			   newValue = 1;
	   } else if (isHorizontal) {
		   newValue = prefs.getInt("myHorizontalOffset", 50);
	   } else if (isVertical) {
		   newValue = prefs.getInt("myVerticalOffset", 50);
	   } else if (isSwipeDistance) {
		   // Stored in pixels and divided by ratio for the bar: with ratio 2, 60 stored shows as
		   // 30.
		   newValue = prefs.getInt("swipe_distance", 30)/ratio;
	   }

	   if(isOpacity || isEdgeLength || isHorizontal || isVertical)
		   endString = "%";
	   // The listener is set after the stored value is shown, so showing it does not save it again.
	   itemSeekBar.setOnSeekBarChangeListener(null);
	   itemSeekBar.setProgress(newValue);
	   itemSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
		   @Override
		   public void onStopTrackingTouch(SeekBar seekBar) {
		   	
		   }
		   
		   @Override
		   public void onStartTrackingTouch(SeekBar seekBar) {
		   	
		   }
		   
		   @Override
		   public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			seekBarValue(tvValue, seekBar, progress);
		   }
		});
	   newText = String.valueOf(newValue).concat(endString);
	   // Offsets are stored with 50 as the centre and shown as the signed distance from it, so a
	   // stored 70 reads "20%".
	   if(isHorizontal) {
		   tvValue.setText(String.valueOf(prefs.getInt("myHorizontalOffset", 50) - 50).concat("%"));
	   } else if (isVertical) {
		   tvValue.setText(String.valueOf(prefs.getInt("myVerticalOffset", 50) - 50).concat("%"));
	   } else {
	   	tvValue.setText(newText);
	   }
	   return convertView;
	}
	
	private void seekBarValue(TextView tvValue, SeekBar seekBar, int progress) {
		newTextView = tvValue;
		// Integer division rounds down, so progress 37 gives 30. setProgress(30) fires
		// onProgressChanged again with 30; that inner call passes the multiple-of-ten check and
		// saves, while the outer call with 37 saves nothing.
		newValue = Math.round((progress/10))*10;
		seekBar.setProgress(newValue);
		String endString = "px";
		int oldColor;
		
		if(progress%10 == 0) {
			String tag = seekBar.getTag().toString();
			boolean isOpacity = tag.equals(mContext.getString(R.string.opacity));
			boolean isCorner = tag.equals(mContext.getString(R.string.corner_size));
			boolean isThickness = tag.equals(mContext.getString(R.string.edge_sensitivity));
			boolean isEdgeLength = tag.equals(mContext.getString(R.string.edge_length));
			boolean isHorizontal = tag.equals(mContext.getString(R.string.horizontal_offset));
			boolean isVertical = tag.equals(mContext.getString(R.string.vertical_offset));
			boolean isSwipeDistance = tag.equals(mContext.getString(R.string.swipe_distance));
			if(isOpacity || isEdgeLength || isHorizontal || isVertical)
				endString = "%";
			if(isOpacity) {
				// Besides the percentage, the grey colour carrying that alpha is saved under
				// myColor.
				oldColor = addAlpha("#888888", newValue);
				editor.putInt("myTransparency", newValue).apply();
				editor.putInt("myColor", oldColor).apply();
			} else if (isCorner) {
				newValue = (int) (newValue*1.5);
				if(newValue == 0)
					newValue = 1;
				editor.putInt("myCorner", newValue).apply();
			} else if (isThickness) {
				if(newValue == 0)
					newValue = 1;
				editor.putInt("myThickness", newValue).apply();
			} else if (isEdgeLength) {
				if(newValue == 0)
					newValue = 1;
				editor.putInt("myHeight", newValue).apply();
			} else if (isHorizontal) {
				editor.putInt("myHorizontalOffset", newValue).apply();
				newValue = newValue - 50;
			} else if (isVertical) {
				editor.putInt("myVerticalOffset", newValue).apply();
				newValue = newValue - 50;
			} else if (isSwipeDistance) {
				// Bar steps become pixels through ratio; when diagonal_swipe and tablet_ui are
				// both on, distances under 50 gain 50, so ratio 2 and bar 20 save 90 instead of
				// 40, and the label shows 45.
				newValue = newValue*ratio;
				if(newValue < 50) {
					if (prefs.getBoolean("diagonal_swipe", false) 
							&& prefs.getBoolean("tablet_ui", false)) {
						newValue = newValue+50;
					}
				}
				editor.putInt("swipe_distance", newValue).apply();
				// Shown as pixels divided by ratio, the same as when the list is built.
				newValue = newValue/ratio;
			}
			newText = String.valueOf(newValue).concat(endString);
			// The label is set by a post 10 ms later that replaces any pending one, so a fast drag
			// sets the text once, using newTextView and newText as they are when it runs.
			if (!tvValue.getText().equals(newText)) {
				mHandler.removeCallbacks(textRunnable);
				mHandler.postDelayed(textRunnable, 10);
			}
		}
	}

	Runnable textRunnable = new UpdateTextRunnable();
	class UpdateTextRunnable implements Runnable {

		public UpdateTextRunnable() {
			
		}
		@Override
		public void run() {
			newTextView.setText(newText);
		}
		
	}
}
