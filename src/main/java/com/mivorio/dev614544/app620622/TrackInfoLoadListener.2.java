package com.mivorio.dev614544.app620622;

/**
 * Fills the radio's track-info fields for the item, then shows dialog 2 after removing dialog 3.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	private final Radio173197 radio;
	private final AudioItem item;
	
	TrackInfoLoadListener(Radio173197 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo _trackInfo) {
		radio.removeDialog(3);

		radio.clearStrings();
		radio.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year empty rather than null.
		if (_trackInfo != null) {
			radio.trackInfoArtist = _trackInfo.artist;
			radio.trackInfoAlbum = _trackInfo.album;
			radio.trackInfoYear = _trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.adjustTrackInfoData();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
