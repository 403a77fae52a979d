/*
 * Shows dialog 2 for one item with only its title and description, blanking the artist, album,
 * year and shoutcast fields.
 */
package com.mivorio.dev614544.app620622;

final class Radio173220$17
	implements Runnable
{

	final Radio173220 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, as in the listener that handles a lookup
		// result.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio173220$17(Radio173220 radio, AudioItem audioItem)
	{
		outer = radio;
		item = audioItem;
	}
}
