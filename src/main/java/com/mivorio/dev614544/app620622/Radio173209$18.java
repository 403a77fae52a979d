/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173209$18 implements Runnable {
	final Radio173209 outer;

	Radio173209$18(Radio173209 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
