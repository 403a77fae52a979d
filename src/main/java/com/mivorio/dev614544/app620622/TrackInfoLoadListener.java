package com.mivorio.dev614544.app620622;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Radio173194 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio173194 radioIn, AudioItem audioItem) {
        this.radio = radioIn;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.c;
        // A null trackInfo leaves the artist, album and year fields empty instead of null.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.c;
			this.radio.trackInfoAlbum = trackInfo.d;
			this.radio.trackInfoYear = trackInfo.e;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;
        // Views are refreshed only after every field is set.
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
