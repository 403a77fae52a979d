package com.mivorio.dev614544.app620622;

/** The audio cache as the screens hold it; AudioCacheService implements it. */
public interface MetadataTask2 {

	/** Told each time an item of the cache changes state. */
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
