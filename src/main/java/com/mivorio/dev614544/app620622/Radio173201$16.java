package com.mivorio.dev614544.app620622;

/**
 * Shows dialog 2 after removing dialog 3. A null trackInfo yields empty artist, album and year.
 * Shoutcast is always empty here.
 */
final class Radio173201$16 implements TrackInfoListener {
	Radio173201$16(final Radio173201 this$0,
			 final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	final Radio173201 this$0;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.dismissTrackInfoLoading();
		this$0.trackInfoTitle = item.title;
		String unknown = "";
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = unknown;
			this$0.trackInfoAlbum = unknown;
			this$0.trackInfoYear = unknown;
		}
		this$0.trackInfoShoutcast = unknown;
		this$0.trackInfoDescription = item.description;
		// Fields must be assigned before the views are refreshed.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
