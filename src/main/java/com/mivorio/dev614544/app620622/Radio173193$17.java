/*
 * Does the same field filling and dialog switch as the TrackInfoListener in Radio173193$16, but
 * without a track result: only the item's title and description are kept, the other track-info
 * fields are blanked, and dialog 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev614544.app620622;

final class Radio173193$17
        implements Runnable
{
    final Radio173193 activity;
    final AudioItem item;

    Radio173193$17(Radio173193 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.dismissTrackInfoDialog();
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
