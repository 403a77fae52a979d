package com.mivorio.dev614544.app620622;

final class Radio173231$15 implements StreamInfoTask2.DownloadListener {
	final Radio173231 radio;
	final AudioItem item;
	
	Radio173231$15(Radio173231 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBadUrl; every other value is ignored.
		if (code != -3 && code != -1) {
			return;
		}
		radio.lastBadUrl = url;
	}
}
