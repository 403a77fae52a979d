package com.mivorio.dev614544.app620622;

/**
 * Passes stream info results and errors on to Radio173225.
 */
final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    private final Radio173225 radio;
    private final AudioItem item;

    TrackInfoDownloadListener(final Radio173225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorType) {
        switch (errorType) {
            // Only these two error types keep the HTML in lastBadHtml. All other types are
            // ignored.
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }
}
