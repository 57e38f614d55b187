/*
 * Drives the screens' long-press track menu into SetRingtoneService, then checks what Robolectric
 * recorded: started services, broadcasts and toasts, plus the default sound URIs and the
 * MediaStore rows and bytes behind them. Each test opens a screen and simulates the menu choice
 * with a RoboMenuItem whose item id is the row position and whose group id is the sound type. It
 * then calls TestHost's run and reads the service's RINGTONE_SET or ERROR broadcast.
 * WRITE_SETTINGS is granted for every test, but WRITE_EXTERNAL_STORAGE only where a test grants
 * it, and without it the screen requests it instead.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Long-press → Ringtone / Notification sound / Alarm sound, through the screens and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private TestHost host;
	private Application app;

	/**
	 * app is TestHost's application, so permissions granted here apply to both the screens and the
	 * service.
	 */
	@Before
	public void setUp() {
		host = new TestHost();
		app = host.app;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
	}

	/**
	 * TestHost's run follows setup so the screen's startup work is done before a row is chosen.
	 */
	private <T extends Activity> T open(Class<T> screen) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		host.run();
		return activity;
	}

	/** Long-presses the track at position and picks the menu group (1 ringtone, 2 notification, 3 alarm). */
	private <T extends Activity> T choose(T activity, int position, int group) {
		// Clearing broadcasts lets runService find this choice's result, not an earlier one.
		// Started services are not cleared, so ringtoneStart finds the first SetRingtoneService
		// start recorded in the test.
		shadowOf(app).clearBroadcastIntents();
		// The constructor argument is the item id, which the screens read as the row position.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		return activity;
	}

	/** The SetRingtoneService start made since the screen was opened, or null. */
	private Intent ringtoneStart() {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs the SetRingtoneService start as the system would; returns its RINGTONE_SET or ERROR broadcast. */
	private Intent runService() throws Exception {
		assertNotNull("service started", ringtoneStart());
		host.run();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			// Returns the first broadcast whose action begins with the service's class name;
			// callers compare it with RINGTONE_SET or ERROR.
			if (broadcast.getAction().startsWith(SetRingtoneService.class.getName())) {
				return broadcast;
			}
		}
		throw new AssertionError("no SetRingtoneService broadcast");
	}

	/** The type's default sound is a MediaStore entry of the type, in the type's shared folder, holding the file. */
	private void assertDefault(int type, String flag, String folder, String file) throws Exception {
		// Looks up the type's current default in settings, queries that row's flag and DATA path,
		// then compares the content stream with the file on disk byte for byte.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(uri);
		ContentResolver resolver = app.getContentResolver();
		try (Cursor row = resolver.query(uri, new String[] { flag, MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The type's flag column must be 1 for the stored row.
			assertEquals(1, row.getInt(0));
			String name = Paths.get(file).getFileName().toString();
			// Only the prefix up to the name's first dot is checked, e.g. track01.wav under
			// Ringtones gives .../Ringtones/track01, so the stored name may carry a suffix.
			assertTrue(row.getString(1), row.getString(1).startsWith(
					Environment.getExternalStorageDirectory() + "/" + folder + "/" + name.substring(0, name.indexOf('.'))));
		}
		try (InputStream in = resolver.openInputStream(uri)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				bytes.write(b);
			}
			assertArrayEquals(Files.readAllBytes(Paths.get(file)), bytes.toByteArray());
		}
	}

	@Test
	public void eachGroupSetsItsTypeOnEveryScreen() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// All three arrays are indexed by group - 1: group 1 is ringtone, 2 notification, 3 alarm.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		// All three screens are opened before any choice is made.
		Activity[] screens = { open(Audio324826.class), open(Audio324911.class), open(Audio324934.class) };
		// Paths relative to the working directory, one for the file of each screen's row 0.
		String[] assets = { "src/main/assets/Audio324826/playlist_794845_495624_324826/track01.wav",
				"src/main/assets/Audio324911/playlist_794845_495624_324911/hit01.wav",
				"src/main/assets/Audio324934/playlist_794845_495624_324934/episode01.wav" };
		for (int screen = 0; screen < screens.length; screen++) {
			for (int group = 1; group <= 3; group++) {
				choose(screens[screen], 0, group);
				assertEquals(assets[screen] + " " + group, SetRingtoneService.RINGTONE_SET, runService().getAction());
				assertDefault(types[group - 1], flags[group - 1], folders[group - 1], assets[screen]);
			}
		}
	}

	/** Issue 14: an episode fetched from Audio324934's feed is read from the server. */
	@Test
	public void feedEpisodeBecomesDefaultAlarm() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		try (LocalServer server = LocalServer.start()) {
			// Row 2 of Audio324934 is the first feed item, and group 3 picks alarm. The server
			// must be up while the service reads the file.
			choose(open(Audio324934.class), 2, 3);
			assertEquals(SetRingtoneService.RINGTONE_SET, runService().getAction());
		}
		// Checked after the server is closed, so the bytes come from the media store's copy.
		assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS,
				"stubs/feeds/feed-episode1.wav");
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = open(Audio324911.class);
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		// Marking the row as STREAM makes the screen refuse it before any service is started.
		playlist.getItem(0).type = TrackType.STREAM;
		choose(activity, 0, 2);

		assertNull(ringtoneStart());
		// Group 2 is the notification sound, whose label fills the toast's format argument.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedStoragePermissionSetsNothingAndClearsRequest() throws Exception {
		// WRITE_EXTERNAL_STORAGE is not granted here, so the choice requests it with request code
		// 1.
		Audio324934 activity = choose(open(Audio324934.class), 0, 1);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(ringtoneStart());

		// The request is gone: coming back from the write-settings screen resumes nothing.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(ringtoneStart());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingTrackFileIsReported() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = open(Audio324826.class);
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		// A path with no file behind it, which the error message must name.
		playlist.getItem(0).uri = "/no/such/song.mp3";
		choose(activity, 0, 3);

		Intent error = runService();
		assertEquals(SetRingtoneService.ERROR, error.getAction());
		assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("/no/such/song.mp3"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// Issue 18: a served file the media store refuses as audio is reported too.
		playlist.getItem(0).uri = "http://127.0.0.1:" + LocalServer.PORT + "/feed.xml";
		try (LocalServer server = LocalServer.start()) {
			choose(activity, 0, 3);
			error = runService();
		}
		assertEquals(SetRingtoneService.ERROR, error.getAction());
		assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("feed.xml"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
