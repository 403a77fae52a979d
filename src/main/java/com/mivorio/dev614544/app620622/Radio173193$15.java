/*
 * Passes the outcome of a stream-info download to the Radio173193 activity for one AudioItem: a
 * track result goes to showTrackInfo together with that item, and an HTTP or not-a-status-page
 * error stores the failing URL in the activity's lastBadHtml field.
 */
package com.mivorio.dev614544.app620622;

final class Radio173193$15
        implements StreamInfoTask2.DownloadListener
{
    final Radio173193 activity;
    final AudioItem item;

    Radio173193$15(Radio173193 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two error codes keep the returned HTML. Other failures are ignored.
        if (errorCode == StreamInfoTask2.ERROR_HTTP || errorCode == StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE)
        {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }
}
