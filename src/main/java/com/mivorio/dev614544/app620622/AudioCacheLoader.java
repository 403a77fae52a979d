package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache file per request on the IntentService worker thread and registers the map
 * with AudioCacheService under the file's name. It then sends LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR with the request's extras, so the receiver gets back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev614544.app620622.AudioCacheLoader.";

	private LocalBroadcastManager localBroadcastManager;
	private volatile CancelableTask currentTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		CancelableTask task = currentTask;
		if (task != null) {
			task.cancel();
		}
		super.onDestroy();
	}

	/** A CANCEL request stops the load running now, from the main thread. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			CancelableTask task = currentTask;
			if (task != null) {
				task.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			CancelableTask task = new CancelSignal();
			currentTask = task;
			try {
				AudioCacheMap map = new AudioCacheMap();
				map.load(this, filename, task);
				if (task.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerMap(filename, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				currentTask = null;
			}
		}
		Intent broadcast = new Intent(PREFIX + "broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			broadcast.putExtras(intent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
