/*
 * Track-info callback that fills the activity's track fields from one AudioItem plus an optional
 * TrackInfo, then replaces dialog 3 with dialog 2. A null result leaves artist, album and year
 * empty, and the shoutcast field is cleared either way.
 */
package com.mivorio.dev614544.app620622;

final class Radio173208$16
implements TrackInfoListener {
    final Radio173208 radio;
    final AudioItem item;

    Radio173208$16(Radio173208 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned, and before the dialog is
        // prepared and shown.
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
