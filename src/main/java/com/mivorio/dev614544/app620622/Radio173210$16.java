/*
 * Listener that turns a track info result into the shown track info: it resets the Radio173210
 * track info fields, takes the title and description from the AudioItem and the rest from the
 * result, refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev614544.app620622;

final class Radio173210$16
  implements TrackInfoListener
{
  final Radio173210 radio;
  final AudioItem item;

  Radio173210$16(Radio173210 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    // A null result still sets artist, album and year, to empty strings, so every field holds a
    // string before refreshTrackInfoViews runs.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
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
