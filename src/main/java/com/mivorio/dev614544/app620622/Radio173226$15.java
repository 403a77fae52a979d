/*
 * Passes track info from StreamInfoTask2 to radio.showTrackInfo for the captured item. For error
 * codes -3 and -1 it records the URL in radio.lastBadUrl, and it ignores all other codes.
 */
package com.mivorio.dev614544.app620622;

final class Radio173226$15 implements StreamInfoTask2.DownloadListener
{
	final /* synthetic */ Radio173226 radio;
	final /* synthetic */ AudioItem item;

	Radio173226$15(Radio173226 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error)
	{
		switch (error)
		{
			case -3:
			case -1:
				radio.lastBadUrl = url;
				break;
		}
	}
}
