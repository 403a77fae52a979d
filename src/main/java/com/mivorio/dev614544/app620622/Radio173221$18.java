package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173221$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio173221 radio;

    Radio173221$18(Radio173221 radio173221)
    {
        radio = radio173221;
    }
}
