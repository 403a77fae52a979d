package com.mivorio.dev614544.app620622;

final class ShowTrackInfoRunnable implements Runnable {
   final Radio173204 radio;
   final AudioItem item;

   ShowTrackInfoRunnable(Radio173204 r, AudioItem i) {
      radio = r;
      item = i;
   }

   @Override
   public final void run() {
      // Shows only the item's own title and description, with every fetched field blank.
      radio.removeDialog(3);
      radio.resetTrackInfoViews();
      radio.showTrackInfoPanel();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
