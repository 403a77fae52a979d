package com.mivorio.dev614544.app620622;

/** A long job's cancel token: cancelled from one thread, polled by the thread doing the work. */
public interface CancelableTask {
	void cancel();

	boolean isCancelled();
}
