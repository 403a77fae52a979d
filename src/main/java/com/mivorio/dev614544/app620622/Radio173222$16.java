/*
 * Fills the Radio173222 track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3, stops blinking and shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173222$16 implements TrackInfoListener {
	final Radio173222 outer;
	final AudioItem item;

	@Override
	final public void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings, so no values from an
		// earlier track are shown.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are all set before refreshTrackInfoViews and showDialog, so both see the new
		// values.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.setLastPlayStatsSongId();
		outer.showDialog(2);
		return;
	}

	Radio173222$16(Radio173222 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}
}
