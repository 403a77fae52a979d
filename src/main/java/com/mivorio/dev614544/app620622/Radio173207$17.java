package com.mivorio.dev614544.app620622;

final class Radio173207$17
  implements Runnable
{
  final Radio173207 this$0;
  final AudioItem val$item;

  Radio173207$17(Radio173207 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * Fills in only the item's title and description and clears every other field, so values from an
   * earlier item do not remain.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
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
