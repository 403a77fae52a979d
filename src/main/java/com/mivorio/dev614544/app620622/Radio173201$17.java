package com.mivorio.dev614544.app620622;

final class Radio173201$17 implements Runnable {
	Radio173201$17(final Radio173201 this$0,
			final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	final Radio173201 this$0;
	final AudioItem item;

	 @Override
	 public final void run() {
		 this$0.removeDialog(3);
		 this$0.dismissTrackInfoLoading();
		 this$0.prepareTrackInfoDialog();
		 this$0.trackInfoTitle = item.title;
		 this$0.trackInfoArtist = "";
		 this$0.trackInfoAlbum = "";
		 this$0.trackInfoYear = "";
		 this$0.trackInfoShoutcast = "";
		 this$0.trackInfoDescription = item.description;
		 this$0.refreshTrackInfoViews();
		 this$0.showingTrackInfo = true;
		 this$0.showDialog(2);
	 }
}
