package com.mivorio.dev614544.app620622;

final class Radio173195$17 implements Runnable
{
	final AudioItem item;
	final Radio173195 this$0;

	Radio173195$17(final Radio173195 this$0, final AudioItem audioItem)
	{
		super();
		
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the dialog with only the item's title and description. Every other track field is
		// cleared so nothing stale is displayed.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.removeTrackInfoCallbacks();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
