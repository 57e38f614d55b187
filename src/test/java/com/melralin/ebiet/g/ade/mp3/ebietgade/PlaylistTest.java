/*
 * Tests the playlist pipeline: Playlist.PlaylistExpander fetching M3U, PLS and feed entries,
 * Playlist.PlaylistLoader saving to app files, and the playlist manager services that answer LOAD,
 * SAVE, EXPAND and CANCEL intents with broadcasts and a stored PlaylistStatus. Tests either hand
 * intents straight to a created manager through TestHost.handle, or start screens and call
 * TestHost's run. They then check the screens' private playlist fields by reflection, the recorded
 * broadcasts and the files in app storage. Action and extra names are built from the package
 * prefix, so they must match the managers' strings character for character.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Package prefix with its trailing dot; actions append the screen and manager part, e.g. P +
	 * "Audio324934.PlaylistManager.action.LOAD".
	 */
	private static final String P = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	/**
	 * Unlike actions, extras carry no screen name; the Audio324848 manager is also sent extras
	 * under this same prefix.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";
	private static final String HOST = "http://127.0.0.1:" + LocalServer.PORT + "/";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Keeps list order, so comparing with a list checks order as well as content.
	 */
	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++)
			titles.add(playlist.getItem(i).title);
		return titles;
	}

	/**
	 * Two bundled episodes, then the two items the local feed yields.
	 */
	private static final List<String> EXPANDED_934 =
			Arrays.asList("Episode One", "Episode Two", "Feed Episode One", "Feed Episode Two");

	@Test
	public void expandableScreenExpandsFromServerThenLoadsSavedFile() throws Exception {
		TestHost host = new TestHost();
		try (LocalServer server = LocalServer.start()) {
			ActivityController<Audio324934> first = Robolectric.buildActivity(Audio324934.class).setup();
			host.run(); // LOAD finds no file, so the screen asks for EXPAND, which fetches the feed and saves
			// Read by reflection, so renaming the screen's playlist field breaks this test.
			Playlist shown = ReflectionHelpers.getField(first.get(), "playlist");
			assertEquals(EXPANDED_934, titles(shown));
			// Index 2 is the first feed item, so its URI points at the local server.
			assertEquals(HOST + "feed-episode1.wav", shown.getItemUri(2));
			assertEquals(4, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
			assertEquals(PlaylistStatus.SAVED, Audio324934_PlaylistManager.readStatus(app));
			first.pause().stop().destroy();
			host.run();
		}
		// The server is gone: the second start shows the fetched tracks only if it loads them from the file.
		Audio324934 second = Robolectric.buildActivity(Audio324934.class).setup().get();
		host.run();
		assertEquals(EXPANDED_934, titles(ReflectionHelpers.<Playlist>getField(second, "playlist")));
		assertTrue(app.getFileStreamPath(Audio324934.PLAYLIST_NAME).exists());
	}

	/**
	 * Explicit intent for Audio324934's manager; the filename may be null, as the CANCEL request
	 * below passes.
	 */
	private Intent managerIntent(String action, String filename) {
		return new Intent(P + "Audio324934.PlaylistManager.action." + action, null, app, Audio324934_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Latest broadcast recorded so far; throws IndexOutOfBoundsException when none was sent.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void loadReportsMissingAndStaleFilesByBuildTime() throws Exception {
		// Only created, never started; each intent reaches it through TestHost.handle.
		IntentService manager = Robolectric.buildService(Audio324934_PlaylistManager.class).create().get();
		TestHost.handle(manager, managerIntent("LOAD", "list.json"));
		// No file exists yet, so LOAD reports NOT_FOUND.
		assertEquals(P + "Audio324934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// A list built 25 hours ago, loaded with no age limit and saved again as every screen does after loading.
		Playlist.PlaylistLoader old = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "name").build());
		// 25 × 60 × 60 × 1000 = 90,000,000 ms back, old enough that the last LOAD, which has no
		// age extra, reports STALE.
		old.timestamp -= 25 * 60 * 60 * 1000L;
		old.save(app, "list.json");
		TestHost.handle(manager, managerIntent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(P + "Audio324934.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		// The final STALE result shows that this SAVE keeps the list's old build time rather than
		// stamping a new one.
		TestHost.handle(manager, managerIntent("SAVE", "list.json"));
		assertEquals(PlaylistStatus.SAVED, Audio324934_PlaylistManager.readStatus(app));
		TestHost.handle(manager, managerIntent("LOAD", "list.json"));
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandParsesM3uPlsAndFeedAndKeepsAnEntryThatFails() throws Exception {
		Playlist playlist;
		try (LocalServer server = LocalServer.start()) {
			// Parallel arrays of URLs, titles, descriptions and types. gone.xml has no file under
			// stubs/feeds, so the server answers it with 404.
			playlist = new Playlist.PlaylistExpander("id", "name").expand(
					new String[] { HOST + "list.m3u", HOST + "list.pls", HOST + "feed.xml", HOST + "gone.xml" },
					new String[] { "M", "P", "F", "Gone" }, new String[] { "m", "p", "f", "g" },
					new String[] { "playlist", "playlist", "podcast", "podcast" }).build();
		}
		// Each entry is replaced by what it expands to, in input order: two from the M3U, one from
		// the PLS, two from the feed, and the failed entry left as one item under its given title,
		// six in all.
		assertEquals(Arrays.asList("M3U Episode", "M3U Radio", "PLS Episode", "Feed Episode One", "Feed Episode Two",
				"Gone"), titles(playlist));
		// The M3U's first item and the PLS item both point at the feed's WAV files on the local
		// server.
		assertEquals(HOST + "feed-episode1.wav", playlist.getItemUri(0));
		assertEquals(TrackType.STREAM, playlist.getItem(1).type);
		assertEquals(HOST + "feed-episode2.wav", playlist.getItemUri(2));
		AudioItem episode = playlist.getItem(3);
		// Feed items take the channel's album, author and year, plus each item's own description.
		assertEquals(Arrays.asList("Local Podcast", "Local Host", "2024", "First episode from the feed"),
				Arrays.asList(episode.album, episode.artist, episode.year, episode.description));
		assertEquals(Arrays.asList("Local Host", "A tiny feed served from stubs/feeds", "Music"),
				Arrays.asList(playlist.author, playlist.description, playlist.category));
		// The failed entry keeps its given type and its own URL.
		assertEquals(TrackType.PODCAST, playlist.getItem(5).type);
		assertEquals(HOST + "gone.xml", playlist.getItemUri(5));
	}

	@Test
	public void cancelStopsExpanding() throws Exception {
		// A cancel that arrives while the first entry is fetched stops the expander before the second.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// Port 0 picks a free port, so this server can run beside LocalServer.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Cancels during the first fetch but still replies, so the first entry is expanded and the
		// second is never used.
		server.createContext("/", exchange -> {
			expander.cancel();
			byte[] body = "a.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			expander.expand(new String[] { base + "1.m3u", base + "2.m3u" }, new String[] { "1", "2" },
					new String[] { "", "" }, new String[] { "playlist", "playlist" });
		} finally {
			server.stop(0);
		}
		assertTrue(expander.isCancelled());
		// One item only: the M3U's single line "a.wav", resolved against the list's URL and titled
		// with its entry's title "1".
		assertEquals(Arrays.asList("1"), titles(expander.build()));
		assertEquals(base + "a.wav", expander.build().getItemUri(0));

		// A manager told to CANCEL reports its next EXPAND as cancelled, once.
		Audio324934_PlaylistManager manager = Robolectric.buildService(Audio324934_PlaylistManager.class).create().get();
		// Sets the static current playlist that the EXPAND below works on.
		Audio324934_PlaylistManager.setCurrentPlaylist(expander.build());
		// The cancel goes through onStartCommand, as a started service receives it, before EXPAND
		// is handled.
		manager.onStartCommand(managerIntent("CANCEL", null), 0, 1);
		TestHost.handle(manager, managerIntent("EXPAND", ""));
		// Exactly one broadcast, the ERROR, and the stored status matches its STATUS extra.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		Intent error = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(P + "Audio324934.PlaylistManager.broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio324934_PlaylistManager.readStatus(app));
	}

	/** Issue 3: each screen's EXPAND reaches its manager and the manager's PLAYLIST_EXPANDED reaches the screen. */
	@Test
	public void eachManagerHandlesItsScreensExpand() throws Exception {
		TestHost host = new TestHost();
		// Clearing the field and calling the private expandPlaylist by reflection makes each
		// screen send its own EXPAND.
		for (Class<? extends Activity> screen : Arrays.asList(Audio324826.class, Audio324911.class, Audio324934.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			host.run();
			ReflectionHelpers.setField(activity, "playlist", null);
			ReflectionHelpers.callInstanceMethod(activity, "expandPlaylist");
			host.run();
			Playlist shown = ReflectionHelpers.getField(activity, "playlist");
			assertEquals(screen.getSimpleName(), 3, shown.size()); // the 934 feed can't be fetched here and stays one entry
		}

		// Audio324848's manager alone, started with its intents (its screen's arrays are Audio324911's).
		final List<Intent> heard = new ArrayList<Intent>();
		// CATEGORY_DEFAULT is added so that a broadcast naming that category still matches; an
		// intent whose category is missing from the filter would not.
		IntentFilter filter = new IntentFilter(P + "Audio324848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// PLAYLIST_ID in the broadcast is checked against this id.
		Audio324848_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio324848/list", "n").build());
		// Array resource ids go in the extras rather than the arrays, here Audio324911's three
		// tracks. SAVE_AFTER_EXPANDING makes the manager write the FILENAME checked at the end.
		app.startService(new Intent(P + "Audio324848.PlaylistManager.action.EXPAND", null, app,
				Audio324848_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio324911_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio324911_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio324911_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio324911_track_types)
				.putExtra(EXTRA + "FILENAME", "Audio324848_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		host.run();
		// Exactly one PLAYLIST_EXPANDED broadcast is heard for the one EXPAND.
		assertEquals(1, heard.size());
		assertEquals("Audio324848/list", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(3, Audio324848_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(app.getFileStreamPath("Audio324848_playlist.json").exists());
	}
}
