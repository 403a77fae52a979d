package com.mivorio.dev614544.app620622;

final class Radio173221$17
    implements Runnable
{

    /**
     * Sets the same fields as the null-trackInfo case of Radio173221$16, but hideTrackInfoProgress runs
     * before the fields are set rather than after.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio173221 radio;
    final AudioItem item;

    Radio173221$17(Radio173221 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }
}
