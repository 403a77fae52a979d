/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173192$18
    implements Runnable
{
    final Radio173192 radio;

    Radio173192$18(Radio173192 radio)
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
