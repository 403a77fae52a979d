package com.mivorio.dev614544.app620622;

/**
 * Bound to the item captured at creation. Results always refer to that item, even if another is
 * selected later.
 */
final class Radio173201$15 implements StreamInfoTask2.DownloadListener {
	Radio173201$15(final Radio173201 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio173201 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		// the response text is kept only for these two error codes
		if (error != -3 && error != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
