package com.mivorio.dev614544.app620622;

/**
 * Local item only
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Radio173197 radio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Radio173197 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.clearStrings();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.adjustTrackInfoData();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
