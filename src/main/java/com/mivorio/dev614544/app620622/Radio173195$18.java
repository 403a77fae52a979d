/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173195$18 implements Runnable
{
	final Radio173195 activity;

	Radio173195$18(final Radio173195 activity)
	{
		super();
		
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
