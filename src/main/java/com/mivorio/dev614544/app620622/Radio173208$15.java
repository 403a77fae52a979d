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
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        this.radio.showTrackInfo(this.item, trackinfo);
    }
    
    @Override
    public final void onError(String html, int i) {
        // Only codes -3 and -1 store the returned html in lastBadHtml; other error codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
