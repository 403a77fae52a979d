package com.mivorio.dev614544.app620622;

/**
 * Opens the same dialog as TrackInfoCallback with no lookup data: only the item's title and
 * description.
 */
final class TrackInfoFallback implements Runnable {
    private final Radio173225 radio;
    private final AudioItem item;

    TrackInfoFallback(final Radio173225 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
