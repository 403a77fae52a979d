/*
 * Runnable that shows the track info dialog with only the AudioItem's title and description filled
 * in.
 */
package com.mivorio.dev614544.app620622;

final class Radio173210$17
  implements Runnable
{
  final Radio173210 radio;
  final AudioItem item;

  Radio173210$17(Radio173210 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are always blank here, since no track info result is used.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
