package com.mivorio.dev614544.app620622;

final class Radio173218$17
	implements Runnable
{
	Radio173218$17(Radio173218 radio173218, AudioItem audioitem)
	{
		activity = radio173218;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This gives the same display as a null track-info result, but here refreshPlaybackView
		// runs before the fields are filled in.
		activity.removeDialog(3);
		Radio173218.clearTrackState(activity);
		Radio173218.refreshPlaybackView(activity);
		activity.infoItemTitle = item.title;
		activity.infoArtist = "";
		activity.infoTitle = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemDescription = item.description;
		Radio173218.refreshTrackDisplay(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Radio173218 activity;
	final AudioItem item;
}
