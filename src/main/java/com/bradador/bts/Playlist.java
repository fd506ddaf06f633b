package com.bradador.bts;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), the play modes, and the identity
 * of the list: id, which is also the asset folder, and the class name of the screen that owns it.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state while this list plays, so rows can show it before the next broadcast. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/** True when a track entry is a playlist file that must be fetched to find its streams. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.Type.fromToken(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a loaded list takes over the service's position; nothing to do here. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list, possibly another instance of it. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Reorders the tracks at random. The current track stays current, at the top of the list. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track. At the end of the list ALL_TRACKS wraps (reshuffling a shuffled
	 * list) and the other modes stop; ONE_TRACK stays on the track when it ends by itself.
	 * Returns false when the index did not move.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex))) {
			return false;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode != RepeatMode.ALL_TRACKS) {
			return false;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			currentIndex = -1;
			shuffle();
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; at the start ALL_TRACKS wraps to the last one. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Reads a playlist file from the app's files directory, or writes one there. The load state is
	 * set from other threads, to CANCELLED, so it is volatile.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private static final int VERSION = 1;

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending()   { return state == LoadState.PENDING; }
		public boolean isRunning()   { return state == LoadState.RUNNING; }
		public boolean isCancelled() { return state == LoadState.CANCELLED; }
		public boolean hasFailed()   { return state == LoadState.FAILED; }

		/** Throws FileNotFoundException when there is no such file; bad content ends FAILED. */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			String text;
			InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
			try {
				text = readText(in, "UTF-8");
			}
			finally {
				in.close();
			}
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(text);
				if (json.getInt("version") != VERSION) {
					throw new JSONException("version " + json.getInt("version"));
				}
				timestamp = json.getLong("timestamp");
				if (state != LoadState.CANCELLED) {
					state = LoadState.DONE;
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				state = LoadState.FAILED;
			}
		}

		/** The playlist that load read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				result.ownerClassName = json.optString("ownerClassName", null);
				result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
							o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					item.genre = o.optString("genre", null);
					result.items.add(item);
				}
				result.currentIndex = json.getInt("currentIndex");
				return result;
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes a temporary file and renames it, so a failed save leaves the old file whole. */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			File file = new File(context.getFilesDir(), fileName);
			File temp = new File(file.getPath() + ".tmp");
			try {
				JSONObject o = new JSONObject();
				o.put("version", VERSION);
				o.put("timestamp", System.currentTimeMillis());
				o.put("id", playlist.id);
				o.put("name", playlist.name);
				o.put("folder", playlist.folder);
				o.put("ownerClassName", playlist.ownerClassName);
				o.put("expandMode", playlist.expandMode.name());
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("genre", item.genre));
				}
				o.put("items", array);
				OutputStream out = new FileOutputStream(temp);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
			}
			catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			if (!temp.renameTo(file)) {
				state = LoadState.FAILED;
				throw new IOException("cannot write " + file);
			}
			state = LoadState.DONE;
		}
	}

	/**
	 * Builds a playlist from track arrays: a screen's four resource arrays, or the String arrays a
	 * playlist manager reads. build() fetches each playlist entry over HTTP and adds its streams,
	 * so the manager calls it on its worker thread; cancel() stops it from another thread.
	 */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 15000;

		/** The asset folder, which is also the playlist's id. */
		public String path;
		public String ownerClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private String name;
		private String[] files = new String[0];
		private String[] titles, descriptions, types;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		public void cancel()         { state = PlaylistLoader.LoadState.CANCELLED; }
		public boolean isCancelled() { return state == PlaylistLoader.LoadState.CANCELLED; }
		public boolean isPending()   { return state == PlaylistLoader.LoadState.PENDING; }
		public boolean isRunning()   { return state == PlaylistLoader.LoadState.RUNNING; }

		/** Returns null when cancelled, or when a playlist entry can't be fetched or read. */
		public Playlist build() {
			if (state == PlaylistLoader.LoadState.CANCELLED) {
				return null;
			}
			state = PlaylistLoader.LoadState.RUNNING;
			Playlist result = new Playlist();
			result.id = path;
			result.folder = path;
			result.name = name;
			result.ownerClassName = ownerClassName;
			result.expandMode = expandMode;
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					result.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					continue;
				}
				try {
					for (String stream : readStreams(files[i])) {
						result.items.add(new AudioItem(titles[i], descriptions[i], stream, AudioItem.Type.STREAM));
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					if (!isCancelled()) {
						state = PlaylistLoader.LoadState.FAILED;
					}
					return null;
				}
				if (isCancelled()) {
					return null;
				}
			}
			state = PlaylistLoader.LoadState.DONE;
			return result;
		}

		/** The stream URLs of a .pls (FileN= lines) or .m3u (lines that aren't comments) file. */
		private static List<String> readStreams(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String text;
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				text = readText(connection.getInputStream(), "UTF-8");
			}
			finally {
				connection.disconnect();
			}
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			List<String> streams = new ArrayList<String>();
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (pls && line.toLowerCase().matches("file\\d+=.*")) {
					streams.add(line.substring(line.indexOf('=') + 1).trim());
				}
				else if (!pls && line.length() > 0 && !line.startsWith("#")) {
					streams.add(line);
				}
			}
			return streams;
		}
	}

	/** The whole text of a stream, which the caller closes. */
	static String readText(InputStream in, String charset) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0; ) {
			text.append(buffer, 0, n);
		}
		return text.toString();
	}
}
