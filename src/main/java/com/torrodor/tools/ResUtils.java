package com.torrodor.tools;

import android.content.Context;

/**
 * Resource ids looked up by name at run time, for the module classes that name their layouts, ids
 * and styles as strings. 0 means no resource of that name and type.
 */
public class ResUtils {

	public static int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, name, "id");
	}

	public static int getStyleResIDByName(Context context, String name) {
		return getResIDByName(context, name, "style");
	}

	private static int getResIDByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
