package com.mivorio.dev614544.app620622;

// Anonymous listener for track information downloads.
final class Radio173224$15 implements StreamInfoTask2.DownloadListener
{
    final Radio173224 radio;
    final AudioItem item;

    Radio173224$15(Radio173224 radio1, AudioItem audioitem)
    {
        super();
        this.radio = radio1;
        this.item = audioitem;
    }
    
    /**
     * Successfully downloaded the track information.
     * @param paramTrackTrackInfo The track information.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 paramTrackTrackInfo)
    {
        radio.showTrackInfo(item, paramTrackTrackInfo);
    }
    
    /**
     * Error downloading the track information.
     * @param url The response received back.
     * @param paramInt The error code.
     */
    @Override
    public final void onError(String url, int paramInt)
    {
        // Only codes -3 and -1 keep the response. Any other code is ignored and lastBadHtml keeps
        // its previous value.
        switch(paramInt)
        {
        default:
            return;
        case -3:
        case -1:
            // Keep a record of the response for these error codes
            radio.lastBadHtml = url;
            return;
        }
    }
}
