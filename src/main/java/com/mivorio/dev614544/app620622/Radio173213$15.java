/*
 * Download listener tied to one radio screen and audio item. It passes track info to the screen,
 * and on status code -3 or -1 it keeps the returned HTML there.
 */
package com.mivorio.dev614544.app620622;

final class Radio173213$15 implements StreamInfoTask2.DownloadListener {
    final AudioItem item;
    final Radio173213 radio;

    Radio173213$15(final Radio173213 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String badHtml, final int statusCode) {
        // Other status codes leave lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.radio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
