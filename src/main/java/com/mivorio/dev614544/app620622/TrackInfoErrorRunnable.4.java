package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Radio173204 radio;

   TrackInfoErrorRunnable(Radio173204 r) {
      radio = r;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the toast reports the failure.
      radio.removeDialog(3);
      final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
