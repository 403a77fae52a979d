/*
 * Applies a track-info lookup result to the radio activity's fields, then shows dialog 2 after
 * dialog 3 is removed.
 */
package com.mivorio.dev614544.app620622;

final class Radio173231$16 implements TrackInfoListener {
	final Radio173231 radio;
	final AudioItem item;

	Radio173231$16(Radio173231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank. Title and
		// description come from the item in both cases.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
