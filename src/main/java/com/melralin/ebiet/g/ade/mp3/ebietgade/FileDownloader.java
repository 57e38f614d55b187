/*
 * A started service that turns each start intent into a queued Download and runs the queue one at
 * a time on a single-thread executor. onStartCommand and every finishing Download share the
 * downloads list under its own lock. The command path adds to it or flags entries cancelled, and
 * each run removes itself and stops the service once the list is empty. Each run reports its
 * result through broadcast(), and onDestroy broadcasts CANCELLED for the entries the executor
 * never started.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one download after another on a worker
 * thread. The file is written beside TO_PATH with a ".part" suffix and renamed when complete.
 * Broadcasts DOWNLOADING when a download starts, then DOWNLOADED (AUTOPLAY echoed), CANCELLED or
 * ERROR (extra.ERROR_MESSAGE), each echoing FROM_URI and TO_PATH as given. The action
 * FileDownloader.action.CANCEL with FROM_URI cancels that URI's downloads, running or waiting; a
 * running one stops at its next read.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
	private static final String
	EXTRA_FROM_URI = PREFIX + "extra.FROM_URI",
	EXTRA_TO_PATH = PREFIX + "extra.TO_PATH",
	EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER",
	EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES",
	EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE",
	EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY",
	EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/**
	 * Created in onCreate; being single-threaded, it runs downloads strictly in the order they
	 * were queued.
	 */
	private ExecutorService worker;
	/* Downloads waiting or running; guards latestStartId too */
	private final List<Download> downloads = new ArrayList<>();
	/**
	 * Passed to stopSelf(int), which stops the service only when no newer start has arrived since
	 * this id, so a stop never drops a just-queued download.
	 */
	private int latestStartId;

	private final class Download implements Runnable {
		final String fromUri, toPath, acceptHeader;
		final List<String> unacceptableTypes;
		final boolean overwrite, autoplay;
		/**
		 * Written by the main thread and read by the worker without the lock, hence volatile.
		 */
		volatile boolean cancelled;
		boolean done;

		Download(Intent intent) {
			fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			toPath = intent.getStringExtra(EXTRA_TO_PATH);
			acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		}

		@Override
		public void run() {
			String error = null;
			// A download cancelled while still waiting skips DOWNLOADING and goes straight to the
			// CANCELLED broadcast.
			if (!cancelled) {
				broadcast(this, "DOWNLOADING", null);
				try {
					error = download();
				}
				catch (IOException | RuntimeException e) {
					error = e.toString();
				}
			}
			if (done) {
				broadcast(this, "DOWNLOADED", null);
			}
			else if (cancelled || error == null) {
				broadcast(this, "CANCELLED", null);
			}
			else {
				broadcast(this, "ERROR", error);
			}
			// Removal and the emptiness check share the lock with onStartCommand's add, so a
			// download queued in between keeps the service alive.
			synchronized (downloads) {
				downloads.remove(this);
				if (downloads.isEmpty()) {
					stopSelf(latestStartId);
				}
			}
		}

		/* Sets done when the file is in place; returns the error, or null when cancelled or done */
		private String download() throws IOException {
			File file = new File(toPath);
			if (file.exists() && !overwrite) {
				return "File already exists: " + toPath;
			}
			File partial = new File(toPath + ".part");
			HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
			try {
				if (acceptHeader != null) {
					c.setRequestProperty("Accept", acceptHeader);
				}
				// Checked before getResponseCode, which is where the connection is actually made.
				if (cancelled) {
					return null;
				}
				int code = c.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return "HTTP " + code + " " + c.getResponseMessage();
				}
				String type = c.getContentType();
				if (type != null && unacceptableTypes != null) {
					// A header of "Audio/MPEG; charset=x" becomes "audio/mpeg", so listed types
					// must be lower-case and without parameters to match.
					type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
					if (unacceptableTypes.contains(type)) {
						return "Unacceptable content type: " + type;
					}
				}
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
					byte[] buffer = new byte[8192];
					int n;
					// The cancel flag is tested before every read, so a cancel takes effect after
					// at most one more 8192-byte block.
					while (!cancelled && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				if (cancelled) {
					return null;
				}
				// The old file is removed first because File.renameTo onto an existing file
				// depends on the platform.
				if (overwrite) {
					file.delete();
				}
				if (!partial.renameTo(file)) {
					return "Unable to write " + toPath;
				}
				done = true;
				return null;
			}
			finally {
				c.disconnect();
				// Runs on every exit; after a successful rename the .part file no longer exists,
				// so only failed or cancelled data is removed.
				partial.delete();
			}
		}
	}

	@Override
	public void onCreate() {
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (downloads) {
			latestStartId = startId;
			if (ACTION_CANCEL.equals(intent.getAction())) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				for (Download d : downloads) {
					if (d.fromUri != null && d.fromUri.equals(fromUri)) {
						d.cancelled = true;
					}
				}
				// With nothing queued, no Download will call stopSelf, so a cancel stops the
				// service here.
				if (downloads.isEmpty()) {
					stopSelf(startId);
				}
			}
			else {
				Download d = new Download(intent);
				downloads.add(d);
				worker.execute(d);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (downloads) {
			for (Download d : downloads) {
				d.cancelled = true;
			}
		}
		// shutdownNow returns the queued Downloads that never started; their run() will not
		// execute, so they are reported here. The running one reports from its own run().
		for (Runnable d : worker.shutdownNow()) {
			broadcast((Download) d, "CANCELLED", null);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The action is BROADCAST_PREFIX plus the event name, and the extras echo the Download's own
	 * fields.
	 */
	private void broadcast(Download d, String what, String errorMessage) {
		Intent ibroadcast = new Intent(BROADCAST_PREFIX + what);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra(EXTRA_FROM_URI, d.fromUri);
		ibroadcast.putExtra(EXTRA_TO_PATH, d.toPath);
		if ("DOWNLOADED".equals(what)) {
			ibroadcast.putExtra(EXTRA_AUTOPLAY, d.autoplay);
		}
		if (errorMessage != null) {
			ibroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(ibroadcast);
	}
}
