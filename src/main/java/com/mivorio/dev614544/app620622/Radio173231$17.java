/*
 * Shows dialog 2 with only the item's title and description, blanking the other fields.
 * prepareTrackInfoDialog runs here before those fields are set.
 */
package com.mivorio.dev614544.app620622;

final class Radio173231$17 implements Runnable {
	final Radio173231 radio;
	final AudioItem item;
	
	Radio173231$17(Radio173231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
