/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173193$18
        implements Runnable
{
    final Radio173193 activity;

    Radio173193$18(Radio173193 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
