package com.mivorio.dev614544.app620622;

final class Radio173228$17 implements Runnable {
    final Radio173228 radio;
    final AudioItem item;

    Radio173228$17(Radio173228 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display path as the listener in Radio173228$16, but with no looked-up info, so every
     * lookup field is blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio173228.access$5200(radio);
        Radio173228.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		Radio173228.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
