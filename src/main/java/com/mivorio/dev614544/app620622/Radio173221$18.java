/*
 * Runnable that reports a failed track-info lookup with a long toast, using the radio as the toast
 * context.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173221$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio173221 radio;

    Radio173221$18(Radio173221 radio)
    {
        this.radio = radio;
    }
}
