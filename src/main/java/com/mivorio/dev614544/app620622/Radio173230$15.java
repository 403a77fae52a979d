/*
 * Passes the results of a StreamInfoTask2 download for one AudioItem to Radio173230: track info
 * goes to showTrackInfo together with that item, and certain error codes store the failing URL in
 * lastBadHtmlUrl.
 */
package com.mivorio.dev614544.app620622;

final class Radio173230$15 implements StreamInfoTask2.DownloadListener {
    final Radio173230 radio;
    final AudioItem item;

    Radio173230$15(Radio173230 radio, AudioItem audioItem) {
        this.radio=radio;
        this.item=audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in lastBadHtmlUrl; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.radio.lastBadHtmlUrl = url;
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
}
