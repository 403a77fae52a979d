package com.mivorio.dev614544.app620622;

/** The tags of an audio file: title, artist, album and year, each null when the file has none. */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	static {
		EMPTY.title = "";
		EMPTY.artist = "";
		EMPTY.album = "";
		EMPTY.year = "";
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;

	/** The one "no tags" value, given for a file that could not be read; compare with ==. */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
