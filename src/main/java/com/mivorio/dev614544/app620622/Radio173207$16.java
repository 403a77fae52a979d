package com.mivorio.dev614544.app620622;

final class Radio173207$16
  implements TrackInfoListener
{
  final Radio173207 this$0;
  final AudioItem val$item;

  Radio173207$16(Radio173207 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new track fields.
    this.this$0.removeDialog(3);
    Radio173207.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without loaded info, artist, album and year are blanked instead of being left from an
    // earlier item.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio173207.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio173207.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
