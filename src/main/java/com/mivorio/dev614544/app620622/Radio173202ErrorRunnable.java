package com.mivorio.dev614544.app620622;

final class Radio173202ErrorRunnable implements Runnable {

	/**
	 * Reference to the parent Radio173202 object.
	 */
	final Radio173202 owner;
	
	Radio173202ErrorRunnable(Radio173202 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so that both are not shown at once.
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}

}
