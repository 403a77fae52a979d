package com.mivorio.dev614544.app620622;

final class Radio173195$15 implements StreamInfoTask2.DownloadListener
{
	final AudioItem item;
	final Radio173195 activity;

	Radio173195$15(final Radio173195 activity, final AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int errValue)
	{
		// Only these two error values record the URL in lastBadUrl. All other errors are ignored.
		switch (errValue)
		{
			case StreamInfoTask2.ERROR_HTTP:
			case StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE:
				activity.lastBadUrl = url;
				break;
		}
	}
}
