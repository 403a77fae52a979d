/*
 * Shows dialog 2 with only the audio item's title and description, blanking artist, album, year
 * and trackInfoShoutcast after removing dialog 3; unlike the listener path, prepareTrackInfoDialog
 * runs before the fields are filled.
 */
package com.mivorio.dev614544.app620622;

final class Radio173196$17 implements Runnable {
   final Radio173196 radio;
   final AudioItem item;

   Radio173196$17(Radio173196 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
