/*
 * Fills the activity's track-info fields from an AudioItem and a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the result or are blanked when it is null; the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev614544.app620622;

final class Radio173193$16
        implements TrackInfoListener
{
    final Radio173193 activity;
    final AudioItem item;

    Radio173193$16(Radio173193 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.dismissTrackInfoDialog();
        activity.showDialog(2);
    }
}
