/*
 * Holds one screen's tracks together with the position and play modes that navigation reads and
 * changes. PlaylistBuilder, and its subclass PlaylistExpander, collect the fields and tracks;
 * build() copies them into the playlist's own private list, which nothing changes afterwards.
 * PlaylistExpander fetches and parses M3U or PLS lists on a worker thread. advance() and
 * previous() move currentIndex along either the list order or a separate shuffled order array.
 * PlaylistFile writes the fields, modes, current index and tracks to a private JSON file and
 * rebuilds a Playlist from it, with a state a loader can poll.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the shuffle and repeat modes and the
 * playlist's own description. The screens, AudioService and the playlist managers share it.
 */
public class Playlist {

	public enum ExpandMode { AUTOMATIC }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL is the user's next; COMPLETED is the end of a track, where ONE_TRACK repeats it.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String language;
	public String info;
	public String image;
	public String baseUrl;
	public String version;
	/** Assets folder of the bundled tracks: the id up to its first '/'. */
	public String folder;
	public String activityClassName;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Starts Stopped; this class never changes it, so whatever plays the playlist must keep it
	 * current.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex;
	/** The shuffled play order, track indexes; null until shuffled. */
	private int[] order;

	Playlist(PlaylistBuilder builder) {
		id = builder.playlistId;
		title = builder.title;
		description = builder.description;
		author = builder.author;
		category = builder.category;
		language = builder.language;
		info = builder.info;
		image = builder.image;
		baseUrl = builder.baseUrl;
		version = builder.version;
		activityClassName = builder.activityClassName;
		expandMode = builder.expandMode;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		// For id "rock/80s" the folder is "rock"; an id with no '/' or starting with '/' gives
		// null, because the index must be above 0.
		folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
		// Copies the builder's list, so tracks added to the builder afterwards don't reach this
		// playlist.
		items = new ArrayList<AudioItem>(builder.items);
		// -1 marks an empty playlist; isValidIndex rejects it, so getCurrentItem returns null.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when a track of the arrays is a playlist to expand: its type is "playlist", or its file
	 * is an .m3u or .pls list.
	 */
	public static boolean hasExpandableItems(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// The types array may be shorter than files; a missing type counts as null, and the
			// file name alone decides.
			if (isExpandableEntry(i < types.length ? types[i] : null, files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isExpandableEntry(String type, String file) {
		// Lower-cased so ".M3U" and ".PLS" count too.
		String name = file == null ? "" : file.toLowerCase();
		return AudioItem.TrackType.of(type, file) == AudioItem.TrackType.PLAYLIST
				|| name.endsWith(".m3u") || name.endsWith(".pls");
	}

	/**
	 * Called before two playlists are compared. A playlist keeps no shared state, so there is
	 * nothing to bring up to date.
	 */
	static void checkConsistency() {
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

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored and the current track stays.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with isSameTrack and returns the first match.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		// A null address matches nothing and gives -1.
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: the same id, whatever its tracks. */
	public boolean hasSameId(Playlist other) {
		// Two playlists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same id and the same tracks in the same order. */
	public boolean isSameContent(Object other) {
		if (!(other instanceof Playlist) || !hasSameId((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Holds every track of the other playlist, in any order. */
	public boolean hasSameTracks(Playlist other) {
		// Duplicates aren't counted: [A, A, B] and [A, B, B] pass, because only the other
		// playlist's tracks are looked up in this one.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (AudioItem item : other.items) {
			if (indexOf(item) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order, which next and previous follow in SHUFFLE mode: the current
	 * track first, then the others. The list itself keeps its order.
	 */
	public void shuffle() {
		List<Integer> others = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			// When currentIndex is -1 (empty list) every index goes into the shuffle.
			if (i != currentIndex) {
				others.add(i);
			}
		}
		Collections.shuffle(others);
		if (isValidIndex(currentIndex)) {
			// Putting the current track at place 0 lets a new order start from the track already
			// playing, so next moves to a random other track.
			others.add(0, currentIndex);
		}
		order = new int[others.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = others.get(i);
		}
	}

	/** The index of the track at a place in the play order. */
	private int trackAt(int place) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			// In SEQUENTIAL mode the place is the index itself.
			return place;
		}
		// Builds the order on first use in SHUFFLE mode, and rebuilds it if its length no longer
		// covers every track; place must be below the track count.
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return order[place];
	}

	/** The place of the current track in the play order, -1 without one. */
	private int currentPlace() {
		for (int place = 0; place < items.size(); place++) {
			// A linear search through the order; in SHUFFLE mode each step goes through trackAt.
			if (trackAt(place) == currentIndex) {
				return place;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track to play next and says whether there is one. At the end of the play order
	 * ALL_TRACKS wraps to its first track and the other modes stop on the last one; a completed
	 * track under ONE_TRACK stays current.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only on completion; a MANUAL next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int place = currentPlace();
		// With three tracks in SEQUENTIAL order and current 1, place 1 moves to 2. At 2, 3 < 3
		// fails, so ALL_TRACKS wraps to 0; any other mode returns false and leaves current on 2.
		if (place + 1 < items.size()) {
			currentIndex = trackAt(place + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before the current one in the play order; from the first one ALL_TRACKS
	 * wraps to the last one and the other modes stay on the first.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int place = currentPlace();
		// Shuffled, with order [2, 0, 1] and current 0, place 1 moves back to track 2.
		if (place > 0) {
			currentIndex = trackAt(place - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(items.size() - 1);
			return true;
		}
		// Place 0 already holds the current track, so this leaves it where it is, and the false
		// result reports that nothing moved.
		currentIndex = trackAt(0);
		return false;
	}

	/**
	 * Collects a playlist's fields and tracks; build() makes the Playlist.
	 */
	public static class PlaylistBuilder {
		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String category;
		public String language;
		public String info;
		public String image;
		public String baseUrl;
		public String version;
		public String activityClassName;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * Adds one track per entry of the four parallel arrays, as they stand.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			// The files array sets the track count; shorter title, description or type arrays give
			// "" for the missing entries through entry().
			for (int i = 0; i < files.length; i++) {
				items.add(track(files, titles, descriptions, types, i));
			}
			return this;
		}

		static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
			return new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
					AudioItem.TrackType.of(entry(types, i), files[i]));
		}

		static String entry(String[] values, int i) {
			// A null array or an index past its end gives "" rather than throwing.
			return values != null && i < values.length ? values[i] : "";
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Builds a playlist from the resource arrays and replaces each expandable entry with the
	 * tracks of the M3U or PLS list it points at. Runs on a playlist manager's worker thread;
	 * cancel() may come from the main thread.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		/**
		 * Volatile because cancel() writes it from the main thread while expand reads it on the
		 * worker thread.
		 */
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

		public PlaylistExpander(String id, String title) {
			super(null);
			this.playlistId = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that arrives before expand starts makes the whole call do nothing.
			if (state == PlaylistFile.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistFile.LoaderState.RUNNING;
			// Checked between entries, so a cancel takes effect only after the current list's
			// fetch returns; tracks added so far stay in the builder.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (isExpandableEntry(entry(types, i), files[i])) {
					try {
						// parseList throws IOException too, for an address that can't be resolved,
						// so such a list is dropped the same way.
						items.addAll(parseList(fetch(files[i]), files[i], entry(titles, i), entry(descriptions, i)));
					} catch (IOException e) {
						// A list that can't be fetched adds no tracks.
					}
				} else {
					items.add(track(files, titles, descriptions, types, i));
				}
			}
			// A cancelled expander stays CANCELLED and never becomes FINISHED.
			if (!isCancelled()) {
				state = PlaylistFile.LoaderState.FINISHED;
			}
			return this;
		}

		static String fetch(String address) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				return readText(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Reads an M3U ("#EXTINF:seconds,title" before each address) or PLS ("FileN=", "TitleN=",
		 * "LengthN=") list. A length of -1 marks a live stream; addresses are resolved against the
		 * list's own address.
		 */
		static List<AudioItem> parseList(String text, String listUrl, String title, String description)
				throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			// The "[playlist]" header, in any case and after leading whitespace, marks a PLS list;
			// any other text is read as M3U.
			boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
			String entryTitle = null;
			long length = 0;
			for (String raw : text.split("\r?\n")) {
				String line = raw.trim();
				if (pls) {
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					String key = line.substring(0, equals).toLowerCase();
					String value = line.substring(equals + 1).trim();
					// "file12" gives 12; keys with no digits, such as "numberofentries" or
					// "version", give -1 and are skipped.
					int number = digitsFrom(key);
					if (number < 0) {
						continue;
					}
					// Pads with placeholder tracks so entry N sits at index N-1 whatever order the
					// keys come in: "Title3=" before "File1=" creates three placeholders at once.
					while (tracks.size() < number) {
						tracks.add(new AudioItem(null, title, description, AudioItem.TrackType.REMOTE));
					}
					AudioItem track = tracks.get(number - 1);
					if (key.startsWith("file")) {
						// The address is resolved against the list's own address, so relative
						// entries work.
						track.url = new URL(new URL(listUrl), value).toString();
					} else if (key.startsWith("title") && value.length() > 0) {
						track.title = value;
					} else if (key.startsWith("length") && value.startsWith("-")) {
						track.trackType = AudioItem.TrackType.LIVE;
					}
				} else if (line.toUpperCase().startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// "#EXTINF:" is 8 characters: "#EXTINF:-1,Radio" gives seconds "-1" and title
					// "Radio", and an unreadable number counts as 0.
					String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
					try {
						length = Long.parseLong(seconds.trim());
					} catch (NumberFormatException e) {
						length = 0;
					}
					// Held until the next address line uses it; the lines after that line reset it
					// so it can't carry over to the following entry.
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					tracks.add(new AudioItem(new URL(new URL(listUrl), line).toString(),
							entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
							length < 0 ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE));
					entryTitle = null;
					length = 0;
				}
			}
			// Drops placeholders that never got a "File" line. Walking backwards keeps removals
			// from shifting indexes still to be visited.
			for (int i = tracks.size() - 1; i >= 0; i--) {
				if (tracks.get(i).url == null) {
					tracks.remove(i);
				}
			}
			return tracks;
		}

		private static int digitsFrom(String key) {
			int start = 0;
			// Skips the non-digit prefix; trailing non-digits, as in "file1a", make the parse fail
			// and give -1.
			while (start < key.length() && !Character.isDigit(key.charAt(start))) {
				start++;
			}
			try {
				return start < key.length() ? Integer.parseInt(key.substring(start)) : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		public void cancel() {
			state = PlaylistFile.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}
	}

	/**
	 * Always closes the input, even on failure, and decodes the bytes as UTF-8.
	 */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Copies the rest of the input to the output; neither is closed. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and reads it back. The time of saving is kept
	 * in the file, so a loader can tell how old it is.
	 */
	public static class PlaylistFile {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile because a loader thread writes it while another thread may poll it.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Milliseconds since the epoch at the last save, read back from the file by load().
		 */
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException. A file that isn't a saved
		 * playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			// readText closes the file stream after reading it.
			String text = readText(context.openFileInput(filename));
			try {
				JSONObject object = new JSONObject(text);
				// A file without a numeric "timestamp" throws here and leaves the loader FAILED,
				// even if the rest is valid.
				timestamp = object.getLong("timestamp");
				json = object;
				// A cancel that lands while the file is being read keeps the state CANCELLED.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FINISHED;
				}
			} catch (JSONException e) {
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
			}
		}

		public Playlist createPlaylist(Context context) {
			// Null until load() has parsed a file successfully.
			if (json == null) {
				return null;
			}
			try {
				PlaylistBuilder builder = new PlaylistBuilder(context);
				// Missing keys read back as null here, whereas the track fields below use
				// optString without a fallback, so a missing artist, album or year comes back as
				// "".
				builder.playlistId = json.optString("id", null);
				builder.title = json.optString("title", null);
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.category = json.optString("category", null);
				builder.language = json.optString("language", null);
				builder.info = json.optString("info", null);
				builder.image = json.optString("image", null);
				builder.baseUrl = json.optString("baseUrl", null);
				builder.version = json.optString("version", null);
				builder.activityClassName = json.optString("activityClassName", null);
				// An unknown mode or track type name makes valueOf throw IllegalArgumentException,
				// which the catch turns into FAILED.
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					builder.items.add(item);
				}
				Playlist result = builder.build();
				// setCurrentIndex ignores an out-of-range saved index, so the playlist keeps index
				// 0, or -1 when it has no tracks.
				result.setCurrentIndex(json.optInt("currentIndex", 0));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				// This can turn a loader that load() finished into FAILED when the parsed content
				// can't be rebuilt.
				state = LoaderState.FAILED;
				return null;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject object = new JSONObject();
				// Written first so load() can read the file's age before anything else.
				object.put("timestamp", System.currentTimeMillis());
				// In org.json, putting a null value removes the key, so null fields are simply
				// absent from the file and read back as missing.
				object.put("id", playlist.id);
				object.put("title", playlist.title);
				object.put("description", playlist.description);
				object.put("author", playlist.author);
				object.put("category", playlist.category);
				object.put("language", playlist.language);
				object.put("info", playlist.info);
				object.put("image", playlist.image);
				object.put("baseUrl", playlist.baseUrl);
				object.put("version", playlist.version);
				object.put("activityClassName", playlist.activityClassName);
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("repeatMode", playlist.repeatMode.name());
				// Read directly from the field, since the file is part of the Playlist class.
				object.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
				}
				object.put("items", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(object.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Rethrown as IOException so callers handle one exception type for saving.
				throw new IOException(e);
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
