package com.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells whether this is a debuggable build; logging is kept to such builds.
 */
public class Debuggable {
	private static boolean debuggable = false;

	public static void init(Context context) {
		debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean is() {
		return debuggable;
	}
}
