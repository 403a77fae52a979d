package com.mivorio.dev614544.app620622;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blank.
 */
final class Radio173213$17 implements Runnable {
    final AudioItem val$item;
    final Radio173213 this$0;

    Radio173213$17(final Radio173213 $this, final AudioItem $item) {
        this.this$0 = $this;
        this.val$item = $item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Prepared before the fields are filled. refreshTrackInfoViews below then pushes the new
        // values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
