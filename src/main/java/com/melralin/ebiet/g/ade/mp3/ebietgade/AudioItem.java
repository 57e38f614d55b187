package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset (uri is its name in the playlist folder), a remote file or a stream. */
public class AudioItem implements Parcelable {
	/**
	 * Shared by every empty() call; its fields are public, so a change to it shows in every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

	public String uri, title, description, album, artist, year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Only http and https count as remote; "file:" or a bare path does not.
	 */
	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file bundled in the app's assets (no scheme, not an absolute path). */
	public boolean isAsset() {
		return type == TrackType.AUDIO && !TextUtils.isEmpty(uri) && !uri.contains("://") && !uri.startsWith("/");
	}

	/** A remote audio file (not a stream, playlist or feed) that the offline cache can download. */
	public boolean isCacheable() {
		return isRemote() && type == TrackType.AUDIO;
	}

	/** A link others can open (bundled files have none). */
	public boolean hasShareableUri() {
		return isRemote();
	}

	/** The same track: same uri and type. */
	public boolean matches(AudioItem other) {
		// Title, description and tags are not compared, so an edited title still matches.
		return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// A null type is written as null, and createFromParcel reads it back in the same place.
		out.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads in exactly the order writeToParcel writes; type comes last, so it is set after
			// the constructor.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = TrackType.fromString(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
