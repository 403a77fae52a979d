package com.mivorio.dev614544.app620622;

final class Radio173213$16 implements TrackInfoListener {
    final AudioItem val$item;
    final Radio173213 this$0;

    Radio173213$16(final Radio173213 $this, final AudioItem $item) {
        this.this$0 = $this;
        this.val$item = $item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo $audioTrackInfo) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Title and description always come from the item, never from the track info.
        this.this$0.trackInfoTitle = this.val$item.title;
        if ($audioTrackInfo != null) {
            this.this$0.trackInfoArtist = $audioTrackInfo.artist;
            this.this$0.trackInfoAlbum = $audioTrackInfo.album;
            this.this$0.trackInfoYear = $audioTrackInfo.year;
        }
        else {
            // With no track info, these are set to empty strings, so nothing from an earlier item
            // remains.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Prepared after the fields and views are updated. Dialog 2 is shown last.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
