/*
 * Exercises the offline cache against a real HTTP server on the loopback address. setUp starts the
 * server with three paths and registers a receiver that collects every cache broadcast into
 * broadcasts. await polls that list while idling the main looper, since downloads and server
 * answers run on other threads. Robolectric only records started services, so runStarted builds
 * the recorded FileDownloader, AudioCacheLoader or AudioCacheSaver and runs it by hand. tearDown
 * releases slow answers before stopping the server.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.melralin.ebiet.g.ade.mp3.ebietgade.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The offline cache: AudioCacheService driven by its intents, with its downloader, saver and loader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String P = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	/**
	 * These are the extra keys on the cache's intents and broadcasts: the track's source URI and
	 * its file path in the cache.
	 */
	private static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH";
	/**
	 * This is the body of /track.mp3, compared byte for byte with the downloaded file.
	 */
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * The latch stays closed for the whole test, so a slow answer keeps trickling; tearDown counts
	 * it down to end the answer.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * The receiver fills this list on the main looper, and await removes each match, so a
	 * broadcast is taken only once.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets a pool thread, so a trickling answer does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", ex -> send(ex, "audio/mpeg", AUDIO, false));
		// An HTML page is served behind an .mp3 name, for the refusal test.
		server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
		// This answer sends 2000 bytes at one byte per 10 ms, about 20 s, unless release ends it
		// first.
		server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", new byte[2000], true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
		for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		// The filter needs CATEGORY_DEFAULT to match the cache broadcasts, which carry that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The latch is released before stop, so a handler still in its slow loop breaks out.
		release.countDown();
		server.stop(0);
	}

	/** Answers 200 with the body; a slow answer sends one byte of it every 10 ms until the test ends. */
	private void send(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			// Step and chunk are 1 for a slow answer and the whole body otherwise, so a fast
			// answer is a single write.
			for (int i = 0; i < body.length; i += slow ? 1 : body.length) {
				out.write(body, i, slow ? 1 : body.length);
				out.flush();
				// await returns true only once release is counted down; until then it works as a
				// 10 ms pause.
				if (slow && release.await(10, TimeUnit.MILLISECONDS)) {
					break;
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 tries with 20 ms sleeps allow about 10 s before failing. Each try first idles the
		// main looper, so pending broadcasts are delivered.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for a broadcast of AudioCache.broadcast.NAME (or a full action) and takes it. */
	private Intent await(String name) throws InterruptedException {
		// A bare name gets the AudioCache prefix, so ERROR becomes P + AudioCache.broadcast.ERROR;
		// a name with a dot is used as the full action.
		String action = name.contains(".") ? name : P + "AudioCache.broadcast." + name;
		// An array lets the lambda hand back the match.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); ) {
				Intent i = it.next();
				if (action.equals(i.getAction())) {
					it.remove();
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static void command(AudioCacheService cache, String action, String uri) {
		// Calls onStartCommand directly, with flags 0 and start id 1; the action becomes
		// AudioCache.action. followed by the given name.
		cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(FROM_URI, uri), 0, 1);
	}

	/** Runs the next service that was started (Robolectric only records it). */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		// Takes the oldest recorded start, checks that it targets the expected class, and creates
		// and starts that service with the same intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private static File cachedTrack(AudioCacheService cache, String uri) throws IOException {
		// Writes the file at the path the cache would choose and marks it downloaded, without any
		// network.
		File file = new File(cache.createItemPath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		cache.setItemPath(uri, file.getPath());
		cache.setItemDownloaded(uri, true);
		return file;
	}

	@Test
	public void downloadPutsTrackInCacheFolder() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "/track.mp3";
		command(cache, "DOWNLOAD", uri);
		runStarted(FileDownloader.class);
		Intent done = await("DOWNLOADED");
		assertEquals(uri, done.getStringExtra(FROM_URI));
		File file = new File(done.getStringExtra(TO_PATH));
		// The cached file keeps the URL's last segment and sits in the cache folder.
		assertEquals(new File(cache.getCacheFolder(), "track.mp3"), file);
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(ItemStatus.DOWNLOADED, cache.getItemStatus(uri));
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "/track.mp3";
		File file = cachedTrack(cache, uri);
		command(cache, "DELETE", uri);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// After the delete, the entry stays known with status READY.
		assertEquals(ItemStatus.READY, cache.getItemStatus(uri));
	}

	@Test
	public void cacheSavedByOneServiceIsLoadedByTheNext() throws Exception {
		String uri = base + "/track.mp3";
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().setCacheFile("Test_cache.dat");
		runStarted(AudioCacheLoader.class); // no file yet: an empty cache
		await("LOADED");
		first.get().setItemPath(uri, "/cache/track.mp3");
		first.get().setItemDownloaded(uri, true);
		first.get().setItemProgress(uri, 42000);
		// Destroying the first service starts an AudioCacheSaver, which the next line runs.
		first.destroy();
		runStarted(AudioCacheSaver.class);
		assertEquals("Test_cache.dat", await(P + "AudioCacheSaver.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.setCacheFile("Test_cache.dat");
		runStarted(AudioCacheLoader.class);
		await("LOADED");
		assertTrue(next.isCached(uri));
		assertEquals("/cache/track.mp3", next.getItemPath(uri));
		// The second service read the file back: the path, the downloaded flag and the progress of
		// 42000 all survive.
		assertEquals(42000, next.getItem(uri).progress);
	}

	@Test
	public void htmlAnswerIsRefusedAndCachedTrackIsNotFetchedAgain() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String page = base + "/page.mp3";
		command(cache, "DOWNLOAD", page);
		runStarted(FileDownloader.class);
		await("ERROR");
		assertEquals(ItemStatus.ERROR, cache.getItemStatus(page));
		assertFalse(cache.isCached(page));
		// The refused answer leaves no file behind in the cache folder.
		assertEquals(0, new File(cache.getCacheFolder()).list().length);

		String track = base + "/track.mp3";
		File file = cachedTrack(cache, track);
		command(cache, "DOWNLOAD", track);
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		// For a cached track no FileDownloader is started; the answer comes from the existing
		// file.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String uri = base + "/slow.mp3";
		command(cache, "DOWNLOAD", uri);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		// DOWNLOADING arrives while the slow body is still being sent.
		await("DOWNLOADING");
		cache.cancelDownload(uri);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		// The CANCEL intent goes to the running downloader with start id 2, like a second command
		// to the same service.
		downloader.withIntent(cancel).startCommand(0, 2);
		waitFor(() -> cache.getItemStatus(uri) == ItemStatus.CANCELLED);
		assertFalse(cache.isCached(uri));
		// The partial file is removed and the entry is not cached.
		assertEquals(0, new File(cache.getCacheFolder()).list().length);
	}

	@Test
	public void screenSyncTaskClearsFlagOfMissingFile() throws Exception {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setCacheFile("Audio324826_cache.dat");
		runStarted(AudioCacheLoader.class);
		await("LOADED");
		String uri = "track01.wav"; // the screen's first track
		// The entry is marked downloaded, but no file is written at its path.
		cache.setItemPath(uri, new File(cache.getCacheFolder(), uri).getPath());
		cache.setItemDownloaded(uri, true);
		// The audio service can't be bound, and the cache START intent binds to this cache's own
		// binder, so the screen talks to this instance.
		shadowOf(app).declareActionUnbindable(P + "audio.action.START");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		Robolectric.buildActivity(Audio324826.class).setup();
		// Building the screen starts its sync with the cache, which clears the downloaded flag of
		// the missing file.
		waitFor(() -> !cache.isCached(uri));
	}

	@Test
	public void screenCommandReachesCacheServiceByIntent() throws Exception {
		TestHost host = new TestHost();
		// Not bound to the cache, the screen sends its command as an intent
		shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
		Audio324934 screen = Robolectric.buildActivity(Audio324934.class).setup().get();
		host.run();
		// episode01.wav is cached in the host's cache service after the screen has connected.
		File file = cachedTrack(host.cacheService, "episode01.wav");
		RoboMenuItem removeCached = new RoboMenuItem(0);
		removeCached.setGroupId(19);
		// The removeCached item, with id 0 and group 19, goes through the screen's context item
		// handler; host.run then delivers the command the screen started.
		screen.onContextItemSelected(removeCached);
		host.run();
		await("DELETED");
		assertFalse(file.exists());
	}
}
