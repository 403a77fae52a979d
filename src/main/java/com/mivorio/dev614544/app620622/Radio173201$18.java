package com.mivorio.dev614544.app620622;

import android.widget.Toast;

final class Radio173201$18 implements Runnable {
	Radio173201$18(final Radio173201 this$0) {
		this.this$0 = this$0;
	}

	final Radio173201 this$0;

	 @Override
	 public final void run() {
		 this$0.removeDialog(3);
		 Toast.makeText(this$0,
				 					R.string.unable_to_get_track_info,
				 					Toast.LENGTH_LONG).show();
	 }
}
