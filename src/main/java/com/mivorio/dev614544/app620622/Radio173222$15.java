/*
 * Listener for a StreamInfoTask2 download bound to one AudioItem: track info is passed to the
 * Radio173222 instance's showTrackInfo, and for error codes -1 and -3 the URL is stored in
 * lastBadHtml.
 */
package com.mivorio.dev614544.app620622;

final class Radio173222$15 implements StreamInfoTask2.DownloadListener {
	final Radio173222 outer;
	final AudioItem item;

	@Override
	final public void onError(final String url, final int code) {
		// Any other error code is ignored.
		switch(code) {
		case -1:
		case -3:
			outer.lastBadHtml = url;
			break;
		}
		return;
	}

	@Override
	final public void onTrackInfo(final TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
		return;
	}

	Radio173222$15(Radio173222 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}
}
