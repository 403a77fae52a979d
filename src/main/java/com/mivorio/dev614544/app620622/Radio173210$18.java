package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173210$18
  implements Runnable
{
  final Radio173210 radio;

  Radio173210$18(Radio173210 paramMainActivity)
  {
    this.radio = paramMainActivity;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
