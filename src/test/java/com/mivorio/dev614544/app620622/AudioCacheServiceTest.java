/*
 * Checks the audio cache against a local station server: downloading, the cache state and file a
 * download leaves, refusing bad answers, deleting, saving and reloading the cache map, merging a
 * screen's cache file, and cancelling in the file downloader. Every local broadcast the cache and
 * downloader send is recorded in order, and actions and last read them back. The services the code
 * under test starts are not run by Robolectric, so runNextStartedService takes the next started
 * intent, calls that worker's onHandleIntent at once, then idles the main looper so posted results
 * and broadcasts arrive before the assertions. Each controller built is kept and destroyed after
 * the test.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven by its intents. The services it starts are taken from the started
 * services and run here, each IntentService's work called directly so it runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * One station server serves the whole class, as a class rule; the tests only ask it for URLs.
	 */
	@ClassRule
	public static StationRule station = new StationRule();

	/**
	 * Prefix for the extra keys the tests build by hand, such as AUTOPLAY, AUTOPLAY_INTENT and
	 * AUDIO_CACHE_FILENAME.
	 */
	private static final String EXTRA = "com.mivorio.dev614544.app620622.extra.";
	/**
	 * Cache map file names: the one switched to as the current file, and a screen's file that is
	 * merged in or written by a download aimed at it.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String SCREEN = "Radio173191_cache.dat";

	private Application app;
	/**
	 * Every broadcast intent received, in arrival order; JUnit makes a new instance per test, so
	 * each test starts with an empty list.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Every controller built, so tearDown can destroy the services that tests created.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run inline on the calling thread, so their work is done by the time the call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Resets the registered map for both file names before each test.
		AudioCacheService.registerMap(SHARED, null);
		AudioCacheService.registerMap(SCREEN, null);
		IntentFilter filter = new IntentFilter();
		// Each cache action is made by swapping LOADED in BROADCAST_LOADED, so all of them share
		// its prefix; for example DOWNLOADING gives the AudioCache.broadcast.DOWNLOADING action
		// that actions reports.
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED",
				"STATUS_CHANGE" }) {
			filter.addAction(AudioCacheService.BROADCAST_LOADED.replace("LOADED", action));
		}
		filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev614544.app620622.FileDownloader.broadcast.CANCELLED");
		// An intent's categories must all be in the filter to match, so broadcasts sent with the
		// default category are still heard.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// The broadcast manager is shared by the process; unregistering stops this test's list
		// from growing in a later test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		for (ServiceController<? extends Service> controller : services) {
			controller.destroy();
		}
	}

	@Test
	public void downloadEndsCachedWithTheFileOnDiskAndStartsAutoplay() throws IOException {
		String url = station.server.url("/tagged.mp3");
		PendingIntent autoplay = PendingIntent.getService(app, IdGenerator.next(),
				new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), 0);
		AudioCacheService service = startCacheService(downloadIntent(url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The download command puts the service in the foreground before the download itself has
		// run.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

		// Runs the download worker the command started; its progress and result broadcasts are
		// delivered by the idle at the end.
		runNextStartedService();

		CacheItem item = service.getItem(url);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(service.getFilePath(url));
		assertEquals("tagged.mp3", file.getName());
		// The served file begins with an ID3 tag header, so these bytes show the file on disk
		// holds the server's content.
		assertEquals("ID3", firstBytes(file, 3));
		assertTrue(actions().contains("FileDownloader.broadcast.PROGRESS"));
		assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADING"));
		assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Once the download ends, the autoplay pending intent has been sent, so the play command
		// is the next started service.
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
	}

	@Test
	public void aCachedDownloadPlaysFromItsFile() {
		String url = station.server.url("/tagged.mp3");
		AudioCacheService cache = startCacheService(null);
		cache.switchFile(SHARED);
		runNextStartedService();
		cache.downloadFile(url);
		runNextStartedService();
		String path = cache.getFilePath(url);
		// ShadowMediaPlayer needs media info for each data source; this one gives the cached file
		// 1000 ms of length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Playlist playlist = new Playlist.PlaylistExpander("files", "Files").expand(new String[] { url },
				new String[] { "Tune" }, new String[] { "" }, new String[] { "file" }).build();
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
				new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
						.putExtra(AudioService.EXTRA_TRACK_INDEX, 0)).create();
		services.add(controller);
		controller.get().setPlaylist(playlist);

		controller.startCommand(0, 1);
		idle();

		assertTrue(controller.get().isPlaying());
		// Not streaming shows the player opened the cached file rather than the URL.
		assertFalse(controller.get().isStreaming());
	}

	@Test
	public void aPageAnsweredAsHtmlIsRefused() {
		String url = station.server.url("/index.html");
		AudioCacheService service = startCacheService(downloadIntent(url));

		runNextStartedService();

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertFalse(service.isCached(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		// The server answers this path as an HTML page, which the downloader refuses by content
		// type and leaves no file.
		assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void anHttpErrorEndsTheDownloadInError() {
		String url = station.server.url("/missing.mp3");
		AudioCacheService service = startCacheService(downloadIntent(url));

		runNextStartedService();

		assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
		assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
	}

	@Test
	public void withoutANetworkNoDownloadStarts() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, downloadFile returns false at once and starts no worker.
		shadowOf(cm).setActiveNetworkInfo(null);
		String url = station.server.url("/tagged.mp3");
		AudioCacheService service = startCacheService(null);

		assertFalse(service.downloadFile(url));
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void queuedDownloadsWaitWhileDataSaverHoldsBackAMeteredNetwork() {
		startCacheService(null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(NetworkState.isDownloadAllowed());
		assertTrue(NetworkState.isStorageAvailable());

		// Data saver on: the network still counts as available, but downloads are held back.
		shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);

		assertTrue(NetworkState.isAvailable());
		assertFalse(NetworkState.isDownloadAllowed());
	}

	@Test
	public void aCachedFileIsNotDownloadedAgain() {
		String url = station.server.url("/tagged.mp3");
		AudioCacheService service = download(url);

		// The second request answers true from the cache, starts no worker and leaves the entry
		// READY.
		assertTrue(service.downloadFile(url));
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
	}

	@Test
	public void deleteRemovesTheFileAndUncachesTheEntry() {
		String url = station.server.url("/tagged.mp3");
		AudioCacheService service = download(url);
		String path = service.getFilePath(url);

		// Deletion through the command path, with start id 2 after the download's 1.
		service.onStartCommand(new Intent(AudioCacheService.Action_DeleteFile, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
		idle();

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// The entry stays in the map, no longer cached, with its state reset to READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void deleteCachedFileDeletesTheDownload() throws IOException {
		String url = station.server.url("/tagged.mp3");
		AudioCacheService service = download(url);
		String path = service.getFilePath(url);

		assertTrue(service.deleteCachedFile(url));
		idle();

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void saveCacheThenLoadCacheGivesBackTheSameMap() {
		AudioCacheService first = startCacheService(null);
		first.switchFile(SHARED);
		runNextStartedService();
		first.cacheMap.setFileName("http://a/1.mp3", "1.mp3");
		first.setCached("http://a/1.mp3", true);
		first.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
		first.setProgress("http://a/1.mp3", 42);
		first.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);

		// The save runs in its own worker, which is run next and broadcasts SAVED with the file
		// name.
		first.onStartCommand(cacheIntent(AudioCacheService.Action_SaveCache).putExtra(AudioCacheService.EXTRA_FILENAME,
				SHARED), 0, 2);
		runNextStartedService();
		assertEquals(SHARED, last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// Clears the registered map so the second service must read the saved file from disk.
		AudioCacheService.registerMap(SHARED, null);
		AudioCacheService second = startCacheService(cacheIntent(AudioCacheService.Action_LoadCache)
				.putExtra(AudioCacheService.EXTRA_FILENAME, SHARED));
		runNextStartedService();
		second.switchFile(SHARED);

		// switchFile after the load starts no further worker, since the map is already loaded.
		assertNull(shadowOf(app).peekNextStartedService());
		CacheItem one = second.getItem("http://a/1.mp3");
		assertTrue(one.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, one.state);
		assertEquals("1.mp3", one.fileName);
		assertEquals(42, one.progress);
		assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://a/2.mp3").state);
		assertFalse(second.isCached("http://a/2.mp3"));
	}

	@Test
	public void aScreenCacheFileIsMergedOnceAndThenDeleted() throws IOException {
		AudioCacheService service = startCacheService(null);
		AudioCacheMap screen = new AudioCacheMap();
		screen.setFileName("http://a/old.mp3", "old.mp3");
		screen.setCached("http://a/old.mp3", true);
		screen.setStatus("http://a/old.mp3", CacheItem.CacheState.DOWNLOADED);
		screen.save(app, SCREEN, new CancelSignal());
		service.switchFile(SHARED);
		runNextStartedService();
		service.setStatus("http://a/new.mp3", CacheItem.CacheState.QUEUED);

		// Merging keeps entries already in the current map, such as the QUEUED new.mp3, and adds
		// the cached old.mp3 from the screen file.
		service.loadAndMerge(SCREEN);
		runNextStartedService();

		assertTrue(service.isCached("http://a/old.mp3"));
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://a/new.mp3").state);
		assertTrue(AudioCacheService.getMap(SHARED).isCached("http://a/old.mp3"));
		// After the merge the screen's map is unregistered and its file deleted.
		assertNull(AudioCacheService.getMap(SCREEN));
		assertFalse(app.getFileStreamPath(SCREEN).exists());
		assertEquals(SCREEN, last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// The screen file exists again, yet a second merge starts no worker: a file is merged only
		// once.
		screen.save(app, SCREEN, new CancelSignal());
		service.loadAndMerge(SCREEN);
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		String url = station.server.url("/tagged.mp3");
		AudioCacheService service = startCacheService(null);
		service.switchFile(SHARED);
		runNextStartedService();
		String path = new File(service.cacheMap.getDirectory(), "other.mp3").getPath();
		new File(path).getParentFile().mkdirs();
		Intent intent = new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", SCREEN);
		app.startService(intent);

		// First the download worker, then the worker it starts to record the result in the named
		// cache file.
		runNextStartedService();
		runNextStartedService();

		AudioCacheMap other = new AudioCacheMap();
		other.load(app, SCREEN, new CancelSignal());
		assertTrue(other.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
		assertEquals(path, other.getFilePath(url));
		// The download is recorded in the screen's file and not in the current map.
		assertFalse(service.isDownloaded(url));
		assertEquals(path, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
	}

	@Test
	public void aCancelLeavesTheDownloadsQueuedBehindItToRun() {
		String url = station.server.url("/tagged.mp3");
		FileDownloader downloader = build(FileDownloader.class, null);
		downloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, new File(app.getFilesDir(), "first.mp3").getPath()));

		// Cancel for the same URL arrives after the first download, with start id 3, then a second
		// download of that URL is handled; it still runs and writes its file.
		downloader.onStartCommand(new Intent("com.mivorio.dev614544.app620622.FileDownloader.action.CANCEL", null, app,
				FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 3);
		downloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, new File(app.getFilesDir(), "queued.mp3").getPath()));
		idle();

		List<String> actions = actions();
		// The last broadcast is the queued download's DOWNLOADED, not a cancel.
		assertEquals("FileDownloader.broadcast.DOWNLOADED", actions.get(actions.size() - 1));
		assertTrue(new File(app.getFilesDir(), "queued.mp3").exists());
	}

	@Test
	public void aFailedLoadOfTheCurrentFileIsReported() {
		AudioCacheService service = startCacheService(null);

		service.switchFile(SHARED);
		// Nothing has saved SHARED in this test, so loading it as the current file ends in an
		// ERROR broadcast.
		runNextStartedService();

		assertEquals("", last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
	}

	private Intent cacheIntent(String action) {
		return new Intent(action, null, app, AudioCacheService.class);
	}

	private Intent downloadIntent(String url) {
		return cacheIntent(AudioCacheService.Action_Download).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
	}

	/** Creates the cache service and, with an intent, starts it with that command. */
	private AudioCacheService startCacheService(Intent intent) {
		// The service is created but not started; without an intent the test calls its methods
		// directly.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent)
				.create();
		services.add(controller);
		if (intent != null) {
			// Hands the intent given to buildService to onStartCommand with start id 1.
			controller.startCommand(0, 1);
		}
		return controller.get();
	}

	/**
	 * Downloads one URL through the full command path and checks it ended cached.
	 */
	private AudioCacheService download(String url) {
		AudioCacheService service = startCacheService(downloadIntent(url));
		runNextStartedService();
		assertTrue(service.isCached(url));
		return service;
	}

	/** Runs the work of the next service started, then delivers what it broadcast. */
	private void runNextStartedService() {
		// Pops the next started intent; assertNotNull fails the test when the code started
		// nothing.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			// Each worker is built with create only and its onHandleIntent called directly, so no
			// worker thread is used.
			build(FileDownloader.class, intent).onHandleIntent(intent);
		} else if (name.equals(AudioCacheLoader.class.getName())) {
			build(AudioCacheLoader.class, intent).onHandleIntent(intent);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			build(AudioCacheSaver.class, intent).onHandleIntent(intent);
		} else if (name.equals(AudioCacheUpdater.class.getName())) {
			build(AudioCacheUpdater.class, intent).onHandleIntent(intent);
		} else {
			// Any other started component fails the test.
			fail("unexpected service " + name);
		}
		// Delivers what the worker posted, including its local broadcasts.
		idle();
	}

	private <T extends Service> T build(Class<T> type, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(type, intent).create();
		services.add(controller);
		return controller.get();
	}

	/**
	 * Runs every task posted to the main looper, which is where LocalBroadcastManager delivers.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drops the package prefix, so
	 * "com.mivorio.dev614544.app620622.AudioCache.broadcast.DOWNLOADED" becomes
	 * "AudioCache.broadcast.DOWNLOADED".
	 */
	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction().replace("com.mivorio.dev614544.app620622.", ""));
		}
		return actions;
	}

	/**
	 * Searches from the end, so the newest matching broadcast is returned; with none, the error
	 * lists all actions received.
	 */
	private Intent last(String audioCacheBroadcast) {
		String action = AudioCacheService.BROADCAST_LOADED.replace("LOADED", audioCacheBroadcast);
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError("no " + action + " in " + actions());
	}

	/**
	 * Fails unless one read fills all count bytes; ISO-8859-1 maps each byte to one character, so
	 * "ID3" compares byte for byte.
	 */
	private static String firstBytes(File file, int count) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[count];
			assertEquals(count, in.read(bytes));
			return new String(bytes, "ISO-8859-1");
		}
	}
}
