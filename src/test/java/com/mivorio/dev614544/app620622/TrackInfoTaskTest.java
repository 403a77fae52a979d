/*
 * Unit tests of the lookup tasks: StreamInfoTask2 reads a station status page, while
 * StreamInfoTask and MetadataTask read the tags of a remote file or an asset. Each test runs a
 * task and waits in finish for its background work, then drains the main looper, since results
 * arrive there; Recorder and Events take the callbacks and log them in order. The last test drives
 * failures directly through fail, which sets the task's url and page and calls fail and
 * onPostExecute on the test thread, to show which listener method each error kind reaches.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@ClassRule
	public static StationRule station = new StationRule();

	/** Records what a lookup delivered. */
	static class Recorder implements StreamInfoTask2.DownloadListener, TrackInfoListener {
		/**
		 * Both onTrackInfo overloads add here, so results keeps the order of delivery whatever the
		 * result type.
		 */
		final List<Object> results = new ArrayList<Object>();
		String errorUrl;
		int errorCode;

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			errorUrl = url;
			errorCode = code;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	}

	private static <R> void finish(AsyncTask<?, ?, R> task) throws Exception {
		try {
			// get blocks until the background work ends and throws CancellationException for a
			// cancelled task.
			task.get();
		} catch (CancellationException e) {
			// A cancelled task has no result.
		}
		// onPostExecute and the listener calls are posted to the main looper, so they run only
		// once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamLookupReadsTheStatusPageFigures() throws Exception {
		// The title holds commas and an HTML entity; the lookup must keep the commas and turn
		// &amp; into &.
		station.server.songTitle = "Artist, The - Song, Part 2 &amp; more";
		Recorder recorder = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(recorder);
		task.execute(station.server.url("/jazz"));
		// Nothing is delivered until finish drains the main looper.
		assertTrue(recorder.results.isEmpty());
		finish(task);
		TrackInfo2 info = (TrackInfo2) recorder.results.get(0);
		assertEquals("Artist, The - Song, Part 2 & more", info.getSongTitle());
		assertEquals(1, info.streamStatus);
		assertEquals(32, info.maxListeners);
		assertEquals(128, info.bitrate);
		assertEquals(0, info.currentListeners);
		assertNull(recorder.errorUrl);
	}

	@Test
	public void streamLookupFailuresReportTheUrlAndCode() throws Exception {
		// Nothing is expected to listen on port 1, so the connection fails before any page is
		// read.
		String dead = "http://localhost:1/jazz";
		Recorder refused = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(refused);
		task.execute(dead);
		finish(task);
		assertEquals(dead, refused.errorUrl);
		assertEquals(StreamInfoTask2.ERROR_NETWORK, refused.errorCode);
		// A failed lookup also calls onTrackInfo with null, which lands in results.
		assertNull(refused.results.get(0));

		// Both pages parse to null: one has no figures in its body, and the other has a body of
		// seven comma-separated fields.
		assertNull(StreamInfoTask2.parse("<html><body><h1>Stand-in station</h1></body></html>"));
		assertNull(StreamInfoTask2.parse("<body>a,b,c,d,e,f,g</body>"));
	}

	@Test
	public void cancelledLookupDeliversNothing() throws Exception {
		Recorder recorder = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(recorder);
		task.execute(station.server.url("/jazz"));
		// Cancelled right after execute, so neither a result nor an error may follow.
		task.cancel(true);
		finish(task);
		assertTrue(recorder.results.isEmpty());
		assertNull(recorder.errorUrl);
	}

	@Test
	public void assetTagReadGivesTheTags() throws Exception {
		File file = File.createTempFile("tagged", ".mp3");
		// The file is empty; only the descriptor matters, because the retriever shadow answers by
		// data source.
		new FileOutputStream(file).close();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 0);
		// Built from the same descriptor with offset 0 and length 0, so the tags registered below
		// are found when the task reads this asset.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		// The date tag is what comes back as year.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1999");
		Recorder recorder = new Recorder();
		MetadataTask task = new MetadataTask((TrackInfoListener) recorder);
		task.execute(afd);
		finish(task);
		TrackInfo info = (TrackInfo) recorder.results.get(0);
		assertEquals("Tune", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Record", info.album);
		assertEquals("1999", info.year);

	}

	@Test
	public void remoteTagReadGivesTheTagsOrEmpty() throws Exception {
		String url = station.server.url("/tagged.mp3");
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask((TrackInfoListener) recorder);
		task.execute(url);
		finish(task);
		assertEquals(StationServer.TAG_TITLE, ((TrackInfo) recorder.results.get(0)).title);

		// A record listener gets the file's record: its tags' song title and bitrate, no listeners.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
		// The cast picks the constructor overload; with this listener type, the task delivers a
		// TrackInfo2 record instead of a TrackInfo.
		task = new StreamInfoTask((TrackInfoTask.Listener) recorder);
		task.execute(url);
		finish(task);
		TrackInfo2 record = (TrackInfo2) recorder.results.get(1);
		assertEquals(StationServer.TAG_ARTIST + " - " + StationServer.TAG_TITLE, record.getSongTitle());
		// The bitrate tag of 192000 becomes 192 after division by 1000.
		assertEquals(192, record.bitrate);
		assertEquals(0, record.streamStatus);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(station.server.url("/index.html"),
				new HashMap<String, String>()), new IllegalArgumentException("not audio"));
		Recorder failed = new Recorder();
		StreamInfoTask bad = new StreamInfoTask((TrackInfoListener) failed);
		bad.execute(station.server.url("/index.html"));
		finish(bad);
		// assertSame: a failed read delivers the shared empty instance, not a new one.
		assertSame(TrackInfo.empty(), failed.results.get(0));
	}

	/** Records which of its methods a lookup called. */
	static class Events implements TrackInfoTask.ParseErrorListener, TrackInfoTask.ErrorListener,
			TrackInfoTask.CancelListener, TrackInfoTask.ProgressListener {
		/**
		 * Each callback appends one line, so the list shows both which methods ran and their
		 * order.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			calls.add("info " + info);
		}

		@Override
		public void onTrackInfoFailed() {
			calls.add("failed");
		}

		@Override
		public void onStreamInfoDeserializationError(String url, String page) {
			calls.add("parse " + url + " " + page);
		}

		@Override
		public void onError(MetadataException e) {
			calls.add("error " + e.id);
		}

		@Override
		public void onCancelled() {
			calls.add("cancelled");
		}

		@Override
		public void onMetadataProgress(int position, int length) {
			calls.add("progress " + position + "/" + length);
		}
	}

	/**
	 * Sets the fields the failure callbacks read, then calls fail and onPostExecute directly, so
	 * no background work or network is involved.
	 */
	private static void fail(TrackInfoTask<String> task, int error) {
		task.url = "http://localhost/jazz";
		task.page = "<html></html>";
		task.fail(error, null);
		task.onPostExecute(null);
	}

	@Test
	public void eachFailureReachesTheMethodForItsKind() throws Exception {
		Events events = new Events();
		fail(new StreamInfoTask2(events), TrackInfoTask.ERROR_NOT_A_STATUS_PAGE);
		fail(new StreamInfoTask2(events), TrackInfoTask.ERROR_NETWORK);
		fail(new StreamInfoTask(events), TrackInfoTask.ERROR_BAD_FILE);
		// NOT_A_STATUS_PAGE reaches the parse callback with url and page, NETWORK reaches
		// onTrackInfoFailed, and BAD_FILE reaches onError with an exception whose id is the url.
		assertEquals(Arrays.asList("parse http://localhost/jazz <html></html>", "failed", "error http://localhost/jazz"), events.calls);

		// A listener without the method for that kind hears it through the one it has.
		final List<String> calls = new ArrayList<String>();
		fail(new StreamInfoTask2(new TrackInfoTask.FailureListener() {
			public void onTrackInfo(TrackInfo2 info) {
				calls.add("info " + info);
			}

			public void onTrackInfoFailed() {
				calls.add("failed");
			}
		}), TrackInfoTask.ERROR_NOT_A_STATUS_PAGE);
		fail(new StreamInfoTask(new TrackInfoTask.ErrorListener() {
			public void onTrackInfo(TrackInfo2 info) {
				calls.add("info " + info);
			}

			public void onError(MetadataException e) {
				calls.add("error " + e.id);
			}
		}), TrackInfoTask.ERROR_FILE_NOT_FOUND);
		// A listener with only onTrackInfo gets null for an HTTP error.
		fail(new StreamInfoTask2(info -> calls.add("info " + info)), TrackInfoTask.ERROR_HTTP);
		assertEquals(Arrays.asList("failed", "error http://localhost/jazz", "info null"), calls);

		// A tag read reports its progress; a cancelled lookup tells a listener that asks.
		String url = station.server.url("/tagged.mp3");
		StreamInfoTask read = new StreamInfoTask(events);
		read.execute(url);
		finish(read);
		// Index 3 follows the three calls logged above: the tag read reports 0 of length -1, then
		// -1 of -1.
		assertEquals("progress 0/-1", events.calls.get(3));
		assertEquals("progress -1/-1", events.calls.get(4));
		StreamInfoTask2 cancelled = new StreamInfoTask2(events);
		// Cancelled before execute, so onCancelled is the last call logged.
		cancelled.cancel(true);
		cancelled.execute(station.server.url("/jazz"));
		finish(cancelled);
		assertEquals("cancelled", events.calls.get(events.calls.size() - 1));
	}
}
