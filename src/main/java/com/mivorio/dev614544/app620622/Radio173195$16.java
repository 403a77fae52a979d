package com.mivorio.dev614544.app620622;

final class Radio173195$16 implements TrackInfoListener
{
	final AudioItem item;
	final Radio173195 this$0;

	Radio173195$16(final Radio173195 this$0, final AudioItem audioItem)
	{
		super();
		
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.trackTitle = item.title;
		
		// Even a null result shows the dialog. Artist, album and year are blanked so values from a
		// previous track do not carry over.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		
		// Shoutcast text is always cleared, and the description always comes from the item.
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.removeTrackInfoCallbacks();
		this$0.showDialog(2);
	}
}
