/*
 * Makes one audio item a system sound, one request at a time on the IntentService worker thread.
 * It reads the item, asset folder and sound type from the extras, then opens the source audio from
 * the app's assets or from its URL. It then creates the destination in shared storage: a
 * MediaStore entry on Q and later, a file in the public directory before Q. It copies the bytes
 * and sets the new MediaStore URI as the default for the type. Exactly one answer broadcast is
 * sent per intent, carrying the type so the receiver knows which sound was meant.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm sound: copies its file
 * to shared storage, adds it to the MediaStore and sets it with RingtoneManager. Answers with a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev614544.app620622.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra falls back to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Built before the try with the error action, so every exception or null URI still ends in
		// an error answer; only the success path at the end switches the action.
		Intent answer = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Any type other than notification or alarm lands in the ringtones directory.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// At most one of the three flags is true, the one matching the type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// Asset paths are prefixed by a non-empty folder: folder "sounds" and uri "bell.mp3"
			// open "sounds/bell.mp3". The source is opened first, so a source that cannot be
			// opened fails before any destination is created.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			Uri uri = null;
			OutputStream out = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Shared storage is written through the MediaStore entry.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					// A null insert leaves out null, which copy turns into an IOException.
					out = uri != null ? getContentResolver().openOutputStream(uri) : null;
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					File file = new File(dir, name);
					// Before Q, the file stream is opened only if the directory exists or could be
					// made; otherwise out stays null and no MediaStore row is inserted.
					out = dir.isDirectory() || dir.mkdirs() ? new FileOutputStream(file) : null;
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = out != null ? getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values) : null;
				}
			} catch (IOException | RuntimeException e) {
				// Closes the source even if out.close throws, then rethrows so the outer catch
				// sends the error answer.
				try {
					in.close();
				} finally {
					if (out != null) {
						out.close();
					}
				}
				throw e;
			}
			try {
				// copy closes both streams itself, on success and on failure.
				copy(in, out);
			} catch (IOException | RuntimeException e) {
				// On Q and later, the entry inserted above is deleted when the copy fails.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
					getContentResolver().delete(uri, null, null);
				}
				throw e;
			}
			// Before Q the insert can return null after the file was written; then no default is
			// set and the error answer is sent.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				answer.setAction(BROADCAST_RINGTONE_SET);
			}
		} catch (IOException | RuntimeException e) {
			// The failure is only logged; control continues to send the error answer.
			e.printStackTrace();
		}
		answer.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/** Copies the item's file into shared storage; closes both streams. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// The null check sits inside the outer try, so the source is closed even when there is no
		// destination.
		try {
			if (out == null) {
				throw new IOException("No shared storage");
			}
			try {
				byte[] buffer = new byte[8192];
				// Copies in chunks of up to 8192 bytes until read returns -1.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
