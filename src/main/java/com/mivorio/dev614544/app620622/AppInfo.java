package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.util.TypedValue;

/** The app's name and colour, for the texts a screen shares. */
public final class AppInfo {

	private AppInfo() {
	}

	/** The theme's accent colour, -1 when it has none. */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true) ? value.data : -1;
	}

	/** The app's name; the accent colour a screen passes does not change it. */
	public static String getAppName(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
