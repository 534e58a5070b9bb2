/*
 * Turns a menu action into a string key: enum shortcuts give their constant name, application
 * entries give a prefixed flattened component name, and anything else gives null.
 */
package com.home.taskarou.menu.actions;

import com.home.taskarou.common.ApplicationInfo;

public final class MenuActions {

	private static final String APPLICATION_INFO_PREFIX = "APP_INFO_";

	/**
	 * PieShortcutRoot is tested before PieShortcut, and both return bare name(), so a key such as
	 * HOME is the same string from either enum.
	 */
	public static String flattenMenuAction(MenuAction action) {
		if (action instanceof PieShortcutRoot)
			return ((PieShortcutRoot) action).name();
		else if (action instanceof ApplicationInfo) {
			return APPLICATION_INFO_PREFIX
					+ ((ApplicationInfo) action).getComponentName()
							.flattenToString();
		} else if (action instanceof PieShortcut) {
			return ((PieShortcut) action).name();
		} else {
			return null;
		}
	}

}
