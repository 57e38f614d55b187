/*
 * Runs each request on the IntentService worker thread, one after another. onHandleIntent first
 * checks the ringtone type and the storage state, then builds the MediaStore columns, opens the
 * source with openTrack and writes it out with copy, which closes both streams. The system default
 * changes only after the copy and the MediaStore entry succeed; every earlier failure sends ERROR
 * through broadcastError and returns.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (a bundled
 * asset of AUDIO_FOLDER, a file, or an http(s) download) is copied into the shared folder of its type (Ringtones,
 * Notifications, Alarms), entered in the MediaStore and set as the default; RINGTONE_SET is
 * broadcast, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * These are the extras a caller sets: AUDIO_ITEM is the Parcelable AudioItem and must be
	 * present; AUDIO_FOLDER is read only for asset items; RINGTONE_TYPE is one of the three
	 * RingtoneManager TYPE_ constants.
	 */
	public static final String AUDIO_ITEM = "com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.melralin.ebiet.g.ade.mp3.ebietgade.SetRingtoneService.ERROR";
	public static final String ERROR_MESSAGE = "com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// -1 matches no RingtoneManager type, so a request without this extra ends as the error
		// "Invalid type: -1".
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			broadcastError("Invalid type: " + type);
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError("External storage is not mounted");
			return;
		}

		// The last path segment of the item's URI names the copy. A file URI ending in
		// /Music/bell.mp3 gives bell.mp3, and an asset name such as track01.wav stays as it is.
		String name = new File(Uri.parse(item.uri).getPath()).getName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Exactly one of the three flags is true, the one matching the requested type, and the
		// entry is marked as not music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri;
		try {
			// The source is opened before any MediaStore row or file is created, so a missing
			// asset or an unreachable URL fails with nothing written.
			InputStream in = openTrack(item, folder);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore creates the file in the shared folder of the type.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// Here insert creates both the row and the empty file; the bytes are written
				// afterwards through the output stream of the returned URI.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					// copy never runs on this path, so the input stream is closed here.
					in.close();
					throw new IOException("the media store refused it");
				}
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				// Before Q the file is written straight into the public folder, and an existing
				// file with the same name is overwritten.
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// If the folder can't be made, the FileOutputStream below throws, which ends in
				// the ERROR broadcast.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// DATA points the new MediaStore row at the copied file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					// No media provider took the entry: the copied file itself becomes the sound.
					uri = Uri.fromFile(file);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			// Both exception kinds end here with the source URI and the message; the default sound
			// is left unchanged.
			broadcastError("Unable to copy " + item.uri + ": " + e.getMessage());
			return;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		Intent broadcast = new Intent(RINGTONE_SET);
		// Every category on a broadcast intent must appear in a receiver's filter, so receivers of
		// RINGTONE_SET and ERROR have to list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset names are relative to the folder when one is given: folder Tones and uri
			// bell.mp3 open Tones/bell.mp3. A null or empty folder opens the uri as it stands.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote()) {
			return new URL(item.uri).openStream();
		}
		// Anything that is neither an asset nor remote is read as a local file, from the path part
		// of its URI.
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}

	/**
	 * Takes ownership of both streams. The inner finally closes out and the outer one closes in,
	 * even when reading, writing or closing out throws.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private void broadcastError(String errorMessage) {
		Intent broadcast = new Intent(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ERROR_MESSAGE, errorMessage);
		sendBroadcast(broadcast);
	}
}
