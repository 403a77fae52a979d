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
public class Radio173200Test {
	@ClassRule
	public static StationRule station = new StationRule();

	/**
	 * The screen's third row is a remote file, not a live stream: "Track info" reads the file's
	 * tags, and the dialog shows its record: the tags' song under the row's title, and its bitrate.
	 */
	@Test
	public void trackInfoOfTheFileRowShowsItsTagsAsTheSong() {
		ShadowMediaMetadataRetriever.addMetadata(Radio173192Test.taggedFile(), MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		ShadowMediaMetadataRetriever.addMetadata(Radio173192Test.taggedFile(), MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata(Radio173192Test.taggedFile(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
		Harness harness = new Harness();
		Radio173200 radio = Radio173192Test.open(harness, Radio173200.class).get();
		Radio173192Test.trackInfo(radio, 2);
		harness.run();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String newline = System.getProperty("line.separator");
		assertEquals("Tagged tune" + newline + newline + StationServer.TAG_ARTIST + " - " + StationServer.TAG_TITLE,
				Radio173192Test.text(dialog, R.id.title_text));
		assertTrue(Radio173192Test.text(dialog, R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
	}
}
