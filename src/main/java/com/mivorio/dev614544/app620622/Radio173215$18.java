/*
 * Runnable that removes dialog 3 on the radio and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173215$18 implements Runnable
{

    final Radio173215 radio;

	@Override
    public final void run()
	{

		this.radio.removeDialog(3);

		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    Radio173215$18(Radio173215 radio)
	{
        this.radio = radio;
    }
}
