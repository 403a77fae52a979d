/*
 * Ties one stream-info download to a radio screen and an audio item, passing any track info it
 * gets to radio.showTrackInfo with that item.
 */
package com.mivorio.dev614544.app620622;

final class Radio173221$15
    implements com.mivorio.dev614544.app620622.StreamInfoTask2.DownloadListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -1 and -3 keep url in radio.lastBadHtml. Other errors are ignored.
        if (errorCode == -1 || errorCode == -3)
            radio.lastBadHtml = url;
    }

    final Radio173221 radio;
    final AudioItem item;

    Radio173221$15(Radio173221 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}
