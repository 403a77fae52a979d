package com.mivorio.dev614544.app620622;

/** Receives the tags a tag read found, on the main thread; TrackInfo.empty() when the file could not be read. */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
