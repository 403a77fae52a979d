package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@ClassRule
	public static StationRule station = new StationRule();

	/** Records what a lookup delivered. */
	static class Recorder implements StreamInfoTask2.DownloadListener, TrackInfoListener {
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
			task.get();
		} catch (CancellationException e) {
			// A cancelled task has no result.
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamLookupReadsTheStatusPageFigures() throws Exception {
		station.server.songTitle = "Artist, The - Song, Part 2 &amp; more";
		Recorder recorder = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(recorder);
		task.execute(station.server.url("/jazz"));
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
		String dead = "http://localhost:1/jazz";
		Recorder refused = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(refused);
		task.execute(dead);
		finish(task);
		assertEquals(dead, refused.errorUrl);
		assertEquals(StreamInfoTask2.ERROR_NETWORK, refused.errorCode);
		assertNull(refused.results.get(0));

		assertNull(StreamInfoTask2.parse("<html><body><h1>Stand-in station</h1></body></html>"));
		assertNull(StreamInfoTask2.parse("<body>a,b,c,d,e,f,g</body>"));
	}

	@Test
	public void cancelledLookupDeliversNothing() throws Exception {
		Recorder recorder = new Recorder();
		StreamInfoTask2 task = new StreamInfoTask2(recorder);
		task.execute(station.server.url("/jazz"));
		task.cancel(true);
		finish(task);
		assertTrue(recorder.results.isEmpty());
		assertNull(recorder.errorUrl);
	}

	@Test
	public void assetTagReadGivesTheTags() throws Exception {
		File file = File.createTempFile("tagged", ".mp3");
		new FileOutputStream(file).close();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 0);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "1999");
		Recorder recorder = new Recorder();
		MetadataTask task = new MetadataTask(recorder);
		task.execute(afd);
		finish(task);
		TrackInfo info = (TrackInfo) recorder.results.get(0);
		assertEquals("Tune", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Record", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void remoteTagReadGivesTheTagsOrNull() throws Exception {
		String url = station.server.url("/tagged.mp3");
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(url);
		finish(task);
		assertEquals(StationServer.TAG_TITLE, ((TrackInfo) recorder.results.get(0)).title);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(station.server.url("/index.html"),
				new HashMap<String, String>()), new IllegalArgumentException("not audio"));
		Recorder failed = new Recorder();
		StreamInfoTask bad = new StreamInfoTask(failed);
		bad.execute(station.server.url("/index.html"));
		finish(bad);
		assertNull(failed.results.get(0));
	}
}
