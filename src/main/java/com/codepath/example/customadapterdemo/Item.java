/*
 * Holds a settings row's display name and unit suffix, and builds the default list of seven edge
 * settings in a fixed order.
 */
package com.codepath.example.customadapterdemo;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;

import java.util.ArrayList;

public class Item {
   public String name;
   public String value;
 
   public Item(String name, String value) {
       this.name = name;
       this.value = value;
   }
 
   // Initialize with the default settings entries
   public static ArrayList<Item> getItem() {
       // Each name must equal the string resource EdgeSeekbarAdapter compares against, since it
       // picks preference keys by name; the suffix it shows also comes from the name, not from
       // value.
       ArrayList<Item> items = new ArrayList<Item>();
       items.add(new Item(AppContext.getAppContext().getString(R.string.opacity), "%"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.corner_size), "px"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.edge_sensitivity), "px"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.edge_length), "px"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.horizontal_offset), "%"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.vertical_offset), "%"));
       items.add(new Item(AppContext.getAppContext().getString(R.string.swipe_distance), "px"));
       return items;
   }
}
