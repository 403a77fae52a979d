/*
 * Fills the outer activity's track-info fields from the item and the fetched result, then replaces
 * dialog 3 with dialog 2 showing that info.
 */
package com.mivorio.dev614544.app620622;

final class Radio173209$16 implements TrackInfoListener {
	final Radio173209 outer;
	final AudioItem item;

	Radio173209$16(Radio173209 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoState();
		this.outer.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings; title and description
		// always come from the item, and the shoutcast field is always emptied.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoView();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
