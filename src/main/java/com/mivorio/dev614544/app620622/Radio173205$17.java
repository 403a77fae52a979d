/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the audio item's title and
 * description, blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev614544.app620622;

final class Radio173205$17
implements Runnable {
    final Radio173205 activity;
    final AudioItem item;

    Radio173205$17(Radio173205 radio173205, AudioItem audioItem) {
        this.activity = radio173205;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here resetDialogState runs before the fields are set, whereas the TrackInfoListener
        // version calls it after updateTrackInfoDisplay.
        this.activity.resetDialogState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
