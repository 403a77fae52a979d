/*
 * Shows dialog 2 for an audio item without looked-up info: title and description come from the
 * item and every other track field is blanked before the views refresh.
 */
package com.mivorio.dev614544.app620622;

final class Radio173199$17 implements Runnable {
    final Radio173199 radio;
    final AudioItem item;

    Radio173199$17(Radio173199 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, while Radio173199$16 prepares it
        // after refreshing the views.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
