/*
 * Handles a finished track-info lookup for an audio item: it closes the progress dialog, stops the
 * lookup, fills the activity's track fields from the result and shows the info dialog.
 */
package com.mivorio.dev614544.app620622;

final class Radio173195$16 implements TrackInfoListener
{
	final AudioItem item;
	final Radio173195 activity;

	Radio173195$16(final Radio173195 activity, final AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoLookup();
		activity.trackTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoCallbacks();
		activity.showDialog(2);
	}
}
