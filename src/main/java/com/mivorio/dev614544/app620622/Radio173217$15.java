/*
 * Download listener for one AudioItem: it passes received track info to the activity's
 * showTrackInfo with that item, and keeps the result text in lastBadHtml for error codes -1 and
 * -3.
 */
package com.mivorio.dev614544.app620622;

final class Radio173217$15 implements StreamInfoTask2.DownloadListener {
    final Radio173217 radio;
    final AudioItem item;

    Radio173217$15(Radio173217 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String result, int code) {
        // Any other code is ignored.
        switch (code) {
            case -1:
            case -3:
                radio.lastBadHtml = result;
                break;
            default:
                break;
        }
    }
}
