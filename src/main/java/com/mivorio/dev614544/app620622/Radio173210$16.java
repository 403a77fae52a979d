package com.mivorio.dev614544.app620622;

final class Radio173210$16
  implements TrackInfoListener
{
  final Radio173210 radio;
  final AudioItem item;

  Radio173210$16(Radio173210 paramMainActivity, AudioItem paramAudioItem)
  {
    this.radio = paramMainActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio173210.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are set to empty so values from a previous item
    // do not carry over.
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio173210.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio173210.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
