/*
 * Shows track info made from only the item's title and description, with artist, album, year and
 * Shoutcast fields emptied, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173228$17 implements Runnable {
    final Radio173228 radio;
    final AudioItem item;

    Radio173228$17(Radio173228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.dismissLoadingState();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
