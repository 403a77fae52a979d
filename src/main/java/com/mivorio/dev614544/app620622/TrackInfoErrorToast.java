package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Radio173216 radio;


	TrackInfoErrorToast(final Radio173216 radio) {
		this.radio = radio;
	}


	@Override
	public void run() {
		// Closes dialog 3 first, then reports the failure in a long toast.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
