/*
 * Holds one track's address, title, description, tags and kind. TrackType.of picks the kind from a
 * config string or, failing that, from the address. isRemote and isSameTrack decide how tracks are
 * classed and compared. Parcelling writes the seven fields in a fixed order, and CREATOR reads
 * them back in that same order.
 */
package net.TaltaDex.LaguTembangKenangan80_90an;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a remote playlist
 * that the playlist expander replaces with its entries. It travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, named in the screens' track_types arrays.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE, PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Parses a track_types entry such as "asset" or "live". Anything unknown is taken from the
		 * file itself: an http(s) address is remote, any other name is a bundled asset.
		 */
		static TrackType of(String type, String url) {
			if (type != null) {
				for (TrackType trackType : values()) {
					// Matching ignores case and surrounding spaces, so " Live " gives LIVE.
					if (trackType.name().equalsIgnoreCase(type.trim())) {
						return trackType;
					}
				}
			}
			return isWebAddress(url) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String url;
	public String title;
	public String description;
	/**
	 * Tags start as empty strings, not null, and the constructor leaves them that way.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * The shared item that stands for "no track"; callers compare with it by identity.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isWebAddress(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * True for anything played over the network: remote files and live streams.
	 */
	public boolean isRemote() {
		// PLAYLIST is neither asset nor remote by these checks.
		return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
	}

	/**
	 * Same track means same address and same kind; title and tags may differ.
	 */
	public boolean isSameTrack(AudioItem other) {
		// Two null addresses count as equal.
		return other != null && trackType == other.trackType
				&& (url == null ? other.url == null : url.equals(other.url));
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		// A null first item is never the same track, even when the second is also null.
		return first != null && first.isSameTrack(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The kind is written by name, so reading it back needs a constant with that name.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// trackType is filled in after the tags because the parcel holds it last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
