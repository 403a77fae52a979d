package com.mivorio.dev614544.app620622;

// Anonymous callback receiving the loaded track information.
final class Radio173224$16 implements TrackInfoListener
{
    final Radio173224 radio;
    final AudioItem item;
    
    Radio173224$16(Radio173224 radio, AudioItem audioItem)
    {
        super();
        this.radio = radio;
        this.item = audioItem;
    }
    
    /**
     * Callback receiving the loaded track information.
     * @param trackInfo The loaded information or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.vibrateIfRequired();
        // Populate member variables with information
        radio.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings rather than nulls, so the fields are never null
        // after this.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, because this path has no shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Show the information
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
