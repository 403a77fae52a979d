/*
 * Checks Radio173196's track info for the file row. Readable tags put the tag title on a new line
 * under the row title, with the album in its own field. Unreadable tags leave the dialog open with
 * the row title and a line separator alone.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio173196Test {
	@ClassRule
	public static StationRule station = new StationRule();

	@Test
	public void trackInfoOfTheFileShowsTheTagTitleBelowTheRowTitle() {
		ShadowMediaMetadataRetriever.addMetadata(Radio173192Test.taggedFile(), MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		ShadowMediaMetadataRetriever.addMetadata(Radio173192Test.taggedFile(), MediaMetadataRetriever.METADATA_KEY_ALBUM, StationServer.TAG_ALBUM);
		Harness harness = new Harness();
		Radio173196 radio = Radio173192Test.open(harness, Radio173196.class).get();
		Radio173192Test.trackInfo(radio, 2);
		harness.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The row title, a platform line separator, and then the tag title; the album is shown in
		// its own view.
		assertEquals("Tagged tune" + System.getProperty("line.separator") + StationServer.TAG_TITLE,
				Radio173192Test.text(dialog, R.id.title_text));
		assertEquals(StationServer.TAG_ALBUM, Radio173192Test.text(dialog, R.id.album_text));
	}

	@Test
	public void trackInfoOfAnUnreadableFileShowsTheRowTitleAlone() {
		ShadowMediaMetadataRetriever.addException(Radio173192Test.taggedFile(), new RuntimeException("setDataSource failed"));
		Harness harness = new Harness();
		Radio173196 radio = Radio173192Test.open(harness, Radio173196.class).get();
		Radio173192Test.trackInfo(radio, 2);
		harness.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// When reading fails, the dialog still opens, and the title keeps its trailing separator
		// with nothing after it.
		assertEquals("Tagged tune" + System.getProperty("line.separator"), Radio173192Test.text(dialog, R.id.title_text));
	}
}
