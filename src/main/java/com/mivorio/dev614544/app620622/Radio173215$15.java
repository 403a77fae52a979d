package com.mivorio.dev614544.app620622;

/**
 * Fetch callback tied to one radio and one item. Each result is passed to access$3100 together
 * with that item.
 */
final class Radio173215$15 implements StreamInfoTask2.DownloadListener
{
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{

		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only these status codes keep the page
		switch (status)
		{
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}

	Radio173215$15(Radio173215 radio177820, AudioItem audioItem2)
	{
		radio = radio177820;
		item = audioItem2;
	}

	final Radio173215 radio;
	final AudioItem item;
}
