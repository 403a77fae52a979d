package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: for each source URI, the local file it is downloaded to, whether that file is
 * kept, its state and its stored playback progress. It is kept in the app's files (audio_cache.dat,
 * and the screens' older Radio&lt;N&gt;_cache.dat). The services use one map from several threads,
 * so every access holds the map's lock; listeners are called outside it.
 */
public class AudioCacheMap {

	/** Told when the map has deleted a downloaded file of its own accord. */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean succeeded);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * File layout: MAGIC, the entry count, then for each entry the key, the file name, the cached
	 * flag, the state's name and the progress (DataOutputStream encodings).
	 */
	private static final int MAGIC = 0x41434d31;
	private static volatile String directory = "";

	public DeleteListener deleteListener;
	public MetadataTask2.StatusCallback statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap() {
	}

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Sets the directory downloads go to: "audio" in the app's files. */
	static void init(Context context) {
		directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Reads the map from the app's file, replacing what it held. A download that was running when
	 * the file was written is queued again. Throws FileNotFoundException when there is no such
	 * file; when cancelled, the map is left as it was.
	 */
	public void load(Context context, String filename, CancelableTask task) throws IOException {
		Map<String, CacheItem> loaded = new HashMap<>();
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			if (in.readInt() != MAGIC) {
				throw new IOException("Not an audio cache file: " + filename);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				if (task.isCancelled()) {
					return;
				}
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				item.cached = in.readBoolean();
				String state = in.readUTF();
				try {
					item.state = CacheItem.CacheState.valueOf(state);
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown cache state " + state + " in " + filename);
				}
				if (item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				}
				item.progress = in.readInt();
				loaded.put(key, item);
			}
		} finally {
			in.close();
		}
		synchronized (this) {
			items.clear();
			items.putAll(loaded);
		}
	}

	/**
	 * Writes the map to the app's file through a temporary file, so the file is never left half
	 * written. When cancelled, the file is left as it was.
	 */
	public void save(Context context, String filename, CancelableTask task) throws IOException {
		Map<String, CacheItem> snapshot = new HashMap<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				snapshot.put(entry.getKey(), entry.getValue().copy());
			}
		}
		String tempName = filename + ".tmp";
		File temp = context.getFileStreamPath(tempName);
		boolean written = false;
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(tempName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(MAGIC);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				if (task.isCancelled()) {
					break;
				}
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
			out.close();
			written = !task.isCancelled();
		} finally {
			out.close();
			if (!written) {
				temp.delete();
			}
		}
		if (written && !temp.renameTo(context.getFileStreamPath(filename))) {
			temp.delete();
			throw new IOException("Unable to write " + filename);
		}
	}

	/** A copy of the key's item, or CacheItem.empty() when the map has none. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.copy() : CacheItem.empty();
	}

	/** True when the map has an entry for the key, whatever its state. */
	public synchronized boolean isDownloaded(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Sets the state, adding the entry when missing; a change is told to statusListener. */
	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = item.state != state;
			item.state = state;
		}
		MetadataTask2.StatusCallback listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setCached(String key, boolean cached) {
		entry(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** Sets the key's local file: a bare name in getDirectory(), or an absolute path. */
	public synchronized void setFileName(String key, String fileName) {
		entry(key).fileName = fileName != null ? fileName : "";
	}

	/**
	 * A name for the key's next download that no file in the directory and no other entry uses:
	 * the URI's last segment, numbered when taken ("a.mp3", "a-1.mp3", ...).
	 */
	public synchronized String newFileName(String key) {
		String base = Uri.parse(key).getLastPathSegment();
		base = base == null ? "" : base.replaceAll("[^A-Za-z0-9._-]", "_");
		if (base.length() == 0 || base.startsWith(".")) {
			base = "audio" + base;
		}
		int dot = base.lastIndexOf('.');
		String stem = dot > 0 ? base.substring(0, dot) : base;
		String extension = dot > 0 ? base.substring(dot) : "";
		String name = base;
		for (int n = 1; isNameTaken(key, name); n++) {
			name = stem + "-" + n + extension;
		}
		return name;
	}

	/**
	 * The local file of a key, or the path of a file name as entries hold it: a bare name lies in
	 * getDirectory(), an absolute path stands as it is. "" for an unknown key or no file.
	 */
	public synchronized String getFilePath(String keyOrFileName) {
		if (keyOrFileName == null) {
			return "";
		}
		CacheItem item = items.get(keyOrFileName);
		return resolve(item != null ? item.fileName : keyOrFileName);
	}

	/**
	 * Takes in the entries of another map. A key only the other map has is added. For a key both
	 * have, the other map's entry wins unless only this map's entry is cached; the losing entry's
	 * own downloaded file is then deleted and deleteListener told.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> theirs = new HashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				theirs.put(entry.getKey(), entry.getValue().copy());
			}
		}
		final List<String[]> orphans = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				CacheItem their = entry.getValue();
				if (mine == null) {
					items.put(entry.getKey(), their);
					continue;
				}
				CacheItem kept = their.cached || !mine.cached ? their : mine;
				CacheItem dropped = kept == their ? mine : their;
				items.put(entry.getKey(), kept);
				String droppedPath = resolve(dropped.fileName);
				if (dropped.cached && !droppedPath.equals(resolve(kept.fileName)) && new File(droppedPath).exists()) {
					orphans.add(new String[] { entry.getKey(), droppedPath });
				}
			}
		}
		for (final String[] orphan : orphans) {
			new FileDeleteTask(succeeded -> {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(orphan[0], orphan[1], succeeded);
				}
			}).execute(orphan[1]);
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private boolean isNameTaken(String key, String name) {
		String path = resolve(name);
		if (new File(path).exists()) {
			return true;
		}
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && path.equals(resolve(entry.getValue().fileName))) {
				return true;
			}
		}
		return false;
	}

	/** A bare name in the directory, an absolute path as it is; "" for none or any other form. */
	private static String resolve(String fileName) {
		if (fileName == null || fileName.length() == 0) {
			return "";
		}
		if (new File(fileName).isAbsolute()) {
			return fileName;
		}
		return fileName.indexOf('/') < 0 ? directory + "/" + fileName : "";
	}
}
