package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio173227 radio;
    
    TrackInfoErrorRunnable(Radio173227 activity) {
        radio = activity;
    }

	@Override
	public final void run() {
		// Removes dialog 3 and shows only a long toast. No track info dialog opens.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
