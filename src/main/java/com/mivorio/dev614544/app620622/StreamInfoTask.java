/*
 * Reads one audio file's tags with MediaMetadataRetriever in the background, handing the retriever
 * to the base class's readTags and failRead.
 */
package com.mivorio.dev614544.app620622;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote (http) or local audio file. */
public class StreamInfoTask extends TrackInfoTask<String> {

	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	public StreamInfoTask(TrackInfoTask.Listener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo2 doInBackground(String... uris) {
		// Kept so a failure can report the address.
		url = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// Remote files are read with an empty header map and an unknown length of -1.
				retriever.setDataSource(url, new HashMap<String, String>());
				return readTags(retriever, -1);
			}
			retriever.setDataSource(url);
			// A local file's length comes from File.length, which is 0 for a missing file.
			return readTags(retriever, (int) new File(url).length());
		} catch (RuntimeException e) {
			return failRead(e);
		} finally {
			try {
				// The retriever is released on every path.
				retriever.release();
			} catch (IOException e) {
				// Nothing more to release.
			}
		}
	}
}
