package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173207$18
  implements Runnable
{
  final Radio173207 this$0;

  Radio173207$18(Radio173207 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
