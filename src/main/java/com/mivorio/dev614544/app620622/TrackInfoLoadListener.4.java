package com.mivorio.dev614544.app620622;

final class TrackInfoLoadListener implements TrackInfoListener
{
    final Radio173227 radio;
    final AudioItem item;
    
    TrackInfoLoadListener(Radio173227 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }
    
	/**
	 * A null trackInfo still shows dialog 2, with artist, album and year left blank. Title and
	 * description always come from the audio item.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.dismissLoadingState();
		radio.showDialog(2);
	}

}
