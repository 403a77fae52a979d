/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173232$18 implements Runnable {
	Radio173232$18(Radio173232 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio173232 owner;
}
