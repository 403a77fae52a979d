package com.mivorio.dev614544.app620622;

import android.widget.Toast;

// Reports that the track information could not be retrieved.
final class Radio173224$18 implements Runnable
{
    final Radio173224 radio;
    
    Radio173224$18(Radio173224 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Only the message is shown. The track info fields and showingTrackInfo are not changed.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
