package com.mivorio.dev614544.app620622;

/** A plain cancel flag, for AudioCacheMap's load and save. */
public class CancelSignal implements CancelableTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
