package com.mivorio.dev614544.app620622;

final class Radio173218$17
	implements Runnable
{
	Radio173218$17(Radio173218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This gives the same display as a null track-info result, but here updateProgress runs
		// before the fields are filled in.
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.updateProgress();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoTitle = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Radio173218 activity;
	final AudioItem item;
}
