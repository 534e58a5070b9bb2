/*
 * Holds three static, mutable string lists for link, name and icon entries, shared across the
 * whole process.
 */
package com.alvovan.aiogestures;

import java.util.ArrayList;

public class AdData
{
    public static ArrayList<String> data_more_app_link = new ArrayList<>();
    public static ArrayList<String> data_more_app_name = new ArrayList<>();
    public static ArrayList<String> data_more_app_icon = new ArrayList<>();
}
