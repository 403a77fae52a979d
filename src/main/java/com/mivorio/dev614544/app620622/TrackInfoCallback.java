package com.mivorio.dev614544.app620622;

final class TrackInfoCallback implements TrackInfoListener {
   final Radio173204 radio;
   final AudioItem item;

   TrackInfoCallback(Radio173204 r, AudioItem i) {
      radio = r;
      item = i;
   }

   @Override
   public final void onTrackInfoReceived(final TrackInfo t) {
      // Dialog 3 is removed before dialog 2 is shown. With no info, artist, album and year are
      // shown blank.
      radio.removeDialog(3);
      radio.resetTrackInfoViews();
      radio.trackInfoTitle = item.title;
      if (t == null) {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      else {
         radio.trackInfoArtist = t.artist;
         radio.trackInfoAlbum = t.album;
         radio.trackInfoYear = t.year;
      }
      radio.trackInfoShoutcast = "";
      // Title and description always come from the item, never from the fetched info.
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showTrackInfoPanel();
      radio.showDialog(2);
   }
}
