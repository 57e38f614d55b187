/*
 * Tests a player screen through its views, menus and dialogs: rows, controls, shuffle and repeat
 * indicators, sharing, and what survives a restart. setUp reports a 60-second duration for every
 * media source and opens Audio324826. After each action that plays something, the test calls
 * TestHost's run, and the outcome is read from host.audioService. Helpers find rows by child
 * index, click views by id, prepare the options menu before reading check marks, and return the
 * text of the ACTION_SEND a share starts. One test reopens all three screens against the local
 * server.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The player screens (Audio324826 unless named): rows, controls, menus, shuffle and repeat, sharing, reopening. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final TestHost host = new TestHost();
	private ActivityController<Audio324826> controller;
	private Audio324826 screen;

	@Before
	public void setUp() throws Exception {
		// The host's part: every track plays for a minute
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		start();
	}

	private void start() throws Exception {
		// setup() takes the activity through create, start and resume, so views and menus exist
		// afterwards.
		controller = Robolectric.buildActivity(Audio324826.class).setup();
		screen = controller.get();
		host.run();
	}

	private void restart() throws Exception {
		// Full teardown, so whatever the screen saves while pausing or stopping is written before
		// the new instance reads it.
		controller.pause().stop().destroy();
		start();
	}

	private View row(int position) {
		// Positions are child indexes, which match list positions only while every row is laid
		// out, as with these three-row lists.
		return row(screen, position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private Menu preparedOptionsMenu() {
		// Called by hand so the check marks reflect the current shuffle and repeat state before
		// they are read.
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String share() {
		shadowOf(screen).clickMenuItem(R.id.share);
		// getNextStartedActivity removes the intent it returns, so each share reads its own.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void screenShowsRowsAndControls_tapPlaysRow_longPressOpensTrackMenu() throws Exception {
		assertEquals("Ebiet G. Ade Songs", screen.getTitle().toString());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, rows.getChildCount());
		assertEquals("Song Two", text(row(1), android.R.id.text1));
		assertEquals("Second placeholder song", text(row(1), android.R.id.text2));
		for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
				R.id.indicator_repeat, R.id.seekbar }) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		Menu menu = preparedOptionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.goto_current_track));
		assertNotNull(menu.findItem(R.id.stop));
		assertNull(menu.findItem(R.id.refresh)); // the bundled list expands nothing

		row(1).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
		assertEquals("Song Two", host.audioService.getCurrentItem().title);
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		// The playing row's title gets a start drawable; other rows are not activated.
		assertNotNull(((TextView) row(1).findViewById(android.R.id.text1)).getCompoundDrawablesRelative()[0]);

		assertTrue(row(2).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListAdapter items = dialog.getListView().getAdapter();
		// Five actions; each item's id is the row position and its group is the action, with share
		// as group 4 at index 4.
		assertEquals(5, items.getCount());
		MenuItem share = (MenuItem) items.getItem(4);
		assertEquals("Share", share.getTitle().toString());
		assertEquals(2, share.getItemId()); // the position
		assertEquals(4, share.getGroupId()); // the action
		shadowOf(dialog.getListView()).performItemClick(4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Song Three", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleTogglesAndRepeatCycles_bothSurviveRestart() throws Exception {
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// Baseline filter with shuffle off, compared after each toggle.
		ColorFilter shuffleOff = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertTrue(preparedOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(shuffleOff, shuffle.getColorFilter());
		assertTrue(preparedOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());

		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		String[] toasts = { "Repeating current song", "Repeating all songs", "Repeat is off" };
		int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		// Single uses the repeat-one icon, while all and off share one icon and differ only in
		// color filter, which matches the off filter on the third press.
		int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp };
		ColorFilter repeatOff = repeat.getColorFilter();
		// Three presses cycle off → single → all → off.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(preparedOptionsMenu().findItem(checked[i]).isChecked());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(i == 2, repeatOff.equals(repeat.getColorFilter()));
		}

		// After the loops both are off, so one press each leaves shuffle on and repeat on single,
		// which the restart must keep.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		restart();
		Menu menu = preparedOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertNotEquals(shuffleOff, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// The service's repeat mode must match the restored screen.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
	}

	private static View row(Activity screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private String press(Activity screen, int clickedId) {
		screen.findViewById(clickedId).performClick();
		host.run();
		return host.audioService.getCurrentItem().title;
	}

	/** Issue 13: a screen reopened while a later track plays, or refreshed, follows the service's track. */
	@Test
	public void eachScreenReopenedOrRefreshedShowsAndMovesOnFromThePlayingTrack() throws Exception {
		try (LocalServer server = LocalServer.start()) {
			for (Class<? extends Activity> type : Arrays.asList(Audio324826.class, Audio324911.class, Audio324934.class)) {
				ActivityController<? extends Activity> opened = Robolectric.buildActivity(type).setup();
				host.run();
				// Audio324934 taps row 1 and the others row 0; after the track ends, the next row
				// must be marked.
				int tapped = type == Audio324934.class ? 1 : 0;
				row(opened.get(), tapped).performClick();
				host.run();
				opened.pause().stop().destroy();
				host.run();
				// 61 s is just past the 60,000 ms duration set in setUp.
				ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // the track ends and the service moves on
				host.run();
				Activity reopened = Robolectric.buildActivity(type).setup().get();
				host.run();
				String name = type.getSimpleName();
				assertTrue(name, row(reopened, tapped + 1).isActivated());
				assertFalse(name, row(reopened, tapped).isActivated());
				Playlist shown = ReflectionHelpers.getField(reopened, "playlist");
				// Next moves on from the service's track, e.g. tapped 0, then 1 after the track
				// ends, so next plays 2.
				assertEquals(name, shown.getItem(tapped + 2).title, press(reopened, R.id.next));
				if (type == Audio324934.class) {
					// After refresh, row 3 is marked as the playing track and prev goes back to
					// item 2.
					shadowOf(reopened).clickMenuItem(R.id.refresh);
					host.run();
					assertTrue(row(reopened, 3).isActivated());
					assertEquals(shown.getItem(2).title, press(reopened, R.id.prev));

					// With shuffle on, the refreshed list plays shuffled from a tapped row, the last one included
					reopened.findViewById(R.id.indicator_shuffle).performClick();
					shadowOf(reopened).clickMenuItem(R.id.refresh);
					host.run();
					row(reopened, 3).performClick();
					host.run();
					// Three nexts from row 3 must cover items 0 to 2, each once, since the set
					// must hold all three.
					Set<String> others = new HashSet<String>();
					for (int i = 0; i < 3; i++)
						others.add(press(reopened, R.id.next));
					assertEquals(new HashSet<String>(Arrays.asList(shown.getItem(0).title, shown.getItem(1).title,
							shown.getItem(2).title)), others);
				}
			}
		}
	}

	@Test
	public void shareSendsNowPlayingOrAppName() throws Exception {
		// Before anything plays, the share text names the app.
		assertEquals("Listening to Ebiet G. Ade MP3", share());
		row(0).performClick();
		host.run();
		assertEquals("Listening to Song One", share());
	}

	@Test
	public void timeFormatterShowsHoursFromAnHourOn() {
		// Below an hour the format is m:ss, and from 3,600,000 ms on it is h:mm:ss. E.g. 3723000
		// ms = 1 h 2 min 3 s gives 1:02:03, while 3599999 ms truncates to 59:59.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
