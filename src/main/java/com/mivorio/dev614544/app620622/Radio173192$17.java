/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3, with artist,
 * album, year and shoutcast blanked. Unlike the TrackInfoListener path, prepareTrackInfoDialog
 * runs before the fields are set.
 */
package com.mivorio.dev614544.app620622;

final class Radio173192$17
    implements Runnable
{
    final Radio173192 radio;
    final AudioItem item;

    Radio173192$17(Radio173192 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
