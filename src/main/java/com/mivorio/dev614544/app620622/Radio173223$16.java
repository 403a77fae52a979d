/*
 * Fills the activity's track info fields from a looked-up TrackInfo, using empty artist, album and
 * year when it is null, then swaps progress dialog 3 for the info dialog 2.
 */
package com.mivorio.dev614544.app620622;

/**
 * Adapter for track info listener - one which is used in "track info"
 * dialog.
 */
final class Radio173223$16 implements TrackInfoListener {

	final Radio173223 radio;
	
	final AudioItem item;
	
	Radio173223$16(Radio173223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.unlockScreenOrientation();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
	
		radio.showingTrackInfo = true;
	
		// The orientation was unlocked when dialog 3 was removed and is locked again here, just
		// before dialog 2 appears.
		radio.lockScreenOrientationForDialog();
		radio.showDialog(2);
	}
	
}
