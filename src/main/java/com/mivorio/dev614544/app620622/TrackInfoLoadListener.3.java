package com.mivorio.dev614544.app620622;

final class TrackInfoLoadListener implements TrackInfoListener {
	private final Radio173216 radio;
	private final AudioItem item;


	TrackInfoLoadListener(final Radio173216 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio173216.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio173216.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio173216.access$5400(this.radio);
		this.radio.showDialog(2);
	}

}
