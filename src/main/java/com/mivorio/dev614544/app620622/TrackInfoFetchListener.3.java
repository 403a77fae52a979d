package com.mivorio.dev614544.app620622;

final class TrackInfoFetchListener implements Fetcher.Listener
{
    final Radio173227 radio;
    final AudioItem item;
    
    TrackInfoFetchListener(Radio173227 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }
    
	@Override
	public final void onFetched(TrackInfo2 trackInfo) {
    	radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html on the activity. Other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
    		break;
    	}
	}

}
