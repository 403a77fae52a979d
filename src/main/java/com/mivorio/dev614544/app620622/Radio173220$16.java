/*
 * Fills the Radio173220 track-info fields from a lookup result and the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev614544.app620622;

final class Radio173220$16 implements TrackInfoListener {

	final Radio173220 outer;
	final AudioItem item;

	Radio173220$16(Radio173220 radio, AudioItem audioItem) {
		outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
