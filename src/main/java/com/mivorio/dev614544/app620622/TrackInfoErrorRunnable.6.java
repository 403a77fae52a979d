package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Radio173219 owner;
	TrackInfoErrorRunnable(Radio173219 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(0x3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner,R.string.unable_to_get_track_info, 1).show();
	}
}
