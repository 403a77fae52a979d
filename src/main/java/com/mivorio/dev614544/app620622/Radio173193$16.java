package com.mivorio.dev614544.app620622;

/**
 * Fills the track info fields from a lookup result for one item and then shows dialog 2.
 */
final class Radio173193$16
        implements TrackInfoListener
{
    final Radio173193 this$0;
    final AudioItem val$item;

    Radio173193$16(Radio173193 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result shows blank artist, album and year. The title and description always come
        // from the item.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The views are updated before showDialog, so the dialog opens with the new values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoDialog();
        this$0.showDialog(2);
    }
}
