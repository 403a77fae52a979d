/*
 * Track-info listener for one audio item. It removes dialog 3, fills the screen's track-info
 * fields from the result and the item's title and description, refreshes the views, and opens
 * dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173213$16 implements TrackInfoListener {
    final AudioItem item;
    final Radio173213 radio;

    Radio173213$16(final Radio173213 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, so the views show blanks instead of
        // earlier values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        // The flag is set after the views are refreshed and before the dialog is prepared and
        // shown.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
