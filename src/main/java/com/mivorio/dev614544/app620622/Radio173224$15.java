package com.mivorio.dev614544.app620622;

// Anonymous listener for track information downloads.
final class Radio173224$15 implements StreamInfoTask2.DownloadListener
{
    final Radio173224 radio;
    final AudioItem item;

    Radio173224$15(Radio173224 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.item = audioItem;
    }
    
    /**
     * Successfully downloaded the track information.
     * @param trackInfo The track information.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }
    
    /**
     * Error downloading the track information.
     * @param url The response received back.
     * @param errorCode The error code.
     */
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the response. Any other code is ignored and lastBadHtml keeps
        // its previous value.
        switch(errorCode)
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
