package com.mivorio.dev614544.app620622;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup: runs in the background and delivers its outcome to its listener on the main
 * thread, after execute() has returned. A tag listener gets the file's tags, or TrackInfo.empty()
 * when the file could not be read. A record listener gets the record, or null when the lookup
 * failed; a record listener that also implements one of the interfaces below is told of that
 * event instead, and of its progress and a cancel.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Integer, TrackInfo2> {

	/** The page was fetched but is not a status page. */
	public static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached or the connection failed; worth trying again later. */
	public static final int ERROR_NETWORK = -2;
	/** The server answered with an HTTP error, so it has no status page. */
	public static final int ERROR_HTTP = -3;
	/** The file could not be opened. */
	public static final int ERROR_FILE_NOT_FOUND = -4;
	/** The file was opened but its tags could not be read. */
	public static final int ERROR_BAD_FILE = -5;

	/** Receives a lookup's record on the main thread; null when the lookup failed. */
	public interface Listener {
		void onTrackInfo(TrackInfo2 info);
	}

	/** Told when nothing could be had: the server or file could not be reached, or had no page. */
	public interface FailureListener extends Listener {
		void onTrackInfoFailed();
	}

	/** Also told apart: the status page of the stream at url was fetched but held no figures. */
	public interface ParseErrorListener extends FailureListener {
		void onStreamInfoDeserializationError(String url, String page);
	}

	/** Told of a file whose tags could not be read, or of any failure when it has no other method. */
	public interface ErrorListener extends Listener {
		void onError(MetadataException e);
	}

	/** Told when the lookup was cancelled. */
	public interface CancelListener extends Listener {
		void onCancelled();
	}

	/** Told how far a tag read has come: the bytes read and the file's length, -1 when unknown. */
	public interface ProgressListener extends Listener {
		void onMetadataProgress(int position, int length);
	}

	private final TrackInfoListener tagListener;
	private final Listener listener;
	/** The address looked up, why the lookup failed (one of the ERROR_ codes) and a page it could not read. */
	protected String url;
	protected int error;
	protected String page;
	private Throwable cause;

	protected TrackInfoTask(TrackInfoListener tagListener) {
		this.tagListener = tagListener;
		this.listener = null;
	}

	protected TrackInfoTask(Listener listener) {
		this.tagListener = null;
		this.listener = listener;
	}

	/** Records why the lookup failed; returns the null result. */
	protected TrackInfo2 fail(int error, Throwable cause) {
		this.error = error;
		this.cause = cause;
		return null;
	}

	/**
	 * Reads the retriever's data source of the given length (-1 when unknown): its title, artist,
	 * album and year, the year falling back to the date, and its bitrate in kbit/s. The song title
	 * is "artist - title", or the title alone.
	 */
	protected TrackInfo2 readTags(MediaMetadataRetriever retriever, int length) {
		publishProgress(0, length);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		String song = title == null ? "" : artist == null ? title : artist + " - " + title;
		TrackInfo2 info = new TrackInfo2(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, song);
		info.title = title;
		info.artist = artist;
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (info.year == null) {
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		}
		publishProgress(length, length);
		return info;
	}

	/** A tag read that threw: a file that can't be opened fails with ERROR_FILE_NOT_FOUND, else ERROR_BAD_FILE. */
	protected TrackInfo2 failRead(RuntimeException e) {
		return fail(e instanceof IllegalArgumentException ? ERROR_FILE_NOT_FOUND : ERROR_BAD_FILE, e);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (listener instanceof ProgressListener) {
			((ProgressListener) listener).onMetadataProgress(progress[0], progress[1]);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener instanceof CancelListener) {
			((CancelListener) listener).onCancelled();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (tagListener != null) {
			tagListener.onTrackInfo(info != null ? info : TrackInfo.empty());
		} else if (info != null) {
			listener.onTrackInfo(info);
		} else if (error == ERROR_NOT_A_STATUS_PAGE && listener instanceof ParseErrorListener) {
			((ParseErrorListener) listener).onStreamInfoDeserializationError(url, page);
		} else if (listener instanceof ErrorListener && (error == ERROR_BAD_FILE || !(listener instanceof FailureListener))) {
			((ErrorListener) listener).onError(new MetadataException(url, cause));
		} else if (listener instanceof FailureListener) {
			((FailureListener) listener).onTrackInfoFailed();
		} else {
			if (listener instanceof StreamInfoTask2.DownloadListener) {
				((StreamInfoTask2.DownloadListener) listener).onError(url, error);
			}
			listener.onTrackInfo(null);
		}
	}
}
