package com.mivorio.dev614544.app620622;

final class TrackInfoFallback implements Runnable {
	private final Radio173216 radio;
	private final AudioItem item;


	TrackInfoFallback(final Radio173216 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public void run() {
		this.radio.removeDialog(3);
		Radio173216.access$5200(this.radio);
		Radio173216.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio173216.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
