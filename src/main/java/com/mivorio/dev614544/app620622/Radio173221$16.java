package com.mivorio.dev614544.app620622;

final class Radio173221$16
    implements com.mivorio.dev614544.app620622.TrackInfoListener
{

    /**
     * Title and description always come from the item. Artist, album and year come from trackInfo,
     * or are blanked when it is null. The track info is then marked shown and dialog 2 opens after
     * dialog 3 is removed.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoProgress();
        radio.showDialog(2);
    }

    final Radio173221 radio;
    final AudioItem item;

    Radio173221$16(Radio173221 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}
