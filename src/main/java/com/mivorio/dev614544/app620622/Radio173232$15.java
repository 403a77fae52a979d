/*
 * Download listener tied to one Radio173232 and AudioItem. It keeps the HTML for error codes -3
 * and -1 and forwards track info to showTrackInfo.
 */
package com.mivorio.dev614544.app620622;

final class Radio173232$15 implements StreamInfoTask2.DownloadListener {
	Radio173232$15(Radio173232 radio, AudioItem audioitem) {
		owner = radio;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	final Radio173232 owner;
	final AudioItem item;
}
