package com.mivorio.dev614544.app620622;

final class TrackInfoDownloadListener
	implements StreamInfoTask2.DownloadListener
{
	final Radio173219 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio173219 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2)
	{
		// Track info is handed to the owner together with the item it was requested for.
		Radio173219.access$3100(owner, item, trackInfo2);
	}

	@Override
	public final void onError(String lastHtml, int errorCode)
	{
		// Only codes -3 and -1 keep the last HTML on the owner. Other codes are ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				owner.lastStatusHtml = lastHtml;
				break;
		}
	}
}
