/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173200$18 implements Runnable {
   final Radio173200 radio;


   Radio173200$18(Radio173200 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
