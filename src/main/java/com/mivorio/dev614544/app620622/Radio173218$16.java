package com.mivorio.dev614544.app620622;

final class Radio173218$16
	implements TrackInfoListener
{
	Radio173218$16(Radio173218 radio173218, AudioItem audioitem)
	{
		activity = radio173218;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Radio173218.clearTrackState(activity);
		activity.infoItemTitle = item.title;
		// A null result still opens dialog 2, with artist, title and album blank. It then shows
		// only the item's own title and description.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoTitle = trackinfo.title;
			activity.infoAlbum = trackinfo.album;
		} else {
			activity.infoArtist = "";
			activity.infoTitle = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoItemDescription = item.description;
		Radio173218.refreshTrackDisplay(activity);
		activity.showingTrackInfo = true;
		Radio173218.refreshPlaybackView(activity);
		activity.showDialog(2);
	}

	final Radio173218 activity;
	final AudioItem item;
}
