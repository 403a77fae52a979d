package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio173197 radio;

	TrackInfoErrorRunnable(Radio173197 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
