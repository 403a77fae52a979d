package com.mivorio.dev614544.app620622;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. The URI is a URL, or for an asset a file name relative to
 * the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/** The track type named by a screen's track_types array. */
	public enum Type {
		/** A live stream URL. */
		STREAM,
		/** The URL of a .pls or .m3u file that names the streams; expanded over the network. */
		PLAYLIST,
		/** A remote audio file that can be downloaded to the cache. */
		FILE,
		/** An audio file bundled in the app's assets. */
		ASSET;

		public boolean isLiveStream() {
			return this == STREAM || this == PLAYLIST;
		}

		/** Reads a track type string such as "stream"; anything unknown counts as a stream. */
		public static Type parse(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.STREAM);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String albumArtist;
	public String year;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The item that matches nothing, not even itself. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are items for the same URI; false when either is null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file, not a live stream, so it can be saved to the cache. */
	public boolean isDownloadable() {
		return type == Type.FILE;
	}

	/** True for an http(s) URI, which the share text then names. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(albumArtist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.albumArtist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
