/*
 * Contract for a menu entry that supplies its pie view and its display label from a Context.
 */
package com.home.taskarou.menu.actions;

import android.content.Context;

public interface MenuAction {

    PieItem getPieItem(Context context);

    String getLabel(Context context);
}
