/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. The artist,
 * album, year and shoutcast fields are set to empty strings.
 */
package com.mivorio.dev614544.app620622;

final class Radio173226$17 implements Runnable
{
	final /* synthetic */ Radio173226 radio;
	final /* synthetic */ AudioItem item;

	Radio173226$17(Radio173226 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
