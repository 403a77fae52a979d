/*
 * Closes dialog 3, fills the radio's track info fields from the captured item and the lookup
 * result, and then shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173226$16 implements TrackInfoListener
{
	final /* synthetic */ Radio173226 radio;
	final /* synthetic */ AudioItem item;

	Radio173226$16(Radio173226 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();

		radio.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, so the dialog shows blanks
		// instead of nulls.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
