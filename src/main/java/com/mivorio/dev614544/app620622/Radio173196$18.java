package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173196$18 implements Runnable {
   final Radio173196 this$0;

   Radio173196$18(Radio173196 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
