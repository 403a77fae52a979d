/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3
 * and the busy dialogs, cancelling any track-info lookup, and blanking the artist, album, year and
 * shoutcast fields.
 */
package com.mivorio.dev614544.app620622;

final class Radio173212$17
    implements Runnable
{

    final Radio173212 radio;
    final AudioItem item;

    Radio173212$17(Radio173212 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissBusyDialogs();
        radio.cancelTrackInfoLookup();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.setTrackLinks();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
