/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Radio173222 instance as the Context.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173222$18 implements Runnable {
	final Radio173222 outer;

	@Override
	final public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

	Radio173222$18(Radio173222 radio) {
		outer = radio;
	}
}
