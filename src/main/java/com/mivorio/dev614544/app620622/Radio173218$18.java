package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173218$18
	implements Runnable
{
	Radio173218$18(Radio173218 radio173218)
	{
		activity = radio173218;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio173218 activity;
}
