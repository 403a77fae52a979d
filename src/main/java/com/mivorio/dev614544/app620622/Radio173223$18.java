package com.mivorio.dev614544.app620622;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Radio173223$18 implements Runnable {

	final Radio173223 radio;
	
	Radio173223$18(Radio173223 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Shows no dialog; removeDialog(3) above is the only dialog change here.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
