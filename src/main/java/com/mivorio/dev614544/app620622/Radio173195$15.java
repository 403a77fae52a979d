package com.mivorio.dev614544.app620622;

final class Radio173195$15 implements StreamInfoTask2.DownloadListener
{
	final AudioItem item;
	final Radio173195 this$0;

	Radio173195$15(final Radio173195 this$0, final AudioItem audioItem)
	{
		super();
		
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo2)
	{
		this$0.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(final String pha, final int errValue)
	{
		// Only error values -3 and -1 record the URL in lastBadUrl. All other errors are ignored.
		switch (errValue)
		{
			case -3:
			case -1:
				this$0.lastBadUrl = pha;
				break;
		}
	}
}
