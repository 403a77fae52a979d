package com.mivorio.dev614544.app620622;

final class TrackInfoFallback implements Runnable {
    final Radio173194 radio;
    final AudioItem item;

	TrackInfoFallback(final Radio173194 radioIn, final AudioItem itemIn) {
        this.radio = radioIn;
        this.item = itemIn;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoLoadListener with a null trackInfo. Here prepareTrackInfoDialog
        // runs before the fields are filled in.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.c;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
