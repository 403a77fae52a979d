/*
 * Removes dialog 3 on the Radio173220 instance and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173220$18 implements Runnable 
{
	final Radio173220 outer;
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio173220$18(Radio173220 radio)
	{
		outer = radio;
	}
}
