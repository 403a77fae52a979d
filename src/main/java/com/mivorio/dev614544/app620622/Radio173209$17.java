/*
 * Shows dialog 2 for the item with only its title and description; artist, album, year and
 * shoutcast are left empty.
 */
package com.mivorio.dev614544.app620622;

final class Radio173209$17 implements Runnable {
	final Radio173209 outer;
	final AudioItem item;

	Radio173209$17(Radio173209 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
		// Here prepareTrackInfoDialog runs before the fields are filled, while the listener
		// version calls it after refreshing the view.
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoView();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
