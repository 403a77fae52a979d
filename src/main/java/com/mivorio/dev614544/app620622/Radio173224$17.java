package com.mivorio.dev614544.app620622;

// Shows the track information of the item without artist, album or year.
final class Radio173224$17 implements Runnable
{
    final Radio173224 radio;
    final AudioItem item;
    
    Radio173224$17(Radio173224 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the listener path with no track info, but here prepareTrackInfoDialog runs
        // before the fields and showingTrackInfo are set.
        radio.removeDialog(3);
        radio.vibrateIfRequired();
        radio.prepareTrackInfoDialog();
        // Populate member variables with information
        radio.trackInfoTitle = item.title;
        // Only the title and description come from the item. Everything else is blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Show the information
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
