/*
 * Receives the result of a track-info lookup, fills the activity's track-info fields from it and
 * the audio item, and shows dialog 2 after removing dialog 3. A null result still opens the
 * dialog, with artist, album and year blanked while the title and description come from the item.
 */
package com.mivorio.dev614544.app620622;

final class Radio173196$16 implements TrackInfoListener {
   final Radio173196 radio;
   final AudioItem item;

   Radio173196$16(Radio173196 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
