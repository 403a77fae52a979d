package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173232$18 implements Runnable {
	Radio173232$18(Radio173232 Radio173232) {
		owner = Radio173232;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
		toast.show();
	}

	final Radio173232 owner;
}
