package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file is missing or can't be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null) {
			// Runs on the main thread; with no listener nobody is told.
			listener.onDeleteFinished(deleted);
		}
	}
}
