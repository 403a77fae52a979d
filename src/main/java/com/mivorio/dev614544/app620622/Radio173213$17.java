/*
 * Runnable that opens dialog 2 for an item with only its title and description filled in. Artist,
 * album, year and Shoutcast fields are set to empty strings.
 */
package com.mivorio.dev614544.app620622;

final class Radio173213$17 implements Runnable {
    final AudioItem item;
    final Radio173213 radio;

    Radio173213$17(final Radio173213 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // The dialog is prepared before the fields are filled. refreshTrackInfoViews then shows
        // the new values.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
