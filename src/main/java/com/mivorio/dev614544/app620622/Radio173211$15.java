/*
 * A download listener tied to one Radio173211 and one AudioItem. Track info is passed with the
 * item to owner.showTrackInfo, and for two error codes the failing URL is stored in
 * owner.lastBadHtml, which holds only the most recent one.
 */
package com.mivorio.dev614544.app620622;

final class Radio173211$15
        implements StreamInfoTask2.DownloadListener {
    final Radio173211 owner;
    final AudioItem item;

    Radio173211$15(Radio173211 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE record the URL. Other failures leave
        // lastBadHtml unchanged.
        if ((errorCode == TrackInfoTask.ERROR_HTTP) || (errorCode == TrackInfoTask.ERROR_NOT_A_STATUS_PAGE))
            this.owner.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
