/*
 * Download callback for one audio item: passes track info on to the radio for display and keeps
 * the URL of certain failed downloads on it.
 */
package com.mivorio.dev614544.app620622;

final class Radio173212$15 implements StreamInfoTask2.DownloadListener {
    final Radio173212 radio;
    final AudioItem item;

    Radio173212$15(Radio173212 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // only the codes -3 and -1 record the URL as failed
        if (code == -3 || code == -1)
            radio.lastFailedUrl = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }
}
