package com.mivorio.dev614544.app620622;

/**
 * Shows the same track info dialog as Radio173200$16, but without fetched info. Only the title and
 * description come from the item, and the other fields are cleared.
 */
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
      Radio173200.access$5200(this.radio);
      Radio173200.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio173200.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
