/*
 * Shows dialog 2 in place of dialog 3 with only the AudioItem's title and description, and every
 * other track info field blank. Here the menu is refreshed before the fields are filled and before
 * showingTrackInfo is set to true.
 */
package com.mivorio.dev614544.app620622;

final class Radio173203$17 implements Runnable {
     Radio173203$17(Radio173203 radio, AudioItem audioItem) {
         outer = radio;
         item = audioItem;
     }

     @Override
     public final void run() {
         outer.removeDialog(3);
         outer.resetTrackInfoState();
         outer.refreshTrackInfoMenu();
         outer.trackInfoTitle = item.title;
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
         outer.trackInfoShoutcast = "";
         outer.trackInfoDescription = item.description;
         outer.updateTrackInfoViews();
         outer.showingTrackInfo = true;
         outer.showDialog(2);
     }

    final Radio173203 outer;
    final AudioItem item;
}
