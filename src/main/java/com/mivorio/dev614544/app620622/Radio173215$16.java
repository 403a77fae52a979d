/*
 * Track-info callback for one radio and audio item. It removes dialog 3 and clears the old info.
 * It fills title and description from the item, and artist, album and year from the result, or
 * empty strings when the result is null. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173215$16 implements TrackInfoListener
{
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{

		radio.removeDialog(3);

		radio.clearTrackInfo();

		radio.trackInfoTitle = audioItem.title;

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
		radio.trackInfoDescription = audioItem.description;

		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	Radio173215$16(Radio173215 radio, AudioItem audioItem)
	{

		this.radio = radio;
		this.audioItem = audioItem;
	}

	final Radio173215 radio;

	final AudioItem audioItem;
}
