/*
 * Forwards one audio item's downloaded track info to Radio173220, or records the URL of certain
 * failures.
 */
package com.mivorio.dev614544.app620622;

final class Radio173220$15 implements StreamInfoTask2.DownloadListener {

	final Radio173220 outer;
	final AudioItem item;

	Radio173220$15(Radio173220 radio, AudioItem audioItem) {
		outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Codes other than -3 and -1 are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadUrl = url;
		}
	}

}
