package com.mivorio.dev614544.app620622;

final class Radio173230$16 implements TrackInfoListener {
    final Radio173230 OuterC;
    final AudioItem item;

    Radio173230$16(Radio173230 radio, AudioItem audioItem) {
        this.OuterC=radio;
        this.item=audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and all fields are set before showDialog(2) at the end.
        this.OuterC.removeDialog(3);
        this.OuterC.resetTrackInfo();
        this.OuterC.trackInfoTitle = this.item.title;

        // A null trackInfo clears artist, album and year to empty strings rather than keeping the
        // values from a previous track.
        if (trackInfo != null) {
            this.OuterC.trackInfoArtist = trackInfo.artist;
            this.OuterC.trackInfoAlbum = trackInfo.album;
            this.OuterC.trackInfoYear = trackInfo.year;
        } else {
            this.OuterC.trackInfoArtist = "";
            this.OuterC.trackInfoAlbum = "";
            this.OuterC.trackInfoYear = "";
        }
        this.OuterC.trackInfoShoutcast = "";
        this.OuterC.trackInfoDescription = this.item.description;
        this.OuterC.updateTrackInfoViews();
        this.OuterC.showingTrackInfo = true;
        this.OuterC.dismissLoadingState();
        this.OuterC.showDialog(2);
    }
}
