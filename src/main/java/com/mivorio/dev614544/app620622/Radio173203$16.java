/*
 * Fills Radio173203's track info fields for one AudioItem and shows dialog 2 in place of dialog 3.
 * Title and description come from the item; artist, album and year come from info, or are blanked
 * when info is null. The Shoutcast field is always blank.
 */
package com.mivorio.dev614544.app620622;

final class Radio173203$16 implements TrackInfoListener {
     Radio173203$16(Radio173203 radio, AudioItem audioItem) {
         outer = radio;
         item = audioItem;
     }

     @Override
     public final void onTrackInfo(final TrackInfo info) {
         outer.removeDialog(3);
         outer.resetTrackInfoState();
         outer.trackInfoTitle = item.title;
         if (info != null) {
             outer.trackInfoArtist = info.artist;
             outer.trackInfoAlbum = info.album;
             outer.trackInfoYear = info.year;
         } else {
             outer.trackInfoArtist = "";
             outer.trackInfoAlbum = "";
             outer.trackInfoYear = "";
         }
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         outer.updateTrackInfoViews();
         outer.showingTrackInfo = true;
         outer.refreshTrackInfoMenu();
         outer.showDialog(2);
     }

    final Radio173203 outer;
    final AudioItem item;
}
