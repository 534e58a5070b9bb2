package com.alvovan.aiogestures;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds what a screen shows, for the tests.
 */
public class ScreensTestViews {

    public static List<ListView> lists(View view) {
        List<ListView> found = new ArrayList<>();
        if (view instanceof ListView && view.getId() == android.R.id.list) found.add((ListView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(lists(group.getChildAt(i)));
        }
        return found;
    }
}
