package com.mivorio.dev614544.app620622;

/**
 * What the audio cache knows of one source URI: the local file it is downloaded to, whether that
 * download is kept, its state, and the playback progress stored for it.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** True while the downloaded file is kept and counts for offline play. */
	public boolean cached;
	/** The local file: a bare name in the cache directory, or an absolute path. */
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** The stored playback progress; 0 starts the track from the beginning. */
	public int progress;

	/** An item that is in no cache: not cached, no file, state NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
