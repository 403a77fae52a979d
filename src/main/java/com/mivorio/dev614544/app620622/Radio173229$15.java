/*
 * Receives stream-info results for one AudioItem and passes them to the Radio173229 activity; for
 * error codes -3 or -1 it keeps the returned HTML in the activity's lastBadHtml.
 */
package com.mivorio.dev614544.app620622;

final class Radio173229$15 implements StreamInfoTask2.DownloadListener {
    final Radio173229 activity;
    final AudioItem item;

   Radio173229$15(Radio173229 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }
}
