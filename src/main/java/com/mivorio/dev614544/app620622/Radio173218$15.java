/*
 * Stream-info listener for one item. For error codes -3 and -1 it keeps the message in the
 * activity's lastBadHtml and ignores other codes. It passes track info to showStreamInfo.
 */
package com.mivorio.dev614544.app620622;

final class Radio173218$15
	implements StreamInfoTask2.DownloadListener
{
	Radio173218$15(Radio173218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == -3 || code == -1) {
			activity.lastBadHtml = message;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		activity.showStreamInfo(item, trackInfo);
	}

	final Radio173218 activity;
	final AudioItem item;
}
