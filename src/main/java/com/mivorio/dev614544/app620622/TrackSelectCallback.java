package com.mivorio.dev614544.app620622;

/**
 * Listener for a Fetcher request about one AudioItem. On success it passes the TrackInfo2 to
 * radio.showTrackInfo.
 */
final class TrackSelectCallback implements Fetcher.Listener {
    final Radio173206 radio;
    final AudioItem item;

    TrackSelectCallback(Radio173206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 ti) {
        radio.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only these error types are remembered
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = error;
                break;
        }
    }
}
