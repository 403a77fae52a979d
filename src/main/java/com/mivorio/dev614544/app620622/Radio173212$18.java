package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173212$18
    implements Runnable
{

    final Radio173212 radio;

    Radio173212$18(Radio173212 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
