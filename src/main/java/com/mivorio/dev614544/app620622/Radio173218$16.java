package com.mivorio.dev614544.app620622;

final class Radio173218$16
	implements TrackInfoListener
{
	Radio173218$16(Radio173218 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist and album blank. It then shows
		// only the item's own title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoTitle = trackInfo.title;
			activity.trackInfoAlbum = trackInfo.album;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoTitle = item.title;
			activity.trackInfoAlbum = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackDisplay();
		activity.showingTrackInfo = true;
		activity.updateProgress();
		activity.showDialog(2);
	}

	final Radio173218 activity;
	final AudioItem item;
}
