/*
 * Saves the audio cache to a private file on request, on a single worker thread, so saves run one
 * at a time in the order they arrive. Every request that runs ends with a SAVED or ERROR broadcast
 * and stops the service for its own start id; requests never started answer CANCELLED when the
 * service is destroyed.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the file extra.FILENAME in the app's private
 * storage, one request after another on a worker thread, and answers SAVED or ERROR. Requests
 * still waiting when the service is destroyed answer CANCELLED. Each answer carries FILENAME as
 * given.
 */
public class AudioCacheSaver extends Service {
	private static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	private static final String EXTRA_AUDIO_CACHE = PREFIX + "extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheSaver.broadcast.";

	private ExecutorService worker;

	private final class SaveJob implements Runnable {
		final String filename;
		final AudioCacheMap cache;
		final int startId;

		SaveJob(String filename, AudioCacheMap cache, int startId) {
			this.filename = filename;
			this.cache = cache;
			this.startId = startId;
		}

		@Override
		public void run() {
			boolean saved = false;
			// A missing cache extra, or a null or empty file name, writes nothing and answers
			// ERROR.
			if (cache != null && filename != null && filename.length() > 0) {
				try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, MODE_PRIVATE)))) {
					cache.write(out);
					saved = true;
				}
				catch (IOException | IllegalArgumentException e) {
					// Because saved is set before the stream closes, a failure while flushing on
					// close still turns the answer into ERROR.
					saved = false;
				}
			}
			broadcast(saved ? "SAVED" : "ERROR", filename);
			// stopSelf(startId) ends the service only when no later request has arrived, so a
			// queued save is not cut off.
			stopSelf(startId);
		}
	}

	@Override
	public void onCreate() {
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The map is unparcelled here, so the worker writes its own copy and later changes
		// elsewhere do not reach this save.
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		worker.execute(new SaveJob(intent.getStringExtra(EXTRA_FILENAME), cache, startId));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdownNow returns only jobs that never started; the cast holds because only SaveJobs
		// are submitted.
		for (Runnable job : worker.shutdownNow()) {
			broadcast("CANCELLED", ((SaveJob) job).filename);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(String what, String filename) {
		Intent ibroadcast = new Intent(BROADCAST_PREFIX + what);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(ibroadcast);
	}
}
