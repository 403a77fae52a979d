/*
 * Shows the track info dialog with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields. It first removes dialog 3 and dismisses the loading indicator.
 */
package com.mivorio.dev614544.app620622;

final class Radio173201$17 implements Runnable {
	Radio173201$17(final Radio173201 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio173201 radio;
	final AudioItem item;

	 @Override
	 public final void run() {
		 radio.removeDialog(3);
		 radio.dismissTrackInfoLoading();
		 radio.prepareTrackInfoDialog();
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
