/*
 * Fills Radio173211's track info fields for one AudioItem, after removing dialog 3 and clearing
 * old state, then refreshes the views and shows dialog 2. Title and description come from the
 * item; artist, album and year come from trackInfo, or are set to empty strings when it is null.
 */
package com.mivorio.dev614544.app620622;

final class Radio173211$16
        implements TrackInfoListener {
    final Radio173211 owner;
    final AudioItem item;

    Radio173211$16(Radio173211 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always emptied, whatever trackInfo holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
