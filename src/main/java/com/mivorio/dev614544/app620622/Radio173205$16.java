/*
 * Track-info listener that closes dialog 3, fills the activity's track-info fields from its audio
 * item and the received result, refreshes the display and then shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173205$16
implements TrackInfoListener {
    final Radio173205 activity;
    final AudioItem item;

    Radio173205$16(Radio173205 radio173205, AudioItem audioItem) {
        this.activity = radio173205;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, so
        // only the item's title and description carry text.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.resetDialogState();
        this.activity.showDialog(2);
    }
}
