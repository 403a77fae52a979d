/*
 * Download listener bound to one Radio173208 and one AudioItem. It passes received stream track
 * info to showTrackInfo, and on two specific error codes it records the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev614544.app620622;

final class Radio173208$15 implements StreamInfoTask2.DownloadListener 
{
    final Radio173208 radio;
    final AudioItem item;

    Radio173208$15(Radio173208 radio173208, AudioItem item) {
        this.radio = radio173208;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_NOT_A_STATUS_PAGE store the url in lastBadHtml; other error
        // codes are ignored.
        if (code == TrackInfoTask.ERROR_HTTP || code == TrackInfoTask.ERROR_NOT_A_STATUS_PAGE) {
            this.radio.lastBadHtml = url;
        }
    }
}
