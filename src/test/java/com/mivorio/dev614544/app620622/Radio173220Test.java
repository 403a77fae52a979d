/*
 * Checks on Radio173220 that a status lookup which fails, here because the server is stopped,
 * leaves the dialog with only the row title and no status figures. After a rotation, the same row
 * still shows no figures even though the server answers again.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Radio173220Test {
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	/** Any failed status lookup, even an unreachable station, marks the station: it is not asked again. */
	@Test
	public void aStationWhoseLookupFailedIsNotAskedAgainAfterARotation() throws Exception {
		ActivityController<Radio173220> controller = Radio173216Test.open(harness, Radio173220.class);
		// Stopping the shared server makes the lookup for row 0 fail.
		station.server.stop();
		Dialog dialog;
		try {
			dialog = Radio173216Test.trackInfo(harness, controller.get(), 0);
		} finally {
			// Restarted in finally so that later tests of this class, which share the server, find
			// it running even if the lookup throws.
			station.server.start();
		}
		assertEquals("Talk", Radio173216Test.text(dialog, R.id.title_text));
		assertEquals(null, Radio173216Test.text(dialog, R.id.shoutcast_text));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// recreate rebuilds the activity as a rotation does; the second lookup must still give no
		// figures although the server is back up.
		controller.recreate();
		harness.run();
		Dialog again = Radio173216Test.trackInfo(harness, controller.get(), 0);
		assertEquals("Talk", Radio173216Test.text(again, R.id.title_text));
		assertEquals(null, Radio173216Test.text(again, R.id.shoutcast_text));
	}
}
