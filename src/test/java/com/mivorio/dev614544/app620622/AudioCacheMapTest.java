/*
 * Robolectric tests of AudioCacheMap covering merge, saving and loading its file, file-name
 * resolution and numbering, and status notifications. setUp makes AsyncTasks run inline,
 * initialises the map with the application and creates the cache directory, so tests can place
 * real files in it. Each test builds maps through setStatus, setFileName and setCached, then
 * checks the outcome through the map's getters.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the audio cache map: merge, its file, and where its downloads lie. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private Application app;
	private File directory;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs each AsyncTask's background work synchronously on the calling thread; work posted
		// to the main looper still waits for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheMap.init(app);
		directory = new File(new AudioCacheMap().getDirectory());
		// The directory must exist before cache() and the file-numbering test create files in it.
		directory.mkdirs();
	}

	@Test
	public void mergeAddsMissingKeysAndKeepsTheCachedEntry() throws IOException {
		AudioCacheMap loaded = new AudioCacheMap();
		cache(loaded, "http://a/kept.mp3", "kept.mp3");
		loaded.setStatus("http://a/theirs.mp3", CacheItem.CacheState.ERROR);
		AudioCacheMap current = new AudioCacheMap();
		current.setStatus("http://a/kept.mp3", CacheItem.CacheState.QUEUED);
		current.setStatus("http://a/theirs.mp3", CacheItem.CacheState.QUEUED);
		current.setProgress("http://a/added.mp3", 7);

		// Expected outcome: "kept" keeps the loaded map's cached entry and file name, "theirs"
		// takes current's QUEUED over ERROR, and "added" is copied across with progress 7.
		loaded.merge(current);

		assertTrue(loaded.isCached("http://a/kept.mp3"));
		assertEquals("kept.mp3", loaded.getItem("http://a/kept.mp3").fileName);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://a/theirs.mp3"));
		assertEquals(7, loaded.getItem("http://a/added.mp3").progress);
	}

	@Test
	public void mergeOfTwoDownloadsDeletesTheDroppedFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Records each reported deletion as "key path succeeded".
		AudioCacheMap loaded = new AudioCacheMap((key, path, succeeded) -> deleted.add(key + " " + path + " " + succeeded));
		File mine = cache(loaded, "http://a/x.mp3", "x.mp3");
		AudioCacheMap current = new AudioCacheMap();
		// Both maps now hold a finished download of the same key, in different files.
		File theirs = cache(current, "http://a/x.mp3", "x-1.mp3");

		loaded.merge(current);
		// Runs what the merge posted to the main looper before the listener's record is checked.
		shadowOf(Looper.getMainLooper()).idle();

		// The current map's file wins; the loaded map's own file is removed and reported once,
		// with true.
		assertEquals(theirs.getPath(), loaded.getFilePath("http://a/x.mp3"));
		assertFalse(mine.exists());
		assertTrue(theirs.exists());
		assertEquals("[http://a/x.mp3 " + mine.getPath() + " true]", deleted.toString());
	}

	@Test
	public void aRunningDownloadIsQueuedAgainAfterSaveAndLoad() throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADING);
		map.save(app, "t_cache.dat", new CancelSignal());

		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(app, "t_cache.dat", new CancelSignal());

		// A download saved while DOWNLOADING comes back QUEUED.
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://a/1.mp3"));
	}

	@Test
	public void loadingAnAbsentFileThrowsFileNotFound() throws IOException {
		try {
			// An absent file must raise FileNotFoundException specifically.
			new AudioCacheMap().load(app, "absent_cache.dat", new CancelSignal());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void aFileThatIsNoCacheIsRefusedAndTheMapKept() throws IOException {
		try (FileOutputStream out = app.openFileOutput("bad_cache.dat", 0)) {
			// Content that is not a cache file.
			out.write("<html></html>".getBytes("UTF-8"));
		}
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
		try {
			map.load(app, "bad_cache.dat", new CancelSignal());
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
		}
		// The entry set before the failed load is still there.
		assertTrue(map.isDownloaded("http://a/1.mp3"));
	}

	@Test
	public void aCancelledSaveLeavesTheFileAsItWas() throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
		map.save(app, "c_cache.dat", new CancelSignal());
		map.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		CancelSignal cancelled = new CancelSignal();
		// The signal is cancelled before save is called.
		cancelled.cancel();

		map.save(app, "c_cache.dat", cancelled);

		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(app, "c_cache.dat", new CancelSignal());
		// The file still holds the first save, with 1 present and 2 absent, and no ".tmp" file is
		// left beside it.
		assertTrue(loaded.isDownloaded("http://a/1.mp3"));
		assertFalse(loaded.isDownloaded("http://a/2.mp3"));
		assertFalse(app.getFileStreamPath("c_cache.dat.tmp").exists());
	}

	@Test
	public void filePathsResolveKeysNamesAndAbsolutePaths() {
		AudioCacheMap map = new AudioCacheMap();
		map.setFileName("http://a/1.mp3", "1.mp3");
		map.setFileName("http://a/2.mp3", "/elsewhere/2.mp3");

		// A relative name resolves against the cache directory whether looked up by key or by the
		// name itself. An absolute name comes back unchanged, and an unknown key gives "".
		assertEquals(directory.getPath() + "/1.mp3", map.getFilePath("http://a/1.mp3"));
		assertEquals(directory.getPath() + "/1.mp3", map.getFilePath("1.mp3"));
		assertEquals("/elsewhere/2.mp3", map.getFilePath("http://a/2.mp3"));
		assertEquals("", map.getFilePath("http://a/unknown.mp3"));
	}

	@Test
	public void aNewFileNameIsNumberedWhileTaken() throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		assertTrue(new File(directory, "song.mp3").createNewFile());
		map.setFileName("http://b/song.mp3", "song-1.mp3");

		// "song.mp3" exists on disk and "song-1.mp3" is another key's name, so the next free name
		// is "song-2.mp3"; the query is dropped. A URL ending in "/" gives "audio".
		assertEquals("song-2.mp3", map.newFileName("http://a/song.mp3?x=1"));
		assertEquals("audio", map.newFileName("http://a/"));
	}

	@Test
	public void onlyAChangeOfStateIsTold() {
		List<String> told = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap();
		map.statusListener = (key, state) -> told.add(key + " " + state);

		map.setStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
		// Repeating the same state, and calling setCached, must not notify the listener again.
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
		map.setCached("http://a/1.mp3", true);

		assertEquals("[http://a/1.mp3 QUEUED]", told.toString());
	}

	/** Gives the map a cached download of key in a file of the cache directory. */
	private File cache(AudioCacheMap map, String key, String name) throws IOException {
		File file = new File(directory, name);
		file.createNewFile();
		map.setFileName(key, name);
		// Marked cached and DOWNLOADED; the returned file lets tests check whether it still
		// exists.
		map.setCached(key, true);
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		return file;
	}
}
