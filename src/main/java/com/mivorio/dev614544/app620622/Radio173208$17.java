/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, with artist,
 * album, year and shoutcast left empty, after removing dialog 3.
 */
package com.mivorio.dev614544.app620622;

final class Radio173208$17 implements Runnable {
    
    final Radio173208 radio;
    final AudioItem item;
    
    Radio173208$17(Radio173208 radio173208, AudioItem item) {
        this.radio = radio173208;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoState();
        // Unlike Radio173208$16, the dialog is prepared here before the fields are assigned and
        // refreshed.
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
