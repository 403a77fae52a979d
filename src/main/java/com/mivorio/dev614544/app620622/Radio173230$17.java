package com.mivorio.dev614544.app620622;

final class Radio173230$17 implements Runnable {
    final Radio173230 radio;
    final AudioItem item;

    Radio173230$17(Radio173230 radio, AudioItem audioItem) {
        this.radio=radio;
        this.item=audioItem;
    }

    @Override
    public final void run() {
        // This path leaves artist, album, year and shoutcast empty. Unlike the listener path,
        // dismissLoadingState runs before the fields are set.
        this.radio.removeDialog(3);

        this.radio.resetTrackInfo();
        this.radio.dismissLoadingState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
