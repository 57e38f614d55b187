package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the AudioCacheMap kept in the file extra.FILENAME in the app's private storage, one
 * request after another on a worker thread, and answers LOADED with the map in extra.AUDIO_CACHE
 * or ERROR. A file that does not exist yet loads as an empty map. Requests still waiting when the
 * service is destroyed answer CANCELLED. Each answer carries FILENAME as given.
 */
public class AudioCacheLoader extends Service {
	private static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	private static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheLoader.broadcast.";

	/**
	 * One thread, so loads run in request order and never overlap.
	 */
	private ExecutorService worker;

	private final class LoadJob implements Runnable {
		final String filename;
		final int startId;

		LoadJob(String filename, int startId) {
			this.filename = filename;
			this.startId = startId;
		}

		@Override
		public void run() {
			AudioCacheMap cache = null;
			// A null or empty name skips reading and answers ERROR.
			if (filename != null && filename.length() > 0) {
				try {
					// A missing file is not an error: it loads as an empty map, as when nothing
					// has been saved yet.
					if (!getFileStreamPath(filename).exists()) {
						cache = new AudioCacheMap();
					}
					else {
						try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
							cache = AudioCacheMap.read(in);
						}
					}
				}
				catch (IOException | IllegalArgumentException e) {
					cache = null;
				}
			}
			Intent ibroadcast = new Intent(BROADCAST_PREFIX + (cache != null ? "LOADED" : "ERROR"));
			ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			ibroadcast.putExtra(EXTRA_FILENAME, filename);
			if (cache != null) {
				ibroadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
			}
			sendBroadcast(ibroadcast);
			// stopSelf(startId) stops the service only if no later start has arrived, so queued
			// loads still run.
			stopSelf(startId);
		}
	}

	@Override
	public void onCreate() {
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		worker.execute(new LoadJob(intent.getStringExtra(EXTRA_FILENAME), startId));
		// Not restarted after being killed, so onStartCommand never gets a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow returns only jobs that never started, each answering CANCELLED; the cast
		// holds as only LoadJob is submitted.
		for (Runnable job : worker.shutdownNow()) {
			Intent ibroadcast = new Intent(BROADCAST_PREFIX + "CANCELLED");
			ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			ibroadcast.putExtra(EXTRA_FILENAME, ((LoadJob) job).filename);
			sendBroadcast(ibroadcast);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
