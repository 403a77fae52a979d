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
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		default:
			return;
		case TrackInfoTask.ERROR_HTTP:
		case TrackInfoTask.ERROR_NOT_A_STATUS_PAGE:
		}
		// Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE fall through to record the url. Every other
		// code returns without changing anything.
		this.outer.lastBadHtml = url;
	}
}
