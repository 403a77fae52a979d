/*
 * Shows the track-info dialog for an AudioItem with only its title and description. It closes
 * dialog 3, resets and prepares the dialog state, blanks artist, album, year and Shoutcast,
 * refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173207$17
  implements Runnable
{
  final Radio173207 radio;
  final AudioItem item;

  Radio173207$17(Radio173207 radio, AudioItem item)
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
