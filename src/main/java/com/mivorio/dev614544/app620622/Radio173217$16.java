/*
 * Fills the activity's track-info fields from one AudioItem and the received TrackInfo, using
 * empty strings for artist, album and year when it is null. It then refreshes the views, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173217$16 implements TrackInfoListener {
    final Radio173217 radio;
    final AudioItem item;

    Radio173217$16(Radio173217 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is blanked here even when trackInfo is present.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
