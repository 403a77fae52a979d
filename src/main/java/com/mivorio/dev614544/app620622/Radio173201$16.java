/*
 * Handles a track info result by copying artist, album and year into the activity's fields, or
 * empty strings when the result is null. The Shoutcast field is always blanked. It then removes
 * dialog 3 and shows dialog 2 with the refreshed views.
 */
package com.mivorio.dev614544.app620622;

final class Radio173201$16 implements TrackInfoListener {
	Radio173201$16(final Radio173201 radio,
			 final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio173201 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.dismissTrackInfoLoading();
		radio.trackInfoTitle = item.title;
		String unknown = "";
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = unknown;
			radio.trackInfoAlbum = unknown;
			radio.trackInfoYear = unknown;
		}
		radio.trackInfoShoutcast = unknown;
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
