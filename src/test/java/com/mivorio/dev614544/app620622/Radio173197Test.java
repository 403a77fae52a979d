/*
 * Checks that when the station has no status page, Radio173197's track info lookup fails with a
 * parse error, which then shows in the screen's track title.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio173197Test {
	/**
	 * A per-test rule, unlike the class rules in the other tests, so the status page flag turned
	 * off here applies to a server of this test alone.
	 */
	@Rule
	public StationRule station = new StationRule();

	/** A station that publishes no status page: the lookup's parse error shows in the title line. */
	@Test
	public void trackInfoOfAStationWithoutStatusPageShowsTheParseError() {
		station.server.statusPagePublished = false;
		Harness harness = new Harness();
		Radio173197 radio = Radio173192Test.open(harness, Radio173197.class).get();
		Radio173192Test.trackInfo(radio, 0);
		harness.run();
		assertEquals("Error reading the stream status page", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
	}
}
