package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

/**
 * What the device allows the audio cache now: a network to download over, storage for the files,
 * and whether queued downloads may go on. AudioCacheService hands it the application context.
 */
public final class NetworkState {
	private static volatile Context context;

	private NetworkState() {
	}

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** A network is connected. */
	public static boolean isAvailable() {
		Context c = context;
		if (c == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The app's storage, where the cached files are kept, can be written. */
	public static boolean isStorageAvailable() {
		Context c = context;
		File dir = c == null ? null : c.getFilesDir();
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/**
	 * Queued downloads may go on: a network is connected, and Data Saver does not hold back
	 * background data on it.
	 */
	public static boolean isDownloadAllowed() {
		if (!isAvailable()) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return !(cm.isActiveNetworkMetered()
					&& cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
		}
		return true;
	}
}
