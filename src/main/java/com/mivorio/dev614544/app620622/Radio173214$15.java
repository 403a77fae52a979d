/*
 * Listener that passes fetched track info to the radio for display and keeps some download error
 * text on the radio.
 */
package com.mivorio.dev614544.app620622;

final class Radio173214$15 implements StreamInfoTask2.DownloadListener {
    final Radio173214 radio;
    final AudioItem item;

    Radio173214$15(Radio173214 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 fetchedInfo) {
        radio.showTrackInfo(item, fetchedInfo);
    }

    @Override
    public final void onError(String error, int httpCode) {
        // Only codes -1 and -3 store the error text in lastBadHtml; -2, 0 and all others are
        // ignored.
        switch (httpCode) {
        case -1:
        case -3:
            radio.lastBadHtml = error;
            break;

        case -2:
        case 0:
        default:
            break;
        }
    }
}
