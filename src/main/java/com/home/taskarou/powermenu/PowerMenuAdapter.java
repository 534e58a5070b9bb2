/*
 * Builds the six entries of a power menu, each pairing a label, an icon and an optional status
 * line held in three parallel arrays that the constructor fills once. The sixth entry is mobile
 * data when Common reports a mobile connection, and sound otherwise. Status texts are read from
 * the device state at construction time, so a new adapter is needed to show changed state. getView
 * binds one position from those arrays into a recycled row view.
 */
package com.home.taskarou.powermenu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.aiogestures.R;
import com.home.taskarou.common.Common;

import java.lang.reflect.Method;

public class PowerMenuAdapter extends BaseAdapter{
		
		/**
		 * The length of this array sets getCount, so iconArray and listItemsSecondRow must keep
		 * the same length and order.
		 */
		private String[] listItemsFirstRow;		
		private int[] iconArray;
		private String[] listItemsSecondRow;
		private Context mContext;
		
		public PowerMenuAdapter(Context context) {
			mContext = context;
			
			if (Common.hasMobileConnection(mContext)) {
				listItemsFirstRow =  new String[] { context.getString(R.string.power_off), context.getString(R.string.reboot), 
						context.getString(R.string.screen_shot), context.getString(R.string.full_screen), context.getString(R.string.airplane_mode), context.getString(R.string.mobile_data)};
				iconArray= new int[] {R.drawable.shortcut_powermenu, R.drawable.shortcut_sync, R.drawable.shortcut_screenshot, R.drawable.shortcut_expanded_desktop, R.drawable.shortcut_airplane_mode, R.drawable.shortcut_mobile_data};
			} else {
				listItemsFirstRow =  new String[] { context.getString(R.string.power_off), context.getString(R.string.reboot), 
						context.getString(R.string.screen_shot), context.getString(R.string.full_screen), context.getString(R.string.airplane_mode), context.getString(R.string.sound)};
				
				// In the sound variant the icon follows the current mute state: shortcut_mute when
				// muted, shortcut_sound otherwise.
				if (Common.isMute(mContext)) {
					iconArray= new int[] {R.drawable.shortcut_powermenu, R.drawable.shortcut_sync, R.drawable.shortcut_screenshot, R.drawable.shortcut_expanded_desktop, R.drawable.shortcut_airplane_mode, R.drawable.shortcut_mute};
				} else {
					iconArray= new int[] {R.drawable.shortcut_powermenu, R.drawable.shortcut_sync, R.drawable.shortcut_screenshot, R.drawable.shortcut_expanded_desktop, R.drawable.shortcut_airplane_mode, R.drawable.shortcut_sound};
				}

			}

			
			// Full screen is reported as on when Common says the bar is not visible, and as off
			// when it is visible.
			String fullScreenStatus = String.format(mContext.getString(R.string.full_screen_mode_is_), (Common.isBarVisible(context)) ? context.getString(R.string.off) : context.getString(R.string.on));		
			String airplaneStatus = "";
			String mobileSilentStatus = "";
			
			airplaneStatus = String.format(mContext.getString(R.string.airplane_mode_is_), (Common.isAirplaneTurnedOn(context)) ? context.getString(R.string.on) : context.getString(R.string.off));
			
			if (Common.hasMobileConnection(mContext)) {
				mobileSilentStatus = String.format(mContext.getString(R.string.mobile_data_is_), (getMobileDataEnabled(mContext)) ? context.getString(R.string.on) : context.getString(R.string.off));
			} else {
				// Sound is reported as off while muted and as on otherwise.
				mobileSilentStatus = String.format(mContext.getString(R.string.sound_is_), (Common.isMute(mContext)) ? context.getString(R.string.off) : context.getString(R.string.on));
			}
									
			// The first three entries get empty strings, which getView treats as having no status
			// line.
			listItemsSecondRow =  new String[] { "", "", "", fullScreenStatus, airplaneStatus, mobileSilentStatus };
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
				// A row is inflated only when there is no view to reuse; otherwise the recycled
				// row is rebound below.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.global_actions_item, null);
			}
			
			convertView.setAlpha(200);
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
		    icon.setImageResource(iconArray[position]); 
		    
		    TextView tv = (TextView)convertView.findViewById(R.id.text1);
		    tv.setText(listItemsFirstRow[position]);
		    
		    TextView tv2 = (TextView)convertView.findViewById(R.id.text2);
		    // Visibility is set in both branches because a reused row may still show the status
		    // line of the position it held before.
		    if (!listItemsSecondRow[position].isEmpty()) {
		    	tv2.setText(listItemsSecondRow[position]);
		    	tv2.setVisibility(View.VISIBLE);
		    } else {
		    	tv2.setVisibility(View.GONE); 	
		    }		    
		    
			return convertView;
		}
		
	    // Reads the mobile data state through the hidden ConnectivityManager method.
	    private boolean getMobileDataEnabled(Context context) throws SecurityException {
	    	// This stays false unless the reflective call succeeds, so any failure to look up,
	    	// access or invoke the method reads as mobile data off.
	    	boolean mobileDataEnabled = false;
	    	
	    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	
	    	try {
	    		// getDeclaredMethod searches only the runtime class of the manager, not its
	    		// superclasses.
	    		Method hiddenConnectivityManagerMethod = connectivityManager.getClass().getDeclaredMethod("getMobileDataEnabled");
	    		hiddenConnectivityManagerMethod.setAccessible(true);
	    		mobileDataEnabled = (boolean) hiddenConnectivityManagerMethod.invoke(connectivityManager);

	    	} catch (Exception e) { e.printStackTrace(); }
	    	
	    	return mobileDataEnabled;
	    }
	    
	}
