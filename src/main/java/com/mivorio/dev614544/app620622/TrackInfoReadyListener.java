package com.mivorio.dev614544.app620622;

final class TrackInfoReadyListener implements TrackInfoListener {

  final Radio173198 radio;
  final AudioItem item;

  TrackInfoReadyListener(final Radio173198 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is the progress dialog, dialog 2 shows the track info.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year blank. Title and description
    // always come from the item.
    if (null != info) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfo();
    // This is set before updateTrackInfoDialog and showDialog(2), which follow it.
    radio.showingTrackInfo = true;
    radio.updateTrackInfoDialog();
    radio.showDialog(2);
  }
}
