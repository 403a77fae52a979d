package com.mivorio.dev614544.app620622;

final class Radio173230$17 implements Runnable {
    final Radio173230 OuterC;
    final AudioItem item;

    Radio173230$17(Radio173230 radio, AudioItem audioItem) {
        this.OuterC=radio;
        this.item=audioItem;
    }

    @Override
    public final void run() {
        // This path leaves artist, album, year and shoutcast empty. Unlike the listener path,
        // dismissLoadingState runs before the fields are set.
        this.OuterC.removeDialog(3);

        this.OuterC.resetTrackInfo();
        this.OuterC.dismissLoadingState();
        this.OuterC.trackInfoTitle = this.item.title;
        this.OuterC.trackInfoArtist = "";
        this.OuterC.trackInfoAlbum = "";
        this.OuterC.trackInfoYear = "";
        this.OuterC.trackInfoShoutcast = "";
        this.OuterC.trackInfoDescription = this.item.description;
        this.OuterC.updateTrackInfoViews();
        this.OuterC.showingTrackInfo = true;
        this.OuterC.showDialog(2);
    }
}
