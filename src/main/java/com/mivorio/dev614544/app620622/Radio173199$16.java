/*
 * Fills the screen's track fields once track info arrives, taking title and description from the
 * audio item and artist, album and year from the info, then refreshes the views and shows dialog
 * 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173199$16 implements TrackInfoListener {
    final Radio173199 radio;
    final AudioItem item;

    Radio173199$16(Radio173199 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackTitle = this.item.title;
        // A null info still opens the dialog, with the three info fields blanked.
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
