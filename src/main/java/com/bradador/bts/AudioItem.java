package com.bradador.bts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder, or an
 * http(s) URL.
 */
public class AudioItem implements Parcelable {
	/**
	 * What a track array entry is. The arrays name it in lower case: asset, file, stream or
	 * playlist. A playlist entry (.pls or .m3u) is expanded into stream items.
	 */
	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type fromToken(String token) {
			return valueOf(token.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String title;
	public String description;
	public String uri;
	public Type type;
	public String artist;
	public String album;
	public String year;
	public String genre;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A sentinel that matches no item of a list. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file that can be downloaded to the cache; live streams and assets can't. */
	public boolean isCacheable() {
		return type == Type.FILE && isWebUrl();
	}

	public boolean isWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The same track: the same uri and title. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
