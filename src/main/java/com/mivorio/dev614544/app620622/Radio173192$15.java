/*
 * Forwards stream track info for one item to Radio173192.showTrackInfo, and on a not-a-status-page
 * or HTTP error stores the failing URL in radio.lastBadHtml; other error codes are ignored.
 */
package com.mivorio.dev614544.app620622;

final class Radio173192$15 implements StreamInfoTask2.DownloadListener
{
    final Radio173192 radio;
    final AudioItem item;

    Radio173192$15(Radio173192 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Case order does not matter: any code other than the two listed goes to default and
        // leaves lastBadHtml unchanged.
        switch (code)
        {
        default:
            return;

        case StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE: 
        case StreamInfoTask2.ERROR_HTTP: 
            radio.lastBadHtml = url;
            break;
        }
    }
}
