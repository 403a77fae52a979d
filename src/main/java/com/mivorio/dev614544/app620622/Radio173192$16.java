/*
 * Fills the radio's track-info fields from a TrackInfo result plus the item's own title and
 * description, then removes dialog 3 and shows dialog 2. A null result leaves artist, album and
 * year empty.
 */
package com.mivorio.dev614544.app620622;

final class Radio173192$16
    implements TrackInfoListener
{
    final Radio173192 radio;
    final AudioItem item;

    Radio173192$16(Radio173192 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        // Resetting before the fields are assigned clears values from a previous item; the views
        // are updated before the dialog is shown.
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied here, whatever the result holds.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
