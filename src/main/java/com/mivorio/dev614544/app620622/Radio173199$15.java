/*
 * Receives the track-info download results for one audio item and passes them to the Radio173199
 * screen.
 */
package com.mivorio.dev614544.app620622;

final class Radio173199$15 implements StreamInfoTask2.DownloadListener {
    final Radio173199 radio;
    final AudioItem item;

    Radio173199$15(Radio173199 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Codes -3 and -1 store the rejected HTML on the screen; any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = badHtml;
            default:
        }
    }
}
