package com.mivorio.dev614544.app620622;

final class Radio173202DownloadListener implements Fetcher.DownloadListener {

	/**
	 * Reference to the parent Radio173202 object.
	 */
	final Radio173202 owner;
	
	/**
	 * Reference to the AudioItem this listener belongs to.
	 */
	final AudioItem item;
	
	Radio173202DownloadListener(Radio173202 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String reason, int reasonCode) {
		switch (reasonCode) {
		// Only codes -3 and -1 store the reason in owner.lastBadHtml; all other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = reason;
		}
	}

	@Override
	public final void onDownloaded(TrackInfo2 audioItem) {
		// Passes both this listener's item and the downloaded info on to owner.
		com.mivorio.dev614544.app620622.Radio173202.access$3100(owner, item, audioItem);
	}
	
}
