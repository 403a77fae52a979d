package com.mivorio.dev614544.app620622;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All the tag fields are
 * left blank.
 */
final class Radio173193$17
        implements Runnable
{
    final Radio173193 this$0;
    final AudioItem val$item;

    Radio173193$17(Radio173193 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Stored info is cleared and any open track info dialog is dismissed before the new values
        // are set.
        this$0.dismissTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
