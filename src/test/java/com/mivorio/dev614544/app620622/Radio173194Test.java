/*
 * Checks the two failure paths of Radio173194's track info: a file whose tags cannot be read ends
 * in a toast naming the file, and showing the progress dialog with no track to look up ends in a
 * snackbar.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio173194Test {
	@ClassRule
	public static StationRule station = new StationRule();

	@Test
	public void unreadableFileTagsAreReportedInAToastNamingTheFile() {
		// Makes every read of the tagged file through the shadow throw, so the lookup fails the
		// way it would on a file that is not audio.
		ShadowMediaMetadataRetriever.addException(Radio173192Test.taggedFile(), new IllegalArgumentException("not audio"));
		Harness harness = new Harness();
		Radio173194 radio = Radio173192Test.open(harness, Radio173194.class).get();
		Radio173192Test.trackInfo(radio, 2);
		harness.run();
		assertEquals("Could not read track data from " + station.server.url("/tagged.mp3"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProgressDialogWithNothingToLookUpLeavesASnackbar() {
		Harness harness = new Harness();
		Radio173194 radio = Radio173192Test.open(harness, Radio173194.class).get();
		// As when the system restores the progress dialog after its lookup has ended.
		radio.showDialog(3);
		harness.run();
		// The snackbar's text view is looked up in the activity's own view tree.
		TextView snackbar = radio.findViewById(R.id.snackbar_text);
		assertEquals("No track selected", snackbar.getText().toString());
	}
}
