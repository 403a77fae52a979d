package com.mivorio.dev614544.app620622;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
    final Radio173227 radio;
    final AudioItem item;
    
    ShowEmptyTrackInfoRunnable(Radio173227 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.dismissLoadingState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
