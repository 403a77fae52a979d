/*
 * Forwards track info fetched for one AudioItem to Radio173228 and records the URL in lastBadHtml
 * for the two error codes it handles.
 */
package com.mivorio.dev614544.app620622;

final class Radio173228$15 implements StreamInfoTask2.DownloadListener {
    final Radio173228 radio;
    final AudioItem item;

    Radio173228$15(Radio173228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 keep the URL in lastBadHtml. Other reasons are ignored.
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                return;
        }
    }
}
