package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173231$18 implements Runnable {
	final Radio173231 radio;
	
	Radio173231$18(Radio173231 radio) {
		this.radio = radio;
	}

	/**
	 * Hides the progress dialog and reports that no track info is available.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed here, as in the other track-info callbacks, before reporting.
		radio.removeDialog(3);
		
		(Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG))
				.show();
	}
}
