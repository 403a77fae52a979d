package com.mivorio.dev614544.app620622;

/**
 * The figures of a SHOUTcast status page (7.html): listeners, stream status, bitrate and the song
 * being played. A file's record holds its tags too, its tags' title as the song and its bitrate.
 */
public class TrackInfo2 extends TrackInfo {

	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the station has a source connected, 0 when it is offline. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	public TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no stream data" value; compare with ==. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song title, "" when there is none. */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
