package com.ixlerel.dev22199.app756175;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder, or the http(s)
 * URL of a remote file or a live stream. Parcelable, so screens keep it in saved state and hand it
 * to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, as named in a screen's track-types array (see res/values/playlists.xml). */
	public enum TrackType {
		/**
		 * typeName is the word in the track-types arrays; parcels use the enum's name() instead.
		 */
		FILE("file"), LIVE_STREAM("live");

		private final String typeName;

		TrackType(String typeName) {
			this.typeName = typeName;
		}

		/** A live stream has no finite file to store. */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Null for a name that is no track type. */
		static TrackType fromName(String name) {
			// A null name matches no type and gives null.
			for (TrackType type : values())
				if (type.typeName.equals(name))
					return type;
			return null;
		}
	}

	public final String uri;
	public String title;
	public String description;
	/** The tags below stay null until something reads them from the file or stream. */
	public String artist;
	public String album;
	public String year;
	public final TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The "nothing playing" item: not null, and the same as no track of a playlist. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/** A file bundled under the playlist's asset folder, that is a uri with no scheme. */
	public boolean isAsset() {
		return !uri.contains("://");
	}

	/** A remote file, which can be stored; a live stream cannot. */
	public boolean isDownloadable() {
		return !isAsset() && !type.isLiveStream();
	}

	/** The uri is a web address that can go into a share text. */
	public boolean hasShareableUrl() {
		return !isAsset();
	}

	/** The same track: the same uri, type and title. */
	public boolean isSameAs(AudioItem other) {
		// Description and tags are not compared; a retitled track counts as another track.
		return other != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	/** Like isSameAs, and true for two nulls. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Declarators run left to right, so these reads keep the written order.
			String uri = in.readString(), title = in.readString(), description = in.readString();
			String artist = in.readString(), album = in.readString(), year = in.readString();
			// valueOf takes the name() written above and throws on anything else.
			AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
