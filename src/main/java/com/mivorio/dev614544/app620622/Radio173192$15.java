package com.mivorio.dev614544.app620622;

/**
 * Download callbacks for track info on one audio item.
 */
final class Radio173192$15 implements StreamInfoTask2.DownloadListener
{
    final Radio173192 radio;
    final AudioItem item;

    Radio173192$15(Radio173192 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only these two error codes keep the returned text in lastBadHtml. All other codes are
        // ignored.
        case -1: 
        case -3: 
            radio.lastBadHtml = url;
            break;
        }
    }
}
