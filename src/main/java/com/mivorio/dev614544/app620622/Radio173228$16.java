/*
 * Fills the track-info fields of Radio173228 from the item and the lookup result, refreshes the
 * views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173228$16 implements TrackInfoListener {
    final Radio173228 radio;
    final AudioItem item;

    Radio173228$16(Radio173228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;

        // With no lookup result, artist, album and year are set to empty strings so values from an
        // earlier track do not remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
        // Set after the views are updated and before the loading state is cleared and the dialog
        // is shown.
        radio.showingTrackInfo = true;
        radio.dismissLoadingState();

        radio.showDialog(2);
    }
}
