/*
 * Runs as an Android service that keeps a store of audio download entries keyed by source URI and
 * drives three helper services through intents: FileDownloader fetches files, and AudioCacheSaver
 * and AudioCacheLoader write the store to and read it from a named file. Requests go out through
 * startService, and results come back as broadcasts caught by inner receivers registered in
 * onCreate. Those receivers update the store and re-broadcast under this service's own actions.
 * The fields loadedFileName, savingFileName, loadingFileName and pendingFileName coordinate
 * switching files, so a save of the current store finishes before the next file is loaded. Store
 * queries and setters delegate to the cache field and return neutral values once onDestroy has
 * cleared it.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melralin.ebiet.g.ade.mp3.ebietgade.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding to the cache field, so clients bound through onBind use
 * the same interface as the store itself.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Actions dispatched by onStartCommand; START and SET_ITEM are accepted but do no work.
	 */
	private static final String ACTION_PREFIX = "com.melralin.ebiet.g.ade.mp3.ebietgade.";
	private static final String
	ACTION_START = ACTION_PREFIX + "AudioCache.action.START",
	ACTION_SAVE_CACHE = ACTION_PREFIX + "AudioCache.action.SAVE_CACHE",
	ACTION_LOAD_CACHE = ACTION_PREFIX + "AudioCache.action.LOAD_CACHE",
	ACTION_SET_ITEM = ACTION_PREFIX + "AudioCache.action.SET_ITEM",
	ACTION_DOWNLOAD = ACTION_PREFIX + "AudioCache.action.DOWNLOAD",
	ACTION_DELETE = ACTION_PREFIX + "AudioCache.action.DELETE";

	/**
	 * Actions of the broadcasts this service sends to its clients, each with CATEGORY_DEFAULT
	 * added.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "AudioCache.broadcast.";
	private static final String
	BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING",
	BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED",
	BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE",
	BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED",
	BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED",
	BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
	BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED",
	BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED",
	BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";


	/**
	 * Turns FileDownloader broadcasts into item updates; a URI that is not in the current store,
	 * for example after another cache file was loaded, is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
    	public FileDownloaderReceiver() {
    		super();
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			String toPath, fileUri, errorMessage;
			// DOWNLOADING is a separate if, ahead of the if/else-if chain for the other actions;
			// since the action strings differ, at most one branch runs per intent.
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				fileUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					toPath = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH");
					cache.setItemStatus(fileUri, ItemStatus.DOWNLOADING);
					broadcastDownloading(fileUri, toPath);
				}
			}
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				fileUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					toPath = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH");
					// Sets both the downloaded flag and the DOWNLOADED status; the autoplay flag
					// is the one download() put on the request and is passed back so the client
					// can decide whether to play.
					cache.setItemDownloaded(fileUri, true);
					cache.setItemStatus(fileUri, ItemStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", false);
					broadcastDownloaded(fileUri, toPath, autoplay);
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				fileUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					cache.setItemStatus(fileUri, ItemStatus.CANCELLED);
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				fileUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.hasItem(fileUri)) {
					cache.setItemStatus(fileUri, ItemStatus.ERROR);
					errorMessage = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE");
					// With a message, the client gets an ERROR broadcast carrying only that
					// message; without one it gets the generic ERROR with an empty FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastDownloadError(errorMessage);
					}
					else {
						broadcastError();
					}
				}
			}
		}

    }

	/**
	 * Accepts only results for savingFileName, so a result for an older save name is dropped. All
	 * three outcomes clear the saving state and then load any pending file, so a file switch from
	 * setCacheFile still goes ahead when the save fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	public AudioCacheSaverReceiver() {
    		super();
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
	        String filename;
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// loadCache clears pendingFileName itself when it starts, but it skips a
						// name that is already loading; the reset on the next line covers that
						// case too.
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

    }

	/**
	 * Accepts only results for loadingFileName; only a successful load changes loadedFileName or
	 * the store.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	public AudioCacheLoaderReceiver() {
    		super();
    	}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
	        String filename;
			if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// The parcelled map replaces the whole store, and the previous store object is
					// dropped along with the listener set on it.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The new store gets the same listener that onCreate installs; without it,
					// status changes would reach neither the STATUS_CHANGE broadcast nor the bound
					// client's listener.
					cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(String file, ItemStatus status) {
							broadcastStatusChange(file, status);
							if (listener != null) {
								listener.onStatusChanged(file, status);
							}
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
				// On cancel or error the current store and loadedFileName stay as they were; only
				// the loading state is cleared.
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
				filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}

    }

	/**
	 * Name of the file whose contents are in cache. It stays empty until a load succeeds,
	 * setCacheFile compares against it, and onDestroy saves to it.
	 */
	private String loadedFileName;
	/**
	 * Name of the save in progress. saveCache will not start a second save under the same name,
	 * and the saver receiver matches results against it.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress; it serves the same role for loads as savingFileName does for
	 * saves.
	 */
	private String loadingFileName;
	/**
	 * File to load once the current save ends, successfully or not; set by setCacheFile.
	 */
	private String pendingFileName;
	private boolean saving;
	private boolean loading;
	/**
	 * Null after onDestroy, which is why every delegating method checks it.
	 */
	private AudioCacheStore cache;
	private final Handler handler;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Client listener, called after the STATUS_CHANGE broadcast for each status change.
	 */
	private StatusListener listener;

	/**
	 * savingFileName and loadingFileName stay null here; onCreate sets them to empty strings when
	 * it registers the receivers.
	 */
	public AudioCacheService() {
		super();
		cache = new AudioCacheMap();
		loadedFileName = "";
		pendingFileName = "";
		handler = new Handler();
	}

	@Override
	public final CacheItem getItem(String fileUri) {
		if (cache != null) {
			return cache.getItem(fileUri);
		}
		else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		}
		else {
			return "";
		}
	}

	@Override
	public final void setListener(StatusListener listen) {
		listener = listen;
	}

	/**
	 * This setter and the ones below forward to the store and do nothing when it is null.
	 */
	@Override
	public final void setItemProgress(String fileUri, int progress) {
		if (cache != null) {
			cache.setItemProgress(fileUri, progress);
		}
	}

	@Override
	public final void setItemProgressStatus(String fileUri, int progress, ItemStatus status) {
		if (cache != null) {
			cache.setItemProgressStatus(fileUri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String fileUri, ItemStatus status) {
		if (cache != null) {
			cache.setItemStatus(fileUri, status);
		}
	}

	@Override
	public final void setItemPath(String fileUri, String path) {
		if (cache != null) {
			cache.setItemPath(fileUri, path);
		}
	}

	@Override
	public final void setItemDownloaded(String fileUri, boolean downloaded) {
		if (cache != null) {
			cache.setItemDownloaded(fileUri, downloaded);
		}
	}

	/**
	 * Returns true when the item is already cached on disk or a download was started. It returns
	 * false for a null store, an empty URI or unwritable storage. For example, with overwrite
	 * false and a cached item whose file exists, the status becomes READY, ALREADY_IN_CACHE is
	 * broadcast and nothing is downloaded. If the file is missing, the code falls through and
	 * downloads again.
	 */
	public final boolean download(String fileUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fileUri == null || fileUri.length() == 0) {
			return false;
		}
		else if (!overwrite) {
			if (cache.isCached(fileUri)) {
				String path = cache.getItemPath(fileUri);
				File f = new File(path);
				if (f.exists()) {
					cache.setItemStatus(fileUri, ItemStatus.READY);
					broadcastAlreadyInCache(fileUri, path, autoplay);
					return true;
				}
			}
		}
		// Checked after the cache lookup, so an already cached file is still reported when storage
		// is not writable.
		if (!CachePolicy.isStorageWritable()) {
			return false;
		}
		// QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves the
		// item on through FileDownloaderReceiver.
		cache.setItemStatus(fileUri, ItemStatus.QUEUED);
		File dir = new File(cache.getCacheFolder());
		// Creates the cache folder if needed; the result is not checked, and an existing folder is
		// left as it is.
		dir.mkdirs();
		// A fresh path is created and stored on every download, then read back for the TO_PATH
		// extra.
		String path = cache.createItemPath(fileUri);
		cache.setItemPath(fileUri, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fileUri);
		intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH", cache.getItemPath(fileUri));
		intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", autoplay);
		// Without overwrite the existing-file check is done above; with it, the downloader may
		// replace the file.
		intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.OVERWRITE", overwrite);
		ArrayList<String> mimeTypeList = new ArrayList<>();
		mimeTypeList.add("text/html");
		intent.putStringArrayListExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
		startService(intent);
		return true;
	}

	/**
	 * Generic error with an empty FILE extra and no message, used by all three receivers.
	 */
	final void broadcastError() {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_ERROR);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILE", "");
		sendBroadcast(ibroadcast);
	}

	/**
	 * Error naming the affected URI and a message; deleteItem uses it when a file cannot be
	 * removed.
	 */
	void broadcastError(String file, String errorMessage) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_ERROR);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE", errorMessage);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILE", file);
		sendBroadcast(ibroadcast);
	}

	/**
	 * Sends the status as the enum name, which a client can turn back into an ItemStatus with
	 * valueOf.
	 */
	final void broadcastStatusChange(String file, ItemStatus status) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_STATUS_CHANGE);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.STATUS", status.name());
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILE", file);
		sendBroadcast(ibroadcast);
	}

	void broadcastDownloading(String fromUri, String savePath) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_DOWNLOADING);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fromUri);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH", savePath);
		sendBroadcast(ibroadcast);
	}

	void broadcastDownloaded(String fromUri, String savePath, boolean autoplay) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_DOWNLOADED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fromUri);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH", savePath);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", autoplay);
		sendBroadcast(ibroadcast);
	}

	/**
	 * Carries the same extras as broadcastDownloaded, so a client can handle both outcomes alike,
	 * including autoplay.
	 */
	void broadcastAlreadyInCache(String fromUri, String savePath, boolean autoplay) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fromUri);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH", savePath);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", autoplay);
		sendBroadcast(ibroadcast);
	}

	/**
	 * Carries only ERROR_MESSAGE and no FILE extra.
	 */
	void broadcastDownloadError(String errorMessage) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_ERROR);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(ibroadcast);
	}

	@Override
	public final boolean hasItem(String fileUri) {
		if (cache != null) {
			return cache.hasItem(fileUri);
		}
		else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String fileUri) {
		if (cache != null) {
			return cache.isCached(fileUri);
		}
		else {
			return false;
		}
	}

	@Override
	public final ItemStatus getItemStatus(String fileUri) {
		if (cache != null) {
			return cache.getItemStatus(fileUri);
		}
		else {
			return ItemStatus.NONE;
		}
	}

	@Override
	public final String getItemPath(String fileUri) {
		if (cache != null) {
			return cache.getItemPath(fileUri);
		}
		else {
			return "";
		}
	}

	@Override
	public final String getItemPartialPath(String fileUri) {
		if (cache != null) {
			return cache.getItemPartialPath(fileUri);
		}
		else {
			return "";
		}
	}

	@Override
	public final String createItemPath(String fileUri) {
		if (cache != null) {
			return cache.createItemPath(fileUri);
		}
		else {
			return "";
		}
	}

	/**
	 * Cancelled, saved and loaded broadcasts carry the cache file name in FILENAME, not a download
	 * URI.
	 */
	final void broadcastCancelled(String file) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_CANCELLED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME", file);
		sendBroadcast(ibroadcast);
	}

	void broadcastSaved(String file) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_SAVED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME", file);
		sendBroadcast(ibroadcast);
	}

	void broadcastLoaded(String file) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(BROADCAST_LOADED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME", file);
		sendBroadcast(ibroadcast);
	}

	/**
	 * Sends the whole store as a parcel to AudioCacheSaver. An empty name, a null store or a save
	 * already running under the same name does nothing. A different name replaces savingFileName,
	 * so the receiver then ignores the earlier save's result.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME", filename);
				saving = true;
				savingFileName = filename;
				startService(intent);
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for the name. The guards match those in saveCache, and the store
	 * must be non-null even though a successful load replaces it.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME", filename);
				loading = true;
				loadingFileName = filename;
				startService(intent);
				if (filename.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Example: with "a.dat" loaded, a call with "b.dat" sets pendingFileName to "b.dat" and saves
	 * "a.dat"; when that save reports back, the saver receiver loads "b.dat". With nothing loaded,
	 * the file is loaded directly, and the same name only clears the pending file. The name must
	 * not be null, because its length is read first.
	 */
	public final void setCacheFile(String filename) {
		if (filename.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			}
			else if (!filename.equals(loadedFileName)) {
				// Save the current cache first; the new file is loaded once saving ends.
				pendingFileName = filename;
				saveCache(loadedFileName);
			}
			else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Sends CANCEL to FileDownloader only for an item that is DOWNLOADING; queued items and all
	 * other statuses are left alone. The CANCELLED status arrives later through
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			ItemStatus itemStatus = cache.getItemStatus(fromUri);
			if (itemStatus != ItemStatus.QUEUED) {
				if (itemStatus == ItemStatus.DOWNLOADING) {
					Intent intent = new Intent("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true for any cached item, even when its path is empty or its file is already gone.
	 * It returns false when the item is not cached, the store is null, the URI is empty or storage
	 * is not writable. An existing file is removed by FileDeleteTask, whose listener updates the
	 * item or broadcasts an error. A missing file only resets the item, with no DELETED broadcast.
	 */
	public final boolean deleteItem(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() == 0 || !CachePolicy.isStorageWritable()) {
			return false;
		}
		if (cache.isCached(fromUri)) {
			final String path = cache.getItemPath(fromUri);
			// An empty path leaves the item unchanged but still counts as success.
			if (path == null || path.length() == 0) {
				return true;
			}
			File f = new File(path);
			if (f.exists()) {
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
					@Override
					public final void onDeleteFinished(boolean deleted) {
						if (deleted) {
							// Uses the cache field as it is when the callback runs, which can be a
							// store loaded after the delete started.
							cache.setItemDownloaded(fromUri, false);
							cache.setItemStatus(fromUri, ItemStatus.READY);
							broadcastDeleted(fromUri, path);
						}
						else {
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
			}
			else {
				cache.setItemDownloaded(fromUri, false);
				cache.setItemStatus(fromUri, ItemStatus.READY);
			}
			return true;
		}
		return false;
	}

	void broadcastDeleted(String fromUri, String path) {
		Intent ibroadcast = new Intent();
		ibroadcast.setAction(AudioCacheService.BROADCAST_DELETED);
		ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI", fromUri);
		ibroadcast.putExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.TO_PATH", path);
		sendBroadcast(ibroadcast);
	}

	/**
	 * Clients get a binder holding this service and call its methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Replaces a null or EMPTY store with a new map, installs the status listener and registers
	 * each receiver once. The saving and loading state is reset at the moment its receiver is
	 * registered.
	 */
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(String file, ItemStatus status) {
				broadcastStatusChange(file, status);
				if (listener != null) {
					listener.onStatusChanged(file, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melralin.ebiet.g.ade.mp3.ebietgade.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * From API 33 on, the receivers are registered as not exported, so broadcasts from other apps
	 * do not reach them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Unregisters the receivers and clears the saving and loading state. The save of
	 * loadedFileName is started afterwards, so an earlier save under the same name cannot block
	 * it. Its result is not observed, because the saver receiver is already gone. The store is
	 * then detached from its listener and dropped.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Dispatches on the intent action; START_NOT_STICKY asks the system not to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// Starting the service needs no further work.
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, for both save
			// and load.
			if (filename == null || filename.length() == 0) {
				filename = "com.melralin.ebiet.g.ade.mp3.ebietgade_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.melralin.ebiet.g.ade.mp3.ebietgade_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled.
		}
		else if (action.equals(ACTION_DOWNLOAD)) {

			String fromUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra("com.melralin.ebiet.g.ade.mp3.ebietgade.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
