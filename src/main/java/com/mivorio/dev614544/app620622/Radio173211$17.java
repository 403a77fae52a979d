/*
 * Shows dialog 2 for one AudioItem with only the item's title and description filled in. It
 * removes dialog 3, clears and prepares the track info state, empties artist, album, year and
 * shoutcast, and then refreshes the views.
 */
package com.mivorio.dev614544.app620622;

final class Radio173211$17
        implements Runnable {
    final Radio173211 owner;
    final AudioItem item;

    Radio173211$17(Radio173211 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
