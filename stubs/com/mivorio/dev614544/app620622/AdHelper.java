package com.mivorio.dev614544.app620622;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad. The screens call
 * it where they would load or refresh their content ad, and the ad strip stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a content ad into the layout; the strip is left empty. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Would refresh the ads when a screen comes back; there are none. */
	public static void refresh() {
	}
}
