package com.mivorio.dev614544.app620622;

/**
 * Passes fetched track info to the radio along with its item.
 */
final class TrackInfoFetchListener implements Fetcher.Listener {
	private final Radio173197 radio;
	private final AudioItem item;
	
	TrackInfoFetchListener(Radio173197 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onFetched(TrackInfo2 _trackInfo) {
		radio.onTrackInfoFetched(item, _trackInfo);
	}

	@Override
	public final void onFetchResult(String _html, int _result) {
		switch (_result) {
		// Only results -3 and -1 keep the html on the radio.
		case -3:
		case -1:
			radio.lastBadHtml = _html;
			break;

		default:
			break;
		}
	}

}
