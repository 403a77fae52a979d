package com.mivorio.dev614544.app620622;

/**
 * Fetch callback tied to one radio and one item. Each result is passed to showTrackInfo together
 * with that item.
 */
final class Radio173215$15 implements StreamInfoTask2.DownloadListener
{
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{

		radio.showTrackInfo(item, trackInfo);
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

	Radio173215$15(Radio173215 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio173215 radio;
	final AudioItem item;
}
