/*
 * Shows dialog 2 for an item without looked-up info: title and description come from the item, and
 * artist, album, year and shoutcast are cleared so values from an earlier lookup do not appear.
 */
package com.mivorio.dev614544.app620622;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Radio173223$17 implements Runnable {

	final Radio173223 radio;
	
	final AudioItem item;
	
	Radio173223$17(Radio173223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.unlockScreenOrientation();
		radio.lockScreenOrientationForDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
