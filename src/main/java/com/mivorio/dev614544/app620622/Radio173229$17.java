/*
 * Fallback for a track-info request on one AudioItem: it closes dialog 3, stops the lookup task,
 * shows only the item's title and description with the other fields blank, then opens dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173229$17 implements Runnable {
    final Radio173229 activity;
    final AudioItem item;

   Radio173229$17(Radio173229 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        // The views are reset before the fields are filled, unlike the listener path, which resets
        // after updating.
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
