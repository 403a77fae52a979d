package com.mivorio.dev614544.app620622;

/** The tags of an audio file: title, artist, album and year, each null when the file has none. */
public class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo();

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;

	/** The one "no tags" value; compare with ==. */
	public static TrackInfo empty() {
		return EMPTY;
	}
}
