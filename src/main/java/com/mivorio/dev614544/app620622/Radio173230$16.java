package com.mivorio.dev614544.app620622;

final class Radio173230$16 implements TrackInfoListener {
    final Radio173230 OuterC;
    final AudioItem item;

    Radio173230$16(Radio173230 radio, AudioItem audioItem) {
        this.OuterC=radio;
        this.item=audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and all fields are set before showDialog(2) at the end.
        this.OuterC.removeDialog(3);
        Radio173230.access$5200(this.OuterC);
        this.OuterC.title = this.item.title;

        // A null trackInfo clears artist, album and year to empty strings rather than keeping the
        // values from a previous track.
        if (trackInfo != null) {
            this.OuterC.artist = trackInfo.artist;
            this.OuterC.album = trackInfo.album;
            this.OuterC.year = trackInfo.year;
        } else {
            this.OuterC.artist = "";
            this.OuterC.album = "";
            this.OuterC.year = "";
        }
        this.OuterC.shoutcast = "";
        this.OuterC.description = this.item.description;
        Radio173230.access$5000(this.OuterC);
        this.OuterC.showingTrackInfo = true;
        Radio173230.access$5400(this.OuterC);
        this.OuterC.showDialog(2);
    }
}
