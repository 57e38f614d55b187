/*
 * Drives AudioService through the Audio324826 screen, as a user would. setUp gives each bundled
 * track a fake duration keyed by its asset offset, records every MediaPlayer the service creates
 * and connects the services through TestHost before the screen starts. Tests tap rows, press
 * buttons and pick menu items, then move the main looper's clock with advance. Each helper ends
 * with pump, so commands reach the service before the assertions read its state and the screen's
 * views.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** AudioService playing Audio324826's bundled tracks, driven and watched through the screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	/**
	 * This is the asset folder of the screen's bundled tracks. source(i) opens track0(i+1).wav in
	 * it, so index 0 is track01.wav.
	 */
	private static final String FOLDER = "Audio324826/playlist_794845_495624_324826/";
	/**
	 * Durations in ms of tracks 1 to 3; 125000 ms is 125 s, which the screen shows as 2:05.
	 */
	private static final int[] DURATIONS = { 3000, 125000, 4000 };

	private Application app;
	private TestHost host;
	private AudioService service;
	private Audio324826 activity;
	/**
	 * Every MediaPlayer created, in order. Its size tells whether playback reused the player (1)
	 * or made a new one (2).
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The host's part: each bundled track gets its media info (keyed by its offset in the package)
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int i = 0; i < DURATIONS.length; i++) {
			// MediaInfo(duration, 0): the shadow player reports this duration and finishes
			// preparing without delay.
			ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Binds reach the real services
		host = new TestHost();
		service = host.audioService;
		// The screen is built after the host, so its binds find the services.
		activity = Robolectric.buildActivity(Audio324826.class).setup().get();
		pump();
	}

	@Test
	public void tapOnRowPlaysThatTrack() {
		tapRow(1);

		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertTrue(text(R.id.track_title).contains("Song Two"));
		assertEquals("2:05", text(R.id.time_total));
	}

	@Test
	public void pauseAndResumeKeepThePosition() {
		tapRow(1);
		advance(10000);
		click(R.id.pause);
		int position = service.getCurrentPosition();
		assertTrue(position >= 10000);

		View time = activity.findViewById(R.id.time_current);
		int visibility = time.getVisibility();
		advance(500);
		assertNotEquals(visibility, time.getVisibility()); // the paused time blinks
		advance(5000);
		// Five more seconds while paused leave the position where pause left it.
		assertEquals(position, service.getCurrentPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// Resume continues within a second of the paused position, on the same single player.
		assertTrue(service.getCurrentPosition() - position < 1000);
		assertEquals(1, players.size());
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndShuffle() {
		tapRow(2);
		click(R.id.next); // repeat off: nothing after the last track
		assertEquals("Song Three", current());
		click(R.id.prev);
		assertEquals("Song Two", current());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		// With repeat all, prev from the first track wraps to the last, and next from the last
		// wraps back to the first.
		menu(R.id.repeat_mode_all);
		tapRow(0);
		click(R.id.prev);
		assertEquals("Song Three", current());
		click(R.id.next);
		assertEquals("Song One", current());

		menu(R.id.repeat_mode_single); // a button still moves on
		click(R.id.next);
		assertEquals("Song Two", current());

		// Shuffled from the middle track, next visits the other two, then (repeat off) stops moving
		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_on);
		Set<String> visited = new HashSet<String>();
		visited.add(current());
		click(R.id.next);
		String second = current();
		visited.add(second);
		click(R.id.next);
		String third = current();
		visited.add(third);
		// Three distinct titles show that the two next presses reached both other tracks.
		assertEquals(3, visited.size());
		click(R.id.next);
		assertEquals(third, current());
		// prev retraces the shuffled order rather than the list order.
		click(R.id.prev);
		assertEquals(second, current());
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		menu(R.id.repeat_mode_single);
		tapRow(0);
		// Past the end with repeat single, the same track plays again, on a second player.
		advance(DURATIONS[0] + 1000);
		assertEquals("Song One", current());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(2, players.size());

		menu(R.id.repeat_mode_all);
		tapRow(2);
		// With repeat all, the end of the last track moves on to the first.
		advance(DURATIONS[2] + 1000);
		assertEquals("Song One", current());

		menu(R.id.repeat_mode_off);
		tapRow(2);
		advance(DURATIONS[2] + 1000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Song Three", current());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// With repeat off, the end of the last track stops playback, keeps that track current and
		// resets the shown time to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void sourceThatFailsToPrepareStopsAndShowsTheError() throws Exception {
		// A negative preparation delay means the shadow player never finishes preparing, so the
		// service stays in Preparing until the error arrives.
		ShadowMediaPlayer.addMediaInfo(source(1), new ShadowMediaPlayer.MediaInfo(DURATIONS[1], -1));
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

		// The error is raised on the newest player, the one preparing Song Two.
		shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		pump();

		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Unable to play Song Two", text(R.id.track_title));
	}

	private DataSource source(int track) throws Exception {
		// The key must match what the transform in setUp makes of the descriptor the player gets:
		// asset@ followed by the track's offset in the package. The descriptor is closed once the
		// key is built.
		try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "track0" + (track + 1) + ".wav")) {
			return DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
	}

	/* Runs the main looper and hands the services the commands the screen started them with */
	private void pump() {
		host.run();
	}

	private void advance(long millis) {
		// Moves the main looper's clock forward and runs everything due in that span, such as a
		// track's end or the blink of the paused time.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		pump();
	}

	private void tapRow(int position) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		// This treats the child index as the position, which holds while all three rows are laid
		// out from the top.
		rows.getChildAt(position).performClick();
		pump();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	private String current() {
		return service.getCurrentItem().title;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
