package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173195$18 implements Runnable
{
	final Radio173195 this$0;

	Radio173195$18(final Radio173195 this$0)
	{
		super();
		
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before telling the user that track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
