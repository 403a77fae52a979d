/*
 * Track-info callback that fills the owner's track fields from the AudioItem and the result, then
 * shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev614544.app620622;

final class Radio173232$16 implements TrackInfoListener {
	Radio173232$16(Radio173232 radio, AudioItem audioitem) {
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings, while title and
		// description still come from the item.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// dismissLoadingState runs after showingTrackInfo is set. Radio173232$17 calls it before filling
		// the fields.
		owner.dismissLoadingState();
		owner.showDialog(2);
	}

	final Radio173232 owner;
	final AudioItem item;
}
