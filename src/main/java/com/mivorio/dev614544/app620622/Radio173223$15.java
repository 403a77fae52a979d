package com.mivorio.dev614544.app620622;

/**
 * Listener for stream info downloads. Forwards the track info to the activity
 * and remembers the response of failures with the error codes -3 and -1.
 */
final class Radio173223$15 implements StreamInfoTask2.DownloadListener {

	final Radio173223 radio;
	
	final AudioItem item;

	Radio173223$15(Radio173223 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the response; other failures leave lastBadHtml unchanged and
		// forward nothing.
		if (errorCode == -3 ||
			errorCode == -1) {
			radio.lastBadHtml = url;
		}
	}
	
}
