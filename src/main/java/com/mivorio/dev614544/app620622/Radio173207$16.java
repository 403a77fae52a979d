/*
 * Handles a track-info result for one AudioItem. It closes dialog 3 and resets the activity's
 * track-info fields, then fills title and description from the item, and artist, album and year
 * from the result, or empty strings when the result is null. Finally it refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173207$16
  implements TrackInfoListener
{
  final Radio173207 radio;
  final AudioItem item;

  Radio173207$16(Radio173207 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
