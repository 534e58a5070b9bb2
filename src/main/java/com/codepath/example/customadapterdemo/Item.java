package com.codepath.example.customadapterdemo;

import com.alvovan.aiogestures.AppContext;
import com.alvovan.aiogestures.R;

import java.util.ArrayList;

/**
 * The name must match the string resources the adapter compares with, or the row does not load or
 * save its setting.
 */
public class Item {
   public String name;
   public String value;
 
   public Item(String name, String hometown) {
       this.name = name;
       this.value = hometown;
   }
 
   // Initialize with the default settings entries
   public static ArrayList<Item> getItem() {
       ArrayList<Item> users = new ArrayList<Item>();
       users.add(new Item(AppContext.getAppContext().getString(R.string.opacity), "%"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.corner_size), "px"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.edge_sensitivity), "px"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.edge_length), "px"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.horizontal_offset), "%"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.vertical_offset), "%"));
       users.add(new Item(AppContext.getAppContext().getString(R.string.swipe_distance), "px"));
       return users;
   }
}
