package com.mivorio.dev614544.app620622;

/**
 * Fills the track info fields for the item and shows dialog 2. A null result still shows the
 * dialog, with artist, album and year blank.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio173206 radio;
    final AudioItem item;

    TrackInfoCallback(Radio173206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        radio.removeDialog(3);
        Radio173206.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio173206.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;

        Radio173206.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
