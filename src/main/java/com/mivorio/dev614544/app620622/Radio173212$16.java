/*
 * Track-info callback for one audio item: clears dialog 3 and the busy dialogs, copies the item's
 * title and description and the looked-up artist, album and year onto the radio, then shows dialog
 * 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173212$16
    implements TrackInfoListener
{

    final Radio173212 radio;
    final AudioItem item;

    Radio173212$16(Radio173212 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.dismissBusyDialogs();
        radio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.setTrackLinks();
        radio.showingTrackInfo = true;
        radio.cancelTrackInfoLookup();
        radio.showDialog(2);
    }
}
