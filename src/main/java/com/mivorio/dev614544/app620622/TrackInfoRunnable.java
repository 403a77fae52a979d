package com.mivorio.dev614544.app620622;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are blank.
 */
final class TrackInfoRunnable implements Runnable {
    final Radio173206 radio;
    final AudioItem item;

    TrackInfoRunnable(Radio173206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio173206.clearTrackInfoState(radio);
        Radio173206.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio173206.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
