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

    /** The words that the TextViews under this view show, one line each. */
    public static String texts(View view) {
        // A TextView adds its text and a newline. Any other view adds nothing, so a tree with no
        // text gives "".
        String text = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) text += texts(group.getChildAt(i));
        }
        return text;
    }

    /**
     * These are the lists with the id android.R.id.list anywhere under this view, in depth-first
     * order.
     */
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
