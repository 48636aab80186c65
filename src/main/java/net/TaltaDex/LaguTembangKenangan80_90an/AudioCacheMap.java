/*
 * Keeps a CacheItem per address in a HashMap and implements CacheStore over it. Reads return
 * CacheItem.empty() for unknown addresses, while writes create the entry on first use. State
 * changes go to the single listener, if one is set, and only when the state actually differs.
 * toJson/fromJson and the parcel methods handle the same fields in the same order, so the two
 * formats must change together.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cache's items by address. It travels to AudioCacheSaver and back from AudioCacheLoader in
 * intents, and is saved as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Stands for "no cache loaded"; AudioCacheService replaces it with a new map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Matches a final dot followed by one to five letters or digits: "song.mp3" yields "mp3",
	 * while "file.backup" has six and yields nothing.
	 */
	private static final Pattern EXTENSION = Pattern.compile("\\.([A-Za-z0-9]{1,5})$");

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not parcelled or saved, so a map rebuilt by CREATOR or fromJson has no listener until one is
	 * set.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown address adds no entry, so hasItem stays false after this read.
		return item != null ? item : CacheItem.empty();
	}

	/** The item for the address, added when there is none yet. */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// Callers change fields on the returned object, which works because the map holds this
			// same instance.
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheState status) {
		CacheItem item = item(uri);
		// Setting the same state again changes nothing and sends no callback.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public void setProgress(String uri, int progress) {
		// Progress changes never notify the listener; only setStatus does.
		item(uri).progress = progress;
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
		// Progress is stored before the status, so a listener called from setStatus already sees
		// the new progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setLocalPath(String uri, String path) {
		item(uri).localPath = path;
	}

	@Override
	public void setCompleted(String uri, boolean completed) {
		item(uri).completed = completed;
	}

	@Override
	public String getFilePath(String uri) {
		String name = getFileName(uri);
		// Only a stored name is joined to the cache folder; a name of length zero gives an empty
		// string rather than the folder itself.
		return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
	}

	@Override
	public String getFileName(String uri) {
		return getItem(uri).localPath;
	}

	@Override
	public boolean isDownloaded(String uri) {
		return getItem(uri).completed;
	}

	@Override
	public String getCacheDirectory() {
		// Rebuilt from external storage on every call; nothing here creates the folder.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/net.TaltaDex.LaguTembangKenangan80_90an/cache/audio").getPath();
	}

	/** The MD5 of the address in hex, with the address's file extension. */
	@Override
	public String generateFileName(String uri) {
		try {
			StringBuilder name = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, giving 32 characters for MD5's 16
			// bytes.
			for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			String path = uri.replaceAll("[?#].*$", "");
			Matcher extension = EXTENSION.matcher(path.substring(path.lastIndexOf('/') + 1));
			if (extension.find()) {
				name.append('.').append(extension.group(1).toLowerCase());
			}
			return name.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Java requires every platform to provide MD5 and UTF-8, so these checked exceptions
			// are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	String toJson() throws JSONException {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Each address maps to an object holding its four fields, with the state stored by
			// enum name.
			object.put(entry.getKey(), new JSONObject().put("completed", item.completed)
					.put("state", item.state.name()).put("progress", item.progress).put("localPath", item.localPath));
		}
		return object.toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject object = new JSONObject(json);
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject value = object.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.completed = value.getBoolean("completed");
			// A missing key makes the getters throw JSONException, which fails the whole parse
			// rather than skipping the entry.
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.progress = value.getInt("progress");
			item.localPath = value.getString("localPath");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count comes first so CREATOR knows how many entries to read.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.completed ? 1 : 0);
			out.writeString(item.state.name());
			out.writeInt(item.progress);
			out.writeString(item.localPath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads must follow writeToParcel's order exactly: address, completed as 1 or 0, state
			// name, progress, local path.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.completed = in.readInt() == 1;
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.localPath = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
