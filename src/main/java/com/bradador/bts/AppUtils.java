package com.bradador.bts;

import android.content.Context;

/** The app's name, for texts such as the share fallback. */
public final class AppUtils {
	private AppUtils() {
	}

	/** The string resource of the app's label, 0 when the label is a literal. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from getAppNameResId's id; the label itself when the id is 0 or -1. */
	public static String getAppName(Context context, int nameResId) {
		if (nameResId > 0) {
			return context.getString(nameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
