package com.mivorio.dev614544.app620622;

/**
 * Shows the item's own title and description with no fetched metadata, and closes the progress
 * dialog first.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Radio173198 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(final Radio173198 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is the progress dialog, dialog 2 shows the track info.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.updateTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.refreshTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
