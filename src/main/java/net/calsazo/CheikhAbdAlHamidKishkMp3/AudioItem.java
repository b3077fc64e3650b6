/*
 * Value type for one playable track: its uri, display texts, feed date, length and TrackType. The
 * type decides where playback takes the audio from: an asset under the playlist folder, a local
 * file, or an http(s) address. Parcelling writes the fields in a fixed order and the type by
 * ordinal, and the Parcel constructor reads them back in that same order.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a bundled asset, a local file, a remote file, a live stream
 * or, before expansion, a podcast feed. Parcelable so it can travel in bundles and intents.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of a track. The labels are the values of the <Page>_track_types resource arrays.
	 */
	public enum TrackType
	{
		/** App asset, under the playlist's folder. */
		ASSET("asset"),
		/** File on this device, by absolute path or file: uri. */
		FILE("file"),
		/** Remote audio file, which may be cached or downloaded. */
		URL("url"),
		/** Live stream: never cached or downloaded. */
		LIVE("live"),
		/** Podcast feed, turned into its episodes by the playlist manager. */
		PODCAST("podcast");

		/**
		 * Lowercase label as used in the resources. fromLabel matches it in any case.
		 */
		public final String label;

		TrackType(String label)
		{
			this.label = label;
		}

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * @return true for a feed that the playlist manager must expand
		 */
		public boolean isFeed()
		{
			return this == PODCAST;
		}

		/**
		 * @param label a track-type label (or constant name), any case
		 * @param uri   the track's address, used to guess the kind of an unknown label
		 */
		public static TrackType fromLabel(String label, String uri)
		{
			// Both the label and the constant name match after trimming. Example: " Live " and
			// "LIVE" both give LIVE.
			if (label != null)
			{
				for (TrackType type : values())
				{
					if (type.label.equalsIgnoreCase(label.trim()) || type.name().equalsIgnoreCase(label.trim()))
					{
						return type;
					}
				}
			}
			return isHttp(uri) ? URL : ASSET;
		}
	}

	/** Cache key, stream URL, file path or asset name (relative to the playlist folder). */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** Date text as given by the feed (RFC 822), parsed with {@link DateParser}. */
	public String publishedDate;
	/** Length in seconds, 0 when unknown. */
	public int duration;
	public TrackType type = TrackType.URL;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		publishedDate = in.readString();
		duration = in.readInt();
		// Reads the ordinal that writeToParcel stored, so reordering the TrackType constants
		// changes what an existing parcel decodes to.
		type = TrackType.values()[in.readInt()];
	}

	/**
	 * @return a placeholder that is the same as no real item
	 */
	public static AudioItem empty()
	{
		// With its null uri, this item is never the same as another, and isRemote and isShareable
		// are false for it.
		return new AudioItem(null, "", "", TrackType.URL);
	}

	static boolean isHttp(String uri)
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * @return true for a remote file, which may be cached or downloaded
	 */
	public boolean isRemote()
	{
		// A LIVE item with an http uri is remote as well. An http uri typed ASSET, FILE or PODCAST
		// is not.
		return (type == TrackType.URL || type == TrackType.LIVE) && isHttp(uri);
	}

	/**
	 * @return true when the track plays straight from a file on this device
	 */
	public boolean isLocalFile()
	{
		return type == TrackType.FILE;
	}

	/**
	 * @return true when the uri names an app asset under the playlist's folder
	 */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * @return true for a track that is never cached or downloaded
	 */
	public boolean isStreamOnly()
	{
		return type.isLive();
	}

	/**
	 * @return true when the uri is a public address that others can open
	 */
	public boolean isShareable()
	{
		// Any http(s) uri is shareable whatever the type, a podcast feed included.
		return isHttp(uri);
	}

	/**
	 * @return true when other is the same track (same uri)
	 */
	public boolean isSameAs(AudioItem other)
	{
		// Equality is by uri alone, ignoring title and type. Two items with null uris are never
		// the same.
		return other != null && uri != null && uri.equals(other.uri);
	}

	/**
	 * Null-safe form of {@link #isSameAs(AudioItem)}.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Handles a null first argument. A null second argument is handled by isSameAs.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(publishedDate);
		dest.writeInt(duration);
		// The ordinal must stay in step with the values() lookup in the Parcel constructor.
		dest.writeInt(type.ordinal());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
