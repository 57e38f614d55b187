/*
 * Playlist keeps a list of AudioItems and a current index, and next and previous step through
 * either the list order or a stored shuffled permutation. PlaylistLoader saves a Playlist as JSON
 * in private app storage and reads it back, carrying the build time as "timestamp".
 * PlaylistExpander gathers entries from parallel string arrays. It can also fetch M3U, PLS or RSS
 * sources and splice their tracks in, and build() turns the result into a Playlist stamped with
 * the current time. Loader and expander both move through LoadTaskState, PENDING to RUNNING to
 * DONE or FAILED. A volatile CANCELLED state, which another thread can set, makes them stop early.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, its current track and the order and repeat mode that next/previous follow.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum ExpandMode { AUTOMATIC }
	/** MANUAL: a button; AUTOMATIC: the end of a track, where ONE_TRACK repeats it. */
	public enum TrackAdvance { MANUAL, AUTOMATIC }

	public String id, name, folder, description, author, artwork, category, location;
	public long timeAdded;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public String className;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A permutation of item indexes; order() replaces it when its length no longer equals the item
	 * count.
	 */
	private int[] shuffled; // item indexes in shuffled play order
	/**
	 * -1 means no track is selected.
	 */
	private int currentIndex = -1;
	/**
	 * Set by build() and by load() from "timestamp"; PlaylistLoader(Playlist) copies it for
	 * saving.
	 */
	private long builtAt; // when the list was built from resources or expanded

	Playlist() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** In SHUFFLE mode a newly picked track starts a new play order. */
	public void setCurrentIndex(int index) {
		// An out-of-range index clears the selection instead of failing.
		int picked = isValidIndex(index) ? index : -1;
		boolean changed = picked != currentIndex;
		currentIndex = picked;
		// shuffle() puts the newly picked track first, so next() then walks the rest of a fresh
		// random order.
		if (changed && picked != -1 && shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when nothing is selected.
		return index != -1 && index == currentIndex;
	}

	/** Index of this very item (not an equal one); -1 when absent. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/** The play order: shuffled in SHUFFLE mode (made when the list has none that fits), else the list order. */
	private int[] order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Only a length mismatch is detected; a stored order of the right length is kept as it
			// is.
			if (shuffled == null || shuffled.length != items.size())
				shuffle();
			return shuffled;
		}
		// Outside SHUFFLE the order is the identity 0..n-1, built anew on each call.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	private int orderPosition(int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex)
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track and returns it. Past the last track only ALL_TRACKS wraps; otherwise null is
	 * returned and the index stays. ONE_TRACK at the end of a track (AUTOMATIC) returns the same track.
	 */
	public AudioItem next(TrackAdvance advance) {
		if (items.isEmpty())
			return null;
		// The isValidIndex guard makes ONE_TRACK with no selection fall through to a normal
		// advance.
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return getCurrentItem();
		int[] order = order();
		// With no current track the position is -1, so pos becomes 0 and the first track of the
		// order is chosen. With 3 items and the current one at position 2, pos is 3 and only
		// ALL_TRACKS wraps to 0.
		int pos = orderPosition(order) + 1;
		if (pos >= order.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return null;
			pos = 0;
		}
		currentIndex = order[pos];
		return getCurrentItem();
	}

	/** Moves to the previous track and returns it; before the first only ALL_TRACKS wraps, else null. */
	public AudioItem previous() {
		int[] order = order();
		int pos = orderPosition(order);
		// Unlike next(), previous() with no current track selects nothing and returns null.
		if (pos == -1)
			return null;
		if (pos == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return null;
			// Setting pos to the length makes order[pos - 1] the last entry, for example order[3]
			// for 4 tracks.
			pos = order.length;
		}
		currentIndex = order[pos - 1];
		return getCurrentItem();
	}

	/** A new random play order, starting with the current track if there is one. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		if (currentIndex != -1) {
			// Integer.valueOf makes remove() drop the value, not the element at that position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffled = new int[order.size()];
		for (int i = 0; i < shuffled.length; i++)
			shuffled[i] = order.get(i);
	}

	public boolean hasSameOrder(Playlist other) {
		// order() may create or replace the shuffled order of either list as a side effect.
		return other != null && Arrays.equals(order(), other.order());
	}

	/** The same playlist (same id), whatever it holds now. */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist holding the same tracks, with the same one selected. */
	public boolean matches(Playlist other) {
		// Cheap checks on id, size and selection come before the item-by-item comparison.
		if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex)
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** True when some entry of the arrays names a playlist or feed whose tracks must be fetched. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Pairs are read only up to the shorter array; an empty file entry never counts.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromString(types[i]).isExpandable() && !TextUtils.isEmpty(files[i]))
				return true;
		}
		return false;
	}

	/** The callers' check before comparing playlists; a Playlist keeps no shared state, so there is nothing to check. */
	public static void checkConsistency() {
	}

	private static String at(String[] a, int i) {
		// A missing array, or one shorter than the files array, gives null for that position.
		return a != null && i < a.length ? a[i] : null;
	}

	/** Reads and writes a playlist file in the app's private storage, with the time the list was built. */
	public static class PlaylistLoader {
		public enum LoadTaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoadTaskState state = LoadTaskState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			// save() writes this timestamp, so a playlist saved through this constructor keeps its
			// build time.
			if (playlist != null)
				timestamp = playlist.builtAt;
		}

		/** Reads the whole file; FileNotFoundException when there is none. Does nothing once cancelled. */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled())
				return;
			state = LoadTaskState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				JSONObject json;
				try {
					json = new JSONObject(read(in));
				} finally {
					in.close();
				}
				Playlist p = new Playlist();
				// save() omits null fields, since org.json's put with a null value removes the
				// key, and optString with a null fallback restores them as null.
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.artwork = json.optString("artwork", null);
				p.category = json.optString("category", null);
				p.location = json.optString("location", null);
				p.className = json.optString("className", null);
				p.timeAdded = json.optLong("timeAdded");
				// These keys are required: a missing key throws JSONException, and an unknown enum
				// name throws IllegalArgumentException from valueOf. Both end in FAILED at the
				// catch below.
				p.builtAt = json.getLong("timestamp");
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), TrackType.fromString(o.optString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				// Called after the items are added so the index validates. In SHUFFLE mode it
				// makes a fresh order, which the saved "order" then replaces.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				JSONArray order = json.optJSONArray("order");
				if (order != null) {
					// The saved order is taken as it is; if its length does not fit the items,
					// order() reshuffles on first use.
					p.shuffled = new int[order.length()];
					for (int i = 0; i < order.length(); i++)
						p.shuffled[i] = order.getInt(i);
				}
				// A cancel during reading leaves the previous playlist and timestamp in place and
				// the state CANCELLED.
				if (isCancelled())
					return;
				playlist = p;
				timestamp = p.builtAt;
				state = LoadTaskState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadTaskState.FAILED;
				throw new IOException("unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = LoadTaskState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			if (playlist == null)
				throw new IOException("no playlist to save");
			state = LoadTaskState.RUNNING;
			try {
				Playlist p = playlist;
				JSONObject json = new JSONObject();
				json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("description", p.description)
						.put("author", p.author).put("artwork", p.artwork).put("category", p.category)
						.put("location", p.location).put("className", p.className).put("timeAdded", p.timeAdded)
						.put("timestamp", timestamp).put("repeatMode", p.repeatMode.name())
						.put("shuffleMode", p.shuffleMode.name()).put("expandMode", p.expandMode.name())
						.put("currentIndex", p.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : p.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("type", item.type == null ? null : item.type.name()));
				}
				json.put("items", items);
				if (p.shuffled != null) {
					JSONArray order = new JSONArray();
					for (int i : p.shuffled)
						order.put(i);
					json.put("order", order);
				}
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadTaskState.DONE;
			} catch (JSONException e) {
				state = LoadTaskState.FAILED;
				throw new IOException("can't write playlist " + filename, e);
			} catch (IOException e) {
				state = LoadTaskState.FAILED;
				throw e;
			}
		}

		public boolean isPending() {
			return state == LoadTaskState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadTaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoadTaskState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadTaskState.FAILED;
		}
	}

	/**
	 * Builds a playlist from a screen's parallel arrays, either as they are (fromResources) or with each
	 * playlist file or podcast feed fetched over HTTP and replaced by the tracks it lists (expand).
	 */
	public static class PlaylistExpander {
		/**
		 * build() uses this value both as the playlist id and as its folder.
		 */
		public String path; // the playlist id and its asset folder
		public String className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, author, artwork, category, location;
		public long timeAdded;

		private String name;
		/**
		 * Filled by fromResources or expand; build() copies it, so later changes here do not reach
		 * a built Playlist.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoadTaskState state = PlaylistLoader.LoadTaskState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** The entries of the arrays as they are, without fetching anything. */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
			items.clear();
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.fromString(at(types, i))));
			return this;
		}

		/**
		 * Fetches each playlist/podcast entry and puts the tracks it lists in its place; an entry that can't be
		 * fetched or parsed stays as it is. A cancel stops it between entries.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled())
				return this;
			state = PlaylistLoader.LoadTaskState.RUNNING;
			items.clear();
			// A cancel stops the loop between entries; items already collected stay in the list.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i),
						TrackType.fromString(at(types, i)));
				List<AudioItem> tracks = null;
				if (entry.type.isExpandable()) {
					try {
						tracks = parse(entry, fetch(entry.uri));
					} catch (IOException | XmlPullParserException e) {
						// A failed fetch or parse is only logged, so the entry itself is kept
						// below.
						e.printStackTrace();
					}
				}
				// A source that parses to no tracks also keeps its original entry.
				if (tracks != null && !tracks.isEmpty())
					items.addAll(tracks);
				else
					items.add(entry);
			}
			// A cancelled run stays CANCELLED rather than becoming DONE.
			if (!isCancelled())
				state = PlaylistLoader.LoadTaskState.DONE;
			return this;
		}

		private static String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				return read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		private List<AudioItem> parse(AudioItem entry, String body) throws IOException, XmlPullParserException {
			// PODCAST entries are always read as RSS. Any other body is PLS when it starts with
			// "[playlist]" (ignoring case and leading space), and M3U otherwise.
			if (entry.type == TrackType.PODCAST)
				return parseFeed(entry, body);
			if (body.trim().toLowerCase().startsWith("[playlist]"))
				return parsePls(entry, body);
			return parseM3u(entry, body);
		}

		/** An entry of a playlist file; a negative length marks a live stream. */
		private static AudioItem track(AudioItem entry, String href, String title, int length) throws IOException {
			// href is resolved against the playlist's own URL, so a bare file name lands in the
			// playlist's folder and an absolute URL is kept. An empty title falls back to the
			// entry's title.
			return new AudioItem(new URL(new URL(entry.uri), href.trim()).toString(),
					TextUtils.isEmpty(title) ? entry.title : title.trim(), entry.description,
					length < 0 ? TrackType.STREAM : TrackType.AUDIO);
		}

		private static int leadingNumber(String s) {
			// A leading optional minus sign and digits give the number: "-1,Radio" gives -1 and
			// "180 sec" gives 180. Anything else gives 0.
			Matcher m = Pattern.compile("-?\\d+").matcher(s.trim());
			return m.lookingAt() ? Integer.parseInt(m.group()) : 0;
		}

		private static List<AudioItem> parseM3u(AudioItem entry, String body) throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			String title = null;
			int length = 0;
			for (String line : body.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// For "#EXTINF:-1,Station" the length is -1 and the title "Station", so the
					// next URL line becomes a STREAM.
					length = leadingNumber(line.substring(8));
					title = comma < 0 ? null : line.substring(comma + 1);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					tracks.add(track(entry, line, title, length));
					// The #EXTINF data applies only to the next URL line; later lines without one
					// get the entry's title and AUDIO.
					title = null;
					length = 0;
				}
			}
			return tracks;
		}

		private static List<AudioItem> parsePls(AudioItem entry, String body) throws IOException {
			TreeMap<Integer, String> files = new TreeMap<Integer, String>();
			TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
			TreeMap<Integer, Integer> lengths = new TreeMap<Integer, Integer>();
			// Case-insensitive and per line: "File2=x" gives key "file", number 2 and value "x".
			Matcher m = Pattern.compile("(?im)^\\s*(file|title|length)(\\d+)\\s*=(.*)$").matcher(body);
			while (m.find()) {
				int n = Integer.parseInt(m.group(2));
				String key = m.group(1).toLowerCase(), value = m.group(3).trim();
				if (key.equals("file"))
					files.put(n, value);
				else if (key.equals("title"))
					titles.put(n, value);
				else
					lengths.put(n, leadingNumber(value));
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			// TreeMap orders the tracks numerically, so File10 comes after File2. Title or Length
			// lines with no matching File are dropped, and a missing Length counts as 0, giving
			// AUDIO.
			for (Integer n : files.keySet())
				tracks.add(track(entry, files.get(n), titles.get(n), lengths.containsKey(n) ? lengths.get(n) : 0));
			return tracks;
		}

		/** RSS: each item's enclosure becomes a track; the channel's data fills the playlist's fields. */
		private List<AudioItem> parseFeed(AudioItem entry, String body) throws IOException, XmlPullParserException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(body));
			AudioItem item = null;
			String channelTitle = null, channelAuthor = null;
			StringBuilder text = new StringBuilder();
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				String tag = p.getName();
				if (ev == XmlPullParser.START_TAG) {
					// Text is reset at every start and end tag, so at an end tag it holds only the
					// text after the element's last child.
					text.setLength(0);
					if ("item".equals(tag))
						item = new AudioItem(null, null, null, TrackType.AUDIO);
					else if ("enclosure".equals(tag) && item != null)
						item.uri = p.getAttributeValue(null, "url");
					else if ("image".equals(tag) && item == null && p.getAttributeValue(null, "href") != null)
						artwork = p.getAttributeValue(null, "href");
					else if ("category".equals(tag) && item == null && p.getAttributeValue(null, "text") != null)
						category = p.getAttributeValue(null, "text");
				} else if (ev == XmlPullParser.TEXT) {
					text.append(p.getText());
				} else if (ev == XmlPullParser.END_TAG) {
					String value = text.toString().trim();
					text.setLength(0);
					if ("item".equals(tag)) {
						// An item without an enclosure URL is dropped; a relative URL is resolved
						// against the feed's URL.
						if (!TextUtils.isEmpty(item.uri)) {
							item.uri = new URL(new URL(entry.uri), item.uri).toString();
							if (item.title == null)
								item.title = entry.title;
							tracks.add(item);
						}
						item = null;
					} else if (value.length() == 0) {
						continue;
					} else if (item != null) {
						if ("title".equals(tag))
							item.title = value;
						else if ("description".equals(tag) || ("summary".equals(tag) && item.description == null))
							item.description = value;
						else if ("author".equals(tag))
							item.artist = value;
						else if ("pubDate".equals(tag))
							item.year = yearOf(value);
					} else if (p.getDepth() == 3) {
						if ("title".equals(tag))
							channelTitle = value;
						else if ("description".equals(tag))
							description = value;
						else if ("author".equals(tag) || "managingEditor".equals(tag))
							channelAuthor = value;
						else if ("category".equals(tag))
							category = value;
					} else if ("url".equals(tag) && p.getDepth() == 4) {
						artwork = value;
					}
				}
			}
			// The playlist's author is replaced only when the feed names one.
			if (channelAuthor != null)
				author = channelAuthor;
			for (AudioItem track : tracks) {
				// Every track gets the channel title as album, even when that title is null.
				track.album = channelTitle;
				if (track.artist == null)
					track.artist = channelAuthor;
			}
			return tracks;
		}

		private static String yearOf(String date) {
			Matcher m = Pattern.compile("\\b(\\d{4})\\b").matcher(date);
			// The first standalone run of four digits in the date is taken as the year; null when
			// there is none.
			return m.find() ? m.group(1) : null;
		}

		public void cancel() {
			// Can be called from another thread; expand checks it before each entry, and
			// load-style callers see it through isCancelled.
			state = PlaylistLoader.LoadTaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadTaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadTaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadTaskState.CANCELLED;
		}

		public Playlist build() {
			Playlist p = new Playlist();
			p.id = path;
			p.folder = path;
			p.name = name;
			p.className = className;
			p.expandMode = expandMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.description = description;
			p.author = author;
			p.artwork = artwork;
			p.category = category;
			p.location = location;
			p.timeAdded = timeAdded;
			p.items = new ArrayList<AudioItem>(items);
			// Stamped at build time; PlaylistLoader(Playlist) copies this value for saving.
			p.builtAt = System.currentTimeMillis();
			return p;
		}
	}

	private static String read(InputStream in) throws IOException {
		// The whole stream is buffered and then decoded as UTF-8; the caller closes the stream or
		// its connection.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
