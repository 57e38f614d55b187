/*
 * Keeps the audio cache in memory as entries keyed by track URI, each with a file path, a
 * downloaded flag, a status and a progress value. Setters create an entry on first use, while
 * getters fall back to CacheItem.empty() and add nothing, so hasItem tells stored entries from
 * missing ones. Every access to the entries is synchronized on the map, and status changes reach
 * the listener while that lock is held. write/read (cache file) and writeToParcel/CREATOR
 * (intents) use the same field order, and neither carries the listener.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.melralin.ebiet.g.ade.mp3.ebietgade.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to its entry. It travels in intents (Parcelable) and is
 * written to and read from the cache file by AudioCacheSaver and AudioCacheLoader. The listener is
 * never carried along.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final String PARTIAL_SUFFIX = ".part";

	/**
	 * Insertion order is kept, so the file and the parcel list entries in the order they were
	 * first added, and read and CREATOR rebuild that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/** The entry for the URI, made when missing; callers hold the lock. */
	private CacheItem entry(String fileUri) {
		CacheItem item = items.get(fileUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fileUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.melralin.ebiet.g.ade.mp3.ebietgade/cache").getPath();
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemProgress(String fileUri, int progress) {
		entry(fileUri).progress = progress;
	}

	@Override
	public synchronized void setItemProgressStatus(String fileUri, int progress, ItemStatus status) {
		entry(fileUri).progress = progress;
		setItemStatus(fileUri, status);
	}

	@Override
	public synchronized void setItemStatus(String fileUri, ItemStatus status) {
		CacheItem item = entry(fileUri);
		// The listener hears only real changes: setting the status an entry already has calls
		// nothing.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fileUri, status);
			}
		}
	}

	@Override
	public synchronized void setItemPath(String fileUri, String path) {
		// A null path is stored as "", which getItemPartialPath and the loaders treat as having no
		// file yet.
		entry(fileUri).path = path != null ? path : "";
	}

	@Override
	public synchronized void setItemDownloaded(String fileUri, boolean downloaded) {
		entry(fileUri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean hasItem(String fileUri) {
		return items.containsKey(fileUri);
	}

	@Override
	public synchronized boolean isCached(String fileUri) {
		return getItem(fileUri).downloaded;
	}

	@Override
	public synchronized ItemStatus getItemStatus(String fileUri) {
		return getItem(fileUri).status;
	}

	@Override
	public synchronized String getItemPath(String fileUri) {
		return getItem(fileUri).path;
	}

	@Override
	public synchronized String getItemPartialPath(String fileUri) {
		String path = getItemPath(fileUri);
		// For example ".../cache/a.mp3" gives ".../cache/a.mp3.part"; an entry with no path gives
		// "".
		return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
	}

	/**
	 * Named after the last segment of the URI; a number is added before the extension until
	 * neither a file (finished or partial) nor another entry has the name.
	 */
	@Override
	public synchronized String createItemPath(String fileUri) {
		String name = Uri.parse(fileUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
		// "song(1).mp3" becomes "song_1_.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		// With dot > 0, a name that only starts with a dot, such as ".tmp", is all base with no
		// extension, giving ".tmp-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File folder = new File(getCacheFolder());
		File file = new File(folder, name);
		// For "a.mp3" the candidates go "a.mp3", "a-1.mp3", "a-2.mp3" until isTaken is false. The
		// name is not stored here, so until setItemPath records it, another call can return the
		// same name.
		for (int n = 1; isTaken(file); n++) {
			file = new File(folder, base + "-" + n + ext);
		}
		return file.getPath();
	}

	private boolean isTaken(File file) {
		// A leftover ".part" file also blocks the name, so a new download never writes over
		// another's partial file.
		if (file.exists() || new File(file.getPath() + PARTIAL_SUFFIX).exists()) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (file.getPath().equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	/** Writes the entries to the cache file. */
	synchronized void write(DataOutputStream out) throws IOException {
		// Format: an int count, then for each entry the URI, path, downloaded flag, status name
		// and progress; read must follow this order exactly.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	/** Reads entries written by write. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. The new map is not shared yet, so entry is
		// called without the lock.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			// An unknown status name throws IllegalArgumentException, which AudioCacheLoader
			// reports as ERROR.
			item.status = ItemStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			// The flag travels as 1 or 0; createFromParcel reads any nonzero value as true.
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.entry(source.readString());
				item.path = source.readString();
				item.downloaded = source.readInt() != 0;
				item.status = ItemStatus.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
