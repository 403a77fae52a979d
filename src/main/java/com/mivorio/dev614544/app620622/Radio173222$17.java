/*
 * Shows track info for one AudioItem when no lookup result exists: title and description come from
 * the item, and the other fields are cleared.
 */
package com.mivorio.dev614544.app620622;

final class Radio173222$17 implements Runnable {
	final Radio173222 outer;
	final AudioItem item;

	@Override
	final public void run() {
		outer.removeDialog(3);
		outer.stopBlinking();
		outer.setLastPlayStatsSongId();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The views refresh only after every field has been assigned.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}

	Radio173222$17(Radio173222 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}
}
