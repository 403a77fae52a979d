/*
 * Track-info callback for one audio item. It removes dialog 3 and resets the screen's track
 * fields. It takes the title and description from the item, and the artist, album and year from
 * the result, then shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173200$16 implements TrackInfoListener {
   final Radio173200 radio;
   final AudioItem item;


   Radio173200$16(Radio173200 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is always blanked on this path, even when a result arrives.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      this.radio.showDialog(2);
   }
}
