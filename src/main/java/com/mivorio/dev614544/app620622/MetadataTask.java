/*
 * Reads one asset's tags on a worker thread. Only the first descriptor is used; its offset and
 * length confine the retriever to that asset's bytes. The open retriever and the length go to
 * readTags, and a runtime error goes to failRead.
 */
package com.mivorio.dev614544.app620622;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. */
public class MetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	public MetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	public MetadataTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor fd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever, (int) fd.getLength());
		} catch (RuntimeException e) {
			return failRead(e);
		} finally {
			// The retriever and the descriptor are released whether the read succeeded or threw.
			try {
				retriever.release();
				fd.close();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
	}
}
