/*
 * Runnable that opens dialog 2 for an item without fetched track data. The title and description
 * come from the item, and the other fields are blank. Unlike the listener path,
 * prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.mivorio.dev614544.app620622;

final class Radio173200$17 implements Runnable {
   final Radio173200 radio;
   final AudioItem item;


   Radio173200$17(Radio173200 radio, AudioItem item) {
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
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
