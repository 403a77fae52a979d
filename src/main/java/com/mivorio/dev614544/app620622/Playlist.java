package com.mivorio.dev614544.app620622;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A screen's list of stations: its items, the current position, and the shuffle and repeat modes.
 * Screens build one from their resource arrays with a PlaylistExpander; the playlist managers
 * expand .pls and .m3u entries over the network and keep the result in a file with a
 * PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the track before it ended. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	/** How the playlist's entries are expanded: automatically, by the playlist manager. */
	public enum ExpandMode {
		AUTOMATIC
	}

	private static final Random random = new Random();
	/** The screen each playlist id was shown by, so that a playlist replacing it keeps that owner. */
	private static final Map<String, String> owners = new ConcurrentHashMap<String, String>();

	/** The same id means the same playlist, whatever its items; screens use their asset path. */
	public String id;
	public String name;
	/** The asset folder that asset items are relative to. */
	public String folder;
	/** The screen that shows this playlist, which the playback notification reopens. */
	public String ownerClassName;
	public String title;
	public String author;
	public String description;
	public String imageUrl;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's playback state when the playlist was last handed to it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	/** Records this playlist's owner under its id; one that names no owner takes its id's owner. */
	private Playlist keepOwner() {
		if (id != null && ownerClassName != null) {
			owners.put(id, ownerClassName);
		} else if (id != null) {
			ownerClassName = owners.get(id);
		}
		return this;
	}

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** Called before playlists are compared; nothing needs preparing. */
	public static void prepare() {
	}

	/**
	 * True when a track of the arrays must be expanded over the network first: its type is
	 * "playlist", or its file is a .pls or .m3u.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST
					|| (i < files.length && isPlaylistFile(files[i]))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String file) {
		String lower = file.toLowerCase();
		return lower.endsWith(".pls") || lower.endsWith(".m3u") || lower.endsWith(".m3u8");
	}

	public int size() {
		return items.size();
	}

	/** The item at the position, or null for a position outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The URI of the item at the position, the key of its cache record; null outside the list. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Moves to the previous item, wrapping to the last one; false when the list is empty. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
		return true;
	}

	/**
	 * Moves to the next item by the shuffle and repeat modes. A track that ended is played again
	 * under ONE_TRACK; past the last item the list wraps only under ALL_TRACKS or when the user
	 * asked. False when there is no next item.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
			boolean hasCurrent = isValidIndex(currentIndex);
			int next = random.nextInt(hasCurrent ? items.size() - 1 : items.size());
			currentIndex = hasCurrent && next >= currentIndex ? next + 1 : next;
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** True for the same playlist (the same id), whatever its items; false for null. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** True only for this very object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * Builds a Playlist: on a screen from its four resource arrays, in a playlist manager by
	 * expanding the arrays' .pls and .m3u entries into the streams they name.
	 */
	public static class PlaylistExpander {
		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;

		/** The asset path of the screen; it becomes the playlist's id and folder. */
		public String path;
		public String ownerClassName;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String author;
		public String description;
		public String imageUrl;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Takes the tracks of the four string arrays as they are, with no network access. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.Type.parse(entry(types, i))));
			}
			done = true;
			return this;
		}

		/**
		 * Takes the tracks of the arrays, fetching each .pls or .m3u entry and putting the streams
		 * it names in its place. Runs on a worker thread; an entry that can't be fetched fails the
		 * expansion, and build() then gives null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.parse(entry(types, i));
					if (type == AudioItem.Type.PLAYLIST || isPlaylistFile(files[i])) {
						try {
							items.addAll(readPlaylistFile(files[i], entry(titles, i), entry(descriptions, i)));
						} catch (IOException e) {
							e.printStackTrace();
							failed = true;
							return this;
						}
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
			} finally {
				running = false;
				done = true;
			}
			return this;
		}

		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : "";
		}

		/** The streams a .pls or .m3u file names, titled by the file or else by the given title. */
		private List<AudioItem> readPlaylistFile(String url, String title, String description) throws IOException {
			HttpURLConnection conn = HttpHelper.openConnection(url, null, null, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
			connection = conn;
			String text;
			try {
				text = readText(conn.getInputStream());
			} finally {
				conn.disconnect();
				connection = null;
			}
			List<AudioItem> streams = new ArrayList<AudioItem>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			List<String> plsTitles = new ArrayList<String>();
			String pendingTitle = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (pls) {
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
					if (key.startsWith("file")) {
						streams.add(new AudioItem(line.substring(eq + 1).trim(), title, description, AudioItem.Type.STREAM));
						plsTitles.add(null);
					} else if (key.startsWith("title") && !streams.isEmpty()) {
						plsTitles.set(streams.size() - 1, line.substring(eq + 1).trim());
					}
				} else if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					streams.add(new AudioItem(line, pendingTitle != null && pendingTitle.length() > 0 ? pendingTitle : title,
							description, AudioItem.Type.STREAM));
					pendingTitle = null;
				}
			}
			for (int i = 0; i < plsTitles.size(); i++) {
				if (plsTitles.get(i) != null && plsTitles.get(i).length() > 0) {
					streams.get(i).title = plsTitles.get(i);
				}
			}
			if (streams.isEmpty()) {
				throw new IOException("No streams in " + url);
			}
			return streams;
		}

		private String readText(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		}

		/** The playlist, or null when the expansion failed. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id != null ? id : path;
			playlist.name = name;
			playlist.folder = path;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			return playlist.keepOwner();
		}

		/** Stops the expansion; a fetch in progress is cut off. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Created, and not yet expanding or done. */
		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private files: JSON holding the playlist, its
	 * items and the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum PlaylistFileState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED, from any thread, to stop a load or save. */
		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.LOADING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				try {
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						if (state == PlaylistFileState.CANCELLED) {
							return;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(out.toString("UTF-8"));
				timestamp = json.getLong("savedAt");
				finish();
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				if (!(e instanceof FileNotFoundException)) {
					state = PlaylistFileState.FAILED;
				}
				throw e;
			}
		}

		/** The playlist that load() read. */
		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
							o.optString("description"), AudioItem.Type.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.albumArtist = o.optString("albumArtist", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.title = json.optString("title", null);
				loaded.author = json.optString("author", null);
				loaded.description = json.optString("description", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				return loaded.keepOwner();
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist data", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException {
			state = PlaylistFileState.SAVING;
			try {
				JSONObject o = new JSONObject();
				o.put("savedAt", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("title", playlist.title);
				o.put("author", playlist.author);
				o.put("description", playlist.description);
				o.put("imageUrl", playlist.imageUrl);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album)
							.put("albumArtist", item.albumArtist).put("year", item.year));
				}
				o.put("items", array);
				if (state == PlaylistFileState.CANCELLED) {
					return;
				}
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish();
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Unable to write " + filename, e);
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
		}

		private void finish() {
			if (state != PlaylistFileState.CANCELLED) {
				state = PlaylistFileState.DONE;
			}
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** True when the last load or save ended in an error. */
		public boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public boolean isLoading() {
			return state == PlaylistFileState.LOADING;
		}

		public boolean isSaving() {
			return state == PlaylistFileState.SAVING;
		}
	}
}
