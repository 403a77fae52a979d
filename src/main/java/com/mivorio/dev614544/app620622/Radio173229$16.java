/*
 * Handles a track-info lookup result for one AudioItem. It closes dialog 3, stops the lookup task
 * and fills the activity's track-info fields from the result, or blanks artist, album and year
 * when the result is null. Title and description always come from the item, and the views are
 * refreshed before dialog 2 is shown.
 */
package com.mivorio.dev614544.app620622;

final class Radio173229$16 implements TrackInfoListener {
    final Radio173229 activity;
    final AudioItem item;

    Radio173229$16(Radio173229 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoViews();
        activity.showDialog(2);
    }
}
