package com.mivorio.dev614544.app620622;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
	private final Radio173216 radio;
	private final AudioItem item;


	TrackInfoDownloadListener(final Radio173216 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public void onError(final String html, final int error) {
		// Only error codes -3 and -1 keep the HTML on the radio as lastBadHtml. Other errors are
		// ignored.
		if (error == -3 || error == -1)
			this.radio.lastBadHtml = html;
	}


	@Override
	public void onDownloaded(final TrackInfo2 trackInfo) {
		Radio173216.access$3100(this.radio, this.item, trackInfo);
	}

}
