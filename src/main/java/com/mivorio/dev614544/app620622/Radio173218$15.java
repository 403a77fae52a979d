package com.mivorio.dev614544.app620622;

final class Radio173218$15
	implements StreamInfoTask2.DownloadListener
{
	Radio173218$15(Radio173218 radio173218, AudioItem audioitem)
	{
		activity = radio173218;
		item = audioitem;
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message. Other failure codes are ignored.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = message;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		activity.showStreamInfo(item, trackinfo2);
	}

	final Radio173218 activity;
	final AudioItem item;
}
