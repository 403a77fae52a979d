/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173226$18 implements Runnable
{
	final /* synthetic */ Radio173226 radio;

	Radio173226$18(Radio173226 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
