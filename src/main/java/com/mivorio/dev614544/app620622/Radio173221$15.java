package com.mivorio.dev614544.app620622;

/**
 * Fetcher listener bound to one radio and one audio item.
 */
final class Radio173221$15
    implements com.mivorio.dev614544.app620622.StreamInfoTask2.DownloadListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 keep s in radio.lastBadHtml. Other errors are ignored.
        if (i == -1 || i == -3)
            radio.lastBadHtml = s;
    }

    final Radio173221 radio;
    final AudioItem item;

    Radio173221$15(Radio173221 radio173221, AudioItem audioitem)
    {
        radio = radio173221;
        item = audioitem;
    }
}
