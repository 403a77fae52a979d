/*
 * Runnable that shows dialog 2 for one item without fetched data: only title and description come
 * from the item and the other fields are blanked. Unlike the listener, prepareTrackInfoDialog runs
 * here before the fields are set.
 */
package com.mivorio.dev614544.app620622;

final class Radio173215$17 implements Runnable
{
    final Radio173215 radio;
    final AudioItem item;
    
	@Override
    public final void run()
	{

		this.radio.removeDialog(3);

		radio.clearTrackInfo();

		radio.prepareTrackInfoDialog();

		this.radio.trackInfoTitle = this.item.title;

		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

    Radio173215$17(Radio173215 radio, AudioItem item)
	{
        this.radio = radio;
        this.item = item;
    }
}
