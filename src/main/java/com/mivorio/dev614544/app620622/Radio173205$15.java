/*
 * Listener bound to one activity and audio item for a StreamInfoTask2 download: received track
 * info goes with the item to the activity's showTrackInfo, and for two error codes the failing url
 * is stored in the activity's lastBadHtml.
 */
package com.mivorio.dev614544.app620622;

final class Radio173205$15
implements StreamInfoTask2.DownloadListener {
    final Radio173205 activity;
    final AudioItem item;

    Radio173205$15(Radio173205 radio173205, AudioItem audioItem) {
        this.activity = radio173205;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE keep the url; ERROR_HTTP falls through.
        // Other codes are ignored.
        switch (code) {
            case TrackInfoTask.ERROR_HTTP: 
            case TrackInfoTask.ERROR_NOT_A_STATUS_PAGE: {
                this.activity.lastBadHtml = url;
            }
        }
    }
}
