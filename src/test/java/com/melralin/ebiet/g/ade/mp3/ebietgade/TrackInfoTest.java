/*
 * Drives the long-press "Track info" item on screens and checks the dialog it leads to. Loader
 * work is queued in a list instead of run, then run on demand between main-looper idles, so a test
 * can act while a lookup is pending. Bundled tracks get tags from the shadow metadata retriever,
 * keyed by the asset's start offset. Streams are pointed at a local HTTP server whose status page
 * and request count the tests control. The screen's playlist is reached by reflection.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Long-press "Track info" on a screen: bundled tracks show their tags, streams their status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Tasks handed to the AsyncTask executor, run first-in first-out by runBackgroundWork.
	 */
	private final List<Runnable> background = new ArrayList<>();
	/**
	 * Requests served for the status page, counted over the whole test.
	 */
	private final AtomicInteger pageHits = new AtomicInteger();
	/**
	 * Set only by streamItem; null when a test starts no server.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// The host's part: binds reach the real services, and the loaders' background work runs
		// when the test says so.
		new TestHost();
		// Queues tasks instead of running them, so a test can cancel before they run or check that
		// none was queued.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void bundledTracksLookedUpInTurnShowTheirOwnTitleArtistAlbumAndYear() throws Exception {
		Audio324826 screen = Robolectric.buildActivity(Audio324826.class).setup().get();
		// A retriever given an asset's descriptor is keyed as "asset@" plus its start offset, the
		// same key built below.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		String[][] tags = { { "The Band", "First Album", "1999" }, { "Other Band", "Second Album", "2005" } };
		// Two rows with different tags, looked up one after the other, show that the second dialog
		// carries its own row's tags and not the first's.
		int[] rows = { 1, 2 };
		for (int i = 0; i < rows.length; i++) {
			AudioItem track = playlist(screen).getItem(rows[i]);
			long offset;
			// Opening the packaged file gives its start offset, which is what tells the two assets
			// apart.
			try (AssetFileDescriptor descriptor = screen.getAssets().openFd(playlist(screen).folder + "/" + track.uri)) {
				offset = descriptor.getStartOffset();
			}
			DataSource asset = DataSource.toDataSource("asset@" + offset);
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[i][0]);
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[i][1]);
			ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, tags[i][2]);

			trackInfo(screen, rows[i]);

			assertEquals(track.title, text(screen.trackInfoView, R.id.title_text));
			assertEquals(tags[i][0], text(screen.trackInfoView, R.id.artist_text));
			assertEquals(tags[i][1], text(screen.trackInfoView, R.id.album_text));
			assertEquals(tags[i][2], text(screen.trackInfoView, R.id.year_text));
			// A bundled track hides the stream status view, so text returns null.
			assertNull(text(screen.trackInfoView, R.id.shoutcast_text));
			// distinct counts a dialog once however often it was shown, so a leftover first dialog
			// would make this 2.
			long showing = ShadowDialog.getShownDialogs().stream().distinct().filter(Dialog::isShowing).count();
			assertEquals("only the track info dialog is open", 1, showing);
		}
	}

	@Test
	public void streamShowsListenersAndBitrateOfItsStatusPage() throws Exception {
		Audio324911 screen = Robolectric.buildActivity(Audio324911.class).setup().get();
		// Traced by the asserts: field 0 (12) and field 4 (9) fill the current-listeners line, 2
		// is peak (30), 3 is max (100), 5 is bitrate (128), and the last is the song title, with
		// its entity decoded.
		AudioItem stream = streamItem(screen, 200, "<html><body>12,1,30,100,9,128,Live &amp; Loud</body></html>");

		trackInfo(screen, 0);

		assertEquals(stream.title + "\n\nLive & Loud", text(screen.trackInfoView, R.id.title_text));
		String status = text(screen.trackInfoView, R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_peak_listeners, 30)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void failingStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
		Audio324826 screen = Robolectric.buildActivity(Audio324826.class).setup().get();
		// A page without the comma fields counts as a failed status page.
		AudioItem stream = streamItem(screen, 200, "<html><body>Server busy</body></html>");

		trackInfo(screen, 0);
		// The failing stream's uri is kept as the last bad page.
		assertEquals(stream.uri, screen.lastBadHtml);
		assertEquals(stream.title, text(screen.trackInfoView, R.id.title_text));
		assertNull(text(screen.trackInfoView, R.id.shoutcast_text));

		trackInfo(screen, 0);
		// The second lookup makes no request, yet still shows the dialog.
		assertEquals(1, pageHits.get());
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void cancelWhileLoadingShowsNoDialog() throws Exception {
		Audio324911 screen = Robolectric.buildActivity(Audio324911.class).setup().get();
		streamItem(screen, 200, "<html><body>1,1,1,1,1,64,Song</body></html>");
		// Selected without running background work, so the latest dialog is still the progress
		// dialog.
		screen.onContextItemSelected(contextItem(0));
		Dialog progress = ShadowDialog.getLatestDialog();

		progress.cancel();
		// The queued lookup runs only after the cancel, so its result must be dropped.
		runBackgroundWork();

		assertFalse(progress.isShowing());
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.trackInfoView);
	}

	@Test
	public void assetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
		Audio324826 screen = Robolectric.buildActivity(Audio324826.class).setup().get();
		AudioItem track = playlist(screen).getItem(0);
		// A name not in the assets, so opening it fails.
		track.uri = "missing.wav";

		trackInfo(screen, 0);

		// No task was queued: the title and description are shown without a lookup.
		assertTrue(background.isEmpty());
		assertEquals(track.title, text(screen.trackInfoView, R.id.title_text));
		assertNull(text(screen.trackInfoView, R.id.artist_text));
		assertEquals(track.description, text(screen.trackInfoView, R.id.description_text));
	}

	/* Long-press menu "Track info" (group 6) on the given row, then let the loader finish. */
	private void trackInfo(Activity screen, int index) {
		screen.onContextItemSelected(contextItem(index));
		runBackgroundWork();
	}

	private static RoboMenuItem contextItem(int index) {
		// The row index doubles as the item id.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		return item;
	}

	private void runBackgroundWork() {
		// Idling first runs what the selection posted, which may queue the loader's task.
		shadowOf(Looper.getMainLooper()).idle();
		while (!background.isEmpty()) {
			// Each task may post results or queue more, so the looper is idled after every one
			// until the queue stays empty.
			background.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/* Makes the screen's first row a live stream whose server serves the given status page. */
	private AudioItem streamItem(Activity screen, int code, String page) throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served; the request count proves the status page is fetched here.
		server.createContext("/7.html", exchange -> {
			pageHits.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		AudioItem stream = playlist(screen).getItem(0);
		stream.type = TrackType.STREAM;
		// Shares only host and port with the status page.
		stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		return stream;
	}

	private static Playlist playlist(Activity screen) throws Exception {
		// getDeclaredField looks only at the screen's own class, not its superclasses.
		Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(screen);
	}

	private static String text(View view, int id) {
		TextView text = view.findViewById(id);
		// A hidden view reads as null, so assertNull checks that it is not shown.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
