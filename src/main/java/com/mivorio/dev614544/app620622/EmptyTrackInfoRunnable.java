package com.mivorio.dev614544.app620622;

final class EmptyTrackInfoRunnable
	implements Runnable
{
	final Radio173219 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Radio173219 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(0x3);
		Radio173219.access$5200(owner);
		Radio173219.access$5400(owner);
		// Only the item's title and description are shown. Every other track field is cleared.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio173219.access$5000(owner);
		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.showDialog(0x2);
	}
}
