package com.mivorio.dev614544.app620622;

/**
 * Shows the track info dialog from a lookup result.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Radio173225 radio;
    private final AudioItem item;

    TrackInfoCallback(final Radio173225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        // Cleared first so no field from an earlier track remains.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with title and description from the item and the
        // rest blank.
        if(info != null) {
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
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoProgress();
        radio.showDialog(2);
    }
}
