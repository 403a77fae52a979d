package com.mivorio.dev614544.app620622;

final class Radio173202ShowInfoRunnable implements Runnable {

	/**
	 * Reference to the parent Radio173202 object.
	 */
	final Radio173202 owner;
	
	/**
	 * Reference to the item whose info will be shown.
	 */
	final AudioItem item;
	
	Radio173202ShowInfoRunnable(Radio173202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		com.mivorio.dev614544.app620622.Radio173202.access$5200(owner);
		com.mivorio.dev614544.app620622.Radio173202.access$5400(owner);
		// Artist, album and year are cleared because there is no fetched info here; otherwise
		// values from the previous item would remain.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// This matches the listener's sequence, except access$5400 runs before the fields are set.
		com.mivorio.dev614544.app620622.Radio173202.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
