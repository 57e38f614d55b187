package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.os.Environment;

/**
 * What the cache may do, from the state of the external storage its folder is on.
 */
public class CachePolicy {
	/** Files can be written to the cache folder. */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Cached files can be used (read), so cache entries stay valid. */
	public static boolean isCacheEnabled() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still lets cached files play, though nothing new can be written.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Queued downloads may be started. */
	public static boolean isDownloadAllEnabled() {
		// Downloads need the same writable storage.
		return isStorageWritable();
	}
}
