package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Screen and theme lookups shared by the screens and their layouts. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** True on large and extra large screens. */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The screen width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The resource a theme attribute points at, such as the toolbar's theme; 0 when unset. */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context themed by a theme resource, to read that theme's colours. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of controls and text in the theme: its primary text colour. */
	public static int getControlColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/** The theme's accent colour, which stands out against its controls; the fallback when unset. */
	public static int getAccentColor(Context themed, int fallback) {
		return getColor(themed, R.attr.colorAccent, fallback);
	}

	private static int getColor(Context themed, int attr, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
