/*
 * Checks on Radio173218, through the helpers of Radio173216Test, that when the file in row 2
 * carries title, artist, album and year tags, the track-info dialog shows every tag. The title tag
 * takes the place of the row title, and the stream-status field stays hidden.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio173218Test {
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	@Test
	public void aFilesTagsReplaceItsRowTitleInTrackInfo() {
		String file = station.server.url("/tagged.mp3");
		Radio173216Test.tag(file, MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		Radio173216Test.tag(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		Radio173216Test.tag(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, StationServer.TAG_ALBUM);
		Radio173216Test.tag(file, MediaMetadataRetriever.METADATA_KEY_YEAR, StationServer.TAG_YEAR);
		// Row 2 is the file at /tagged.mp3, the URL the tags above were registered for.
		Dialog dialog = Radio173216Test.trackInfo(harness, Radio173216Test.open(harness, Radio173218.class).get(), 2);
		assertEquals(StationServer.TAG_TITLE, Radio173216Test.text(dialog, R.id.title_text));
		assertEquals(StationServer.TAG_ARTIST, Radio173216Test.text(dialog, R.id.artist_text));
		assertEquals(StationServer.TAG_ALBUM, Radio173216Test.text(dialog, R.id.album_text));
		assertEquals(StationServer.TAG_YEAR, Radio173216Test.text(dialog, R.id.year_text));
		// The status field is not visible for this file row, which text reports as null.
		assertEquals(null, Radio173216Test.text(dialog, R.id.shoutcast_text));
	}
}
