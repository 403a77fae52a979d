/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173218$18
	implements Runnable
{
	Radio173218$18(Radio173218 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio173218 activity;
}
