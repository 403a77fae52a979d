package com.mivorio.dev614544.app620622;

/**
 * Fetch callback for an item's track info.
 */
final class Radio173193$15
        implements StreamInfoTask2.DownloadListener
{
    final Radio173193 this$0;
    final AudioItem val$item;

    Radio173193$15(Radio173193 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML. Other failures are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }
}
