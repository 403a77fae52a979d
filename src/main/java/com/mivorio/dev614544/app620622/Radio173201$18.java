/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173201$18 implements Runnable {
	Radio173201$18(final Radio173201 radio) {
		this.radio = radio;
	}

	final Radio173201 radio;

	 @Override
	 public final void run() {
		 radio.removeDialog(3);
		 Toast.makeText(radio,
				 					R.string.unable_to_get_track_info,
				 					Toast.LENGTH_LONG).show();
	 }
}
