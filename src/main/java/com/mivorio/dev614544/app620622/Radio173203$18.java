package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173203$18 implements Runnable {
     Radio173203$18(Radio173203 radio) {
         outer = radio;
     }

     @Override
     public final void run() {
         outer.removeDialog(3);
         // 1 is Toast.LENGTH_LONG.
         Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
     }

    final Radio173203 outer;
}
