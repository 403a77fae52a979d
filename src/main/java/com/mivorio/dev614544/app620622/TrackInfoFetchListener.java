package com.mivorio.dev614544.app620622;

final class TrackInfoFetchListener implements StreamInfoTask2.DownloadListener {
    final Radio173194 radio;

    final AudioItem item;

	TrackInfoFetchListener(final Radio173194 radioIn, final AudioItem itemIn) {
        this.radio = radioIn;
        this.item = itemIn;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onLoadFailed(final String lastUrl, final int reason) {
        // Only reasons -3 and -1 record the URL; any other reason leaves lastBadUrl unchanged.
        switch (reason) {
            case -3:
            case -1:
                this.radio.lastBadUrl = lastUrl;
			break;
        }
    }
}
