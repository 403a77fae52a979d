/*
 * Shows the info dialog for an item with only its title and description, after clearing the other
 * track fields and ending any pending lookup.
 */
package com.mivorio.dev614544.app620622;

final class Radio173195$17 implements Runnable
{
	final AudioItem item;
	final Radio173195 activity;

	Radio173195$17(final Radio173195 activity, final AudioItem item)
	{
		super();
		
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelTrackInfoLookup();
		activity.removeTrackInfoCallbacks();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The fields are filled and applied before showDialog runs.
		activity.updateTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
