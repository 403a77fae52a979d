/*
 * Runnable that shows dialog 2 with only the item's title and description. Artist, album, year and
 * Shoutcast fields are cleared to empty strings.
 */
package com.mivorio.dev614544.app620622;

final class Radio173232$17 implements Runnable {
	Radio173232$17(Radio173232 radio, AudioItem audioitem) {
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.dismissLoadingState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio173232 owner;
	final AudioItem item;
}
