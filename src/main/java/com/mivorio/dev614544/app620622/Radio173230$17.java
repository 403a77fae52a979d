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
        // access$5400 runs before the fields are set.
        this.OuterC.removeDialog(3);

        Radio173230.access$5200(this.OuterC);
        Radio173230.access$5400(this.OuterC);
        this.OuterC.title = this.item.title;
        this.OuterC.artist = "";
        this.OuterC.album = "";
        this.OuterC.year = "";
        this.OuterC.shoutcast = "";
        this.OuterC.description = this.item.description;
        Radio173230.access$5000(this.OuterC);
        this.OuterC.showingTrackInfo = true;
        this.OuterC.showDialog(2);
    }
}
