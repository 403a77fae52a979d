package com.mivorio.dev614544.app620622;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onFileDeleted(boolean succeeded);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean succeeded = true;
		for (String path : paths) {
			succeeded &= new File(path).delete();
		}
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		listener.onFileDeleted(succeeded);
	}
}
