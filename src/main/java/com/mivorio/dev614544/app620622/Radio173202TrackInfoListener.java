package com.mivorio.dev614544.app620622;

final class Radio173202TrackInfoListener implements TrackInfoListener {

	/**
	 * Reference to the parent Radio173202 object.
	 */
	final Radio173202 owner;
	
	/**
	 * Reference to the item whose info will be shown.
	 */
	final AudioItem item;
	
	Radio173202TrackInfoListener(Radio173202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		com.mivorio.dev614544.app620622.Radio173202.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The Shoutcast field is always cleared, because this path has no stream metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		com.mivorio.dev614544.app620622.Radio173202.access$5000(owner);
		// The flag is set before dialog 2 is shown; dialog 3 was removed first.
		owner.showingTrackInfo = true;
		com.mivorio.dev614544.app620622.Radio173202.access$5400(owner);
		owner.showDialog(2);
	}

}
