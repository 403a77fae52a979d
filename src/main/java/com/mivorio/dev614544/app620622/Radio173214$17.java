/*
 * Runnable that shows dialog 2 for an item using only its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.mivorio.dev614544.app620622;

final class Radio173214$17 implements Runnable {
    final Radio173214 radio;
    final AudioItem item;

    Radio173214$17(Radio173214 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped and old track fields cleared before new values are set.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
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
