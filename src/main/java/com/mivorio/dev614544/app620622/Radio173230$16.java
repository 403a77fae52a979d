/*
 * Fills the Radio173230 track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item; artist, album and
 * year come from the TrackInfo, or become empty strings when it is null, and shoutcast is always
 * cleared before the views are updated.
 */
package com.mivorio.dev614544.app620622;

final class Radio173230$16 implements TrackInfoListener {
    final Radio173230 radio;
    final AudioItem item;

    Radio173230$16(Radio173230 radio, AudioItem audioItem) {
        this.radio=radio;
        this.item=audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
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
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.dismissLoadingState();
        this.radio.showDialog(2);
    }
}
