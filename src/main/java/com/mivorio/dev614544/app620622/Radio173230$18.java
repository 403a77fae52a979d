package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173230$18 implements Runnable {
    final Radio173230 OuterC;

    Radio173230$18(Radio173230 radio) {
        this.OuterC=radio;
    }

    @Override
    public final void run() {
        this.OuterC.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.OuterC, R.string.unable_to_get_track_info, 1).show();
    }
}
