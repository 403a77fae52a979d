package com.mivorio.dev614544.app620622;

final class Radio173232$16 implements TrackInfoListener {
	Radio173232$16(Radio173232 Radio173232, AudioItem audioitem) {
		owner = Radio173232;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio173232.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank. Title and
		// description always come from item.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio173232.access$5000(owner);
		owner.showingTrackInfo = true;
		// access$5400 runs after showingTrackInfo is set. Radio173232$17 calls it before filling
		// the fields.
		Radio173232.access$5400(owner);
		owner.showDialog(2);
	}

	final Radio173232 owner;
	final AudioItem item;
}
