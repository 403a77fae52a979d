package com.mivorio.dev614544.app620622;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup: runs in the background and delivers its result to its listener on the main
 * thread, after execute() has returned. cancel(true) stops it, and a cancelled task delivers
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Title, artist, album and year of the retriever's data source; the year falls back to the date. */
	protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (info.year == null) {
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		return info;
	}
}
