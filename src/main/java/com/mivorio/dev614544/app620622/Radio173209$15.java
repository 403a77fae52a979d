package com.mivorio.dev614544.app620622;

final class Radio173209$15 implements StreamInfoTask2.DownloadListener {
	final Radio173209 outer;
	final AudioItem item;

	Radio173209$15(Radio173209 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		default:
			return;
		case -3:
		case -1:
		}
		// Only error codes -3 and -1 fall through to record the page text. Every other code
		// returns without changing anything.
		this.outer.lastBadHtml = html;
	}
}
