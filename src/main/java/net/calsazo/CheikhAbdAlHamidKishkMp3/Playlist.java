/*
 * Holds an ordered list of audio items, a cursor into it, and the repeat and shuffle rules that
 * decide where the cursor goes next. Builder makes a list from a page's resource arrays and
 * records it in TEMPLATES by id. PlaylistExpander later fetches RSS feeds on a worker thread and
 * copies the recorded type, modes and detail screen for the same id into the list it builds.
 * PlaylistLoader saves a list as JSON and reads it back. The cursor is assigned only in
 * setCurrentIndex, advance and previous, each of which sets it to an item index or -1.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An ordered list of {@link AudioItem}s with a cursor (the current index), repeat and shuffle
 * modes. One instance is shared by the AudioService and the screens, and both move its cursor.
 * Playlists are built from the pages' resource arrays ({@link Builder}), from podcast feeds
 * ({@link PlaylistExpander}) or from a saved file ({@link PlaylistLoader}).
 */
public class Playlist
{
	/**
	 * OFF stops at the end of the play order. ONE_TRACK replays the current track when it ends.
	 * ALL_TRACKS wraps around in both directions.
	 */
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * In SHUFFLE, advance and previous walk shuffleOrder instead of the index order.
	 */
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * Compared by isSameAs and copied from templates and saved files; the cursor methods do not
	 * read it.
	 */
	public enum PlaylistType
	{
		MANUAL,
		AUTOMATIC
	}

	/** Why the cursor moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason
	{
		MANUAL,
		/**
		 * Only COMPLETED lets ONE_TRACK replay the current track; MANUAL always moves on.
		 */
		COMPLETED
	}

	/** Identity, "Page/playlist_N". */
	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String category;
	public String link;
	public String imageUrl;
	/** Asset sub-folder of the asset items; null or "" = the assets root. */
	public String folder;
	public PlaylistType type = PlaylistType.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** Set by the AudioService; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Class name of the screen that shows one item of this list. */
	public String activityClassName;
	/** Part of that class name that a compatible screen's class name contains. */
	public String classNameFragment = NO_CLASS;
	/** Play order in shuffle mode: a permutation of the item indexes. */
	public List<Integer> shuffleOrder;
	/**
	 * Filled directly by Builder, PlaylistExpander and PlaylistLoader. The cursor holds an index
	 * into this list, so reordering or removing items changes what the cursor points at.
	 */
	public final List<AudioItem> items = new ArrayList<>();

	/** A class name never contains a slash, so this fragment matches no screen. */
	private static final String NO_CLASS = "/";

	/**
	 * Settings of the lists last built per id, so that a list expanded from a stub keeps the
	 * stub's order, modes and detail screen.
	 */
	private static final Map<String, Playlist> TEMPLATES = new HashMap<>();

	/**
	 * -1 means there is no current item, and getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	/**
	 * Name and folder start out equal to the id, so 'Page/playlist_0' serves as all three until a
	 * builder or loader sets them.
	 */
	public Playlist(String id)
	{
		this.id = id;
		this.name = id;
		this.folder = id;
	}

	/**
	 * Comparisons need no preparation; kept for the callers that ask for it first.
	 */
	public static void prepareComparison()
	{
	}

	/**
	 * @return true when the types array holds a feed that the playlist manager must expand
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Stops at the shorter of the two arrays, so a type without a file, or a file without a
		// type, is never examined.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			// The track type is decided from the label and the file together; a single feed entry
			// is enough to return true.
			if (AudioItem.TrackType.fromLabel(types[i], files[i]).isFeed())
			{
				return true;
			}
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the item at index, null for an invalid index
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return the uri of the item at index, null for an invalid index
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * @return the cursor, -1 = none
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * Moves the cursor; an invalid index clears it (-1).
	 */
	public void setCurrentIndex(int index)
	{
		// With 3 items, 2 keeps the cursor at 2, while 3 or -5 sets it to -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * @return true when index is the current one
	 */
	public boolean isPlayable(int index)
	{
		// -1 is excluded so that an unset cursor never makes index -1 count as playable.
		return index != -1 && index == currentIndex;
	}

	/**
	 * @return index of this very item, -1 if absent
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Compares references, not contents, so an equal copy of an item is not found.
			if (items.get(i) == item)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return index of the first item with this uri, -1 if absent
	 */
	public int indexOfUri(String uri)
	{
		// A null uri ends the loop before its first pass and gives -1; when uris repeat, the first
		// match wins.
		for (int i = 0; uri != null && i < items.size(); i++)
		{
			if (uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return true when other is the same list: same id, order and detail screen
	 */
	public boolean isSameAs(Playlist other)
	{
		// Items are not compared: a list expanded from a stub with the same id, type and screen
		// counts as the same even if its tracks differ. matches compares the contents.
		return other != null && Objects.equals(id, other.id) && type == other.type
				&& Objects.equals(activityClassName, other.activityClassName);
	}

	/**
	 * @return true when other is a playlist with the same items in the same order
	 */
	public boolean matches(Object other)
	{
		// Anything that is not a Playlist, null included, gives false. Sizes are checked first,
		// then items are compared pairwise with AudioItem.isSameAs.
		if (!(other instanceof Playlist))
		{
			return false;
		}
		Playlist list = (Playlist) other;
		if (list.size() != size())
		{
			return false;
		}
		for (int i = 0; i < size(); i++)
		{
			if (!items.get(i).isSameAs(list.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Fills shuffleOrder with a random order of all items, the current one first.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
		// Collections.shuffle uses its default random source, so each call gives a new order.
		Collections.shuffle(order);
		if (currentIndex != -1)
		{
			// remove(Integer) removes the value, not the position. Order [2,0,1] with cursor 0
			// becomes [2,1] and then [0,2,1], so the current track comes first and the rest follow
			// in random order.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/** @return the play order: shuffleOrder in shuffle mode, else 0..size-1 */
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// A missing order, or one left over from a list of another size, is rebuilt so that
			// every current index appears once.
			if (shuffleOrder == null || shuffleOrder.size() != items.size())
			{
				shuffle();
			}
			return shuffleOrder;
		}
		// The sequential order is rebuilt on every call, so it always matches the current item
		// count.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves the cursor to the next track in play order. A track that ended is played again with
	 * ONE_TRACK; past the end the list starts over with ALL_TRACKS (and with ONE_TRACK when the
	 * user asks), else the cursor stays on the last track.
	 *
	 * @return true when the cursor is on a track to play
	 */
	public boolean advance(AdvanceReason reason)
	{
		// An empty list clears the cursor, so a stale index never survives into the next call.
		if (items.isEmpty())
		{
			currentIndex = -1;
			return false;
		}
		// A track that ended under ONE_TRACK stays current. A manual skip or an unset cursor falls
		// through to the normal step.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
		{
			return true;
		}
		List<Integer> order = playOrder();
		// With no cursor, indexOf gives -1 and position 0 picks the first track of the order.
		// Sequential with 4 items and cursor 1 gives position 2, which is track 2.
		int position = order.indexOf(currentIndex) + 1;
		// Past the end, OFF returns false and leaves the cursor on the last track. ONE_TRACK and
		// ALL_TRACKS wrap to position 0, so cursor 3 of 4 goes to track 0 in sequential mode.
		if (position >= order.size())
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves the cursor to the previous track in play order; before the first it goes to the last
	 * with ALL_TRACKS, else stays on the first.
	 *
	 * @return true when the cursor moved
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return false;
		}
		List<Integer> order = playOrder();
		// With no cursor, position is -2, and the rule below puts the cursor on the first or the
		// last track.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			// Only ALL_TRACKS wraps backwards. OFF and ONE_TRACK put the cursor on the first track
			// of the order and report false.
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				currentIndex = order.get(0);
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	private static String entry(String[] array, int i)
	{
		// Returns null for an index that a missing or shorter parallel array lacks, so only the
		// files array decides how many tracks there are.
		return array != null && i < array.length ? array[i] : null;
	}

	/**
	 * Sets the owner/detail screen from its class name.
	 */
	void setDetailClass(String className)
	{
		activityClassName = className;
		// 'a.b.Audio320728' gives the fragment 'Audio320728'; null or empty gives NO_CLASS, which
		// no class name contains.
		classNameFragment = className == null || className.length() == 0 ? NO_CLASS
				: className.substring(className.lastIndexOf('.') + 1);
	}

	/**
	 * Builds a playlist from a page's resource arrays, or the stub handed to the playlist
	 * manager before it expands the feeds.
	 */
	public static class Builder
	{
		/** Identity, "Page/playlist_N"; also the asset folder. */
		public String id;
		public PlaylistType type = PlaylistType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Class name of the screen that shows one item. */
		public String detailActivityClass;

		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
		}

		/**
		 * Adds the tracks of the four parallel arrays (same index = same track).
		 */
		public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The files array drives the loop; shorter titles, descriptions or types arrays leave
			// those fields null for the extra tracks.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.TrackType.fromLabel(entry(types, i), files[i])));
			}
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist(id);
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setDetailClass(detailActivityClass);
			playlist.items.addAll(items);
			// Registering under the id lets a later PlaylistExpander.build for the same id copy
			// this list's type, modes and detail class; a newer build replaces the older entry.
			// The lock is needed because expanders read TEMPLATES from a worker thread.
			if (id != null)
			{
				synchronized (TEMPLATES)
				{
					TEMPLATES.put(id, playlist);
				}
			}
			return playlist;
		}
	}

	/**
	 * Turns the track arrays into a playlist on the playlist manager's worker thread: each
	 * podcast feed entry is fetched and gives one item per episode, other entries pass through.
	 * Cancellable from another thread.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Used for both connecting and reading each feed, so a server that stops answering ends a
		 * fetch after about 15 s in either phase.
		 */
		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Namespace that tagName uses to recognise iTunes elements, whatever prefix the feed gives
		 * them.
		 */
		private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		public String title;
		public String author;
		public String description;
		public String category;
		public String link;
		public String imageUrl;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These flags are read from other threads through isPending, isExpanding, isCancelled and
		 * cancel while addTracks runs on the worker, hence volatile.
		 */
		private volatile boolean pending = true;
		private volatile boolean expanding;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The fetch in progress, published so that cancel can disconnect it from another thread;
		 * it is null between fetches.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four parallel arrays, fetching each feed entry. A feed that
		 * can't be fetched or read makes {@link #build()} return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// pending drops to false at once and never returns to true, so isPending tells whether
			// this expander has been used at all.
			pending = false;
			expanding = true;
			try
			{
				// cancelled is checked before each entry, so a cancel stops the loop after the
				// current entry at the latest.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromLabel(entry(types, i), files[i]);
					if (!type.isFeed())
					{
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
						continue;
					}
					try
					{
						// The feed's episodes are appended where the feed entry stands, so their
						// position follows the order of the entries.
						readFeed(files[i]);
					}
					catch (IOException | XmlPullParserException e)
					{
						// An exception raised while cancelled is not printed. failed is set either
						// way, and the break skips the remaining entries, so build returns null.
						if (!cancelled)
						{
							e.printStackTrace();
						}
						failed = true;
						break;
					}
				}
			}
			finally
			{
				// Clears expanding even when an unchecked exception leaves the loop.
				expanding = false;
			}
			return this;
		}

		private void readFeed(String address) throws IOException, XmlPullParserException
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			// The connection is published before the cancelled check below. A cancel that came
			// earlier is caught by that check, and one that comes later finds the connection to
			// disconnect.
			connection = conn;
			try
			{
				conn.setConnectTimeout(TIMEOUT_MILLIS);
				conn.setReadTimeout(TIMEOUT_MILLIS);
				if (cancelled)
				{
					throw new IOException("cancelled");
				}
				// Any final status other than 200 fails the whole expansion.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(address + ": HTTP " + conn.getResponseCode());
				}
				InputStream in = conn.getInputStream();
				try
				{
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take the encoding from the document itself.
					parser.setInput(in, null);
					parseFeed(parser);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				// Always disconnects and clears connection, so a later cancel finds no connection
				// left from a finished fetch.
				conn.disconnect();
				connection = null;
			}
		}

		/**
		 * Reads an RSS 2.0 document: the channel's fields where not already set, and one item
		 * per &lt;item&gt; that has an enclosure.
		 */
		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			// rss records whether the root element is <rss>. channelTitle and channelAuthor stay
			// local: they fill the expander's title and author only after the whole document is
			// read, and every episode gets them as its album and fallback artist.
			boolean rss = false;
			String channelTitle = null;
			String channelAuthor = null;
			AudioItem item = null;
			// Stack of open element names; its top before a push is the parent. Branches that call
			// readText consume the end tag themselves and so must pop here, because the END_TAG
			// branch never sees that tag.
			List<String> path = new ArrayList<>();
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					String tag = tagName(parser);
					String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
					path.add(tag);
					if (path.size() == 1)
					{
						// Only the root element decides rss; an Atom <feed> root leaves it false,
						// and the document is rejected after the loop.
						rss = "rss".equals(tag);
					}
					if ("item".equals(tag))
					{
						// uri stays null until an <enclosure> sets it; an item without one is
						// dropped at </item>.
						item = new AudioItem(null, null, null, AudioItem.TrackType.URL);
					}
					else if ("enclosure".equals(tag) && item != null)
					{
						item.uri = parser.getAttributeValue(null, "url");
					}
					else if ("itunes:image".equals(tag) && item == null && imageUrl == null)
					{
						imageUrl = parser.getAttributeValue(null, "href");
					}
					else if (item != null && "item".equals(parent))
					{
						String text = readText(parser);
						path.remove(path.size() - 1);
						if ("title".equals(tag))
						{
							item.title = text;
						}
						else if ("description".equals(tag) || ("itunes:summary".equals(tag) && item.description == null))
						{
							item.description = text;
						}
						else if ("pubDate".equals(tag))
						{
							item.publishedDate = text;
						}
						else if ("itunes:duration".equals(tag))
						{
							item.duration = parseDuration(text);
						}
						else if ("itunes:author".equals(tag) || "author".equals(tag))
						{
							item.artist = text;
						}
					}
					else if (item == null && "channel".equals(parent))
					{
						String text = readText(parser);
						path.remove(path.size() - 1);
						if ("title".equals(tag))
						{
							channelTitle = text;
						}
						else if ("description".equals(tag) && description == null)
						{
							description = text;
						}
						else if ("itunes:author".equals(tag) || "managingEditor".equals(tag))
						{
							channelAuthor = channelAuthor == null ? text : channelAuthor;
						}
						else if ("category".equals(tag) && category == null)
						{
							category = text;
						}
						else if ("link".equals(tag) && link == null)
						{
							link = text;
						}
					}
					else if ("url".equals(tag) && "image".equals(parent) && item == null && imageUrl == null)
					{
						imageUrl = readText(parser);
						path.remove(path.size() - 1);
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// Pops the end tags the loop sees itself: elements not consumed by readText,
					// such as <item>, <channel> or an empty <enclosure/>.
					path.remove(path.size() - 1);
					if ("item".equals(parser.getName()) && item != null)
					{
						// An episode needs a non-empty enclosure url. It then gets the channel
						// author if it has none, and always gets the channel title as its album.
						if (item.uri != null && item.uri.length() > 0)
						{
							if (item.artist == null)
							{
								item.artist = channelAuthor;
							}
							item.album = channelTitle;
							items.add(item);
						}
						item = null;
					}
				}
			}
			// A cancelled parse skips this check. Otherwise a document whose root is not <rss>
			// throws, addTracks marks the expansion failed, and build returns null.
			if (!rss && !cancelled)
			{
				throw new XmlPullParserException("not an RSS feed");
			}
			// Title and author come from the first feed that has them; later feeds leave them
			// unchanged.
			if (title == null)
			{
				title = channelTitle;
			}
			if (author == null)
			{
				author = channelAuthor;
			}
		}

		/** @return the element's name, "itunes:" + name in the iTunes namespace whatever its prefix */
		private static String tagName(XmlPullParser parser)
		{
			String tag = parser.getName();
			// The name 'duration' in the iTunes namespace and a raw 'itunes:duration' (when names
			// keep their prefix) both give 'itunes:duration'; other names pass through unchanged.
			return ITUNES_NS.equals(parser.getNamespace()) || tag.startsWith("itunes:") ? "itunes:" + tag.substring(tag.indexOf(':') + 1) : tag;
		}

		/** Reads the text of the current element, leaving the parser on its end tag. */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
		{
			StringBuilder text = new StringBuilder();
			// depth starts at 1 for the element already open. Nested children raise it, so their
			// text joins the result: '<title>A<b>B</b></title>' gives 'AB'.
			int depth = 1;
			while (depth > 0)
			{
				int event = parser.next();
				if (event == XmlPullParser.START_TAG)
				{
					depth++;
				}
				else if (event == XmlPullParser.END_TAG)
				{
					depth--;
				}
				else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)
				{
					text.append(parser.getText());
				}
				else if (event == XmlPullParser.END_DOCUMENT)
				{
					throw new XmlPullParserException("unexpected end of feed");
				}
			}
			return text.toString().trim();
		}

		/**
		 * @param text "H:MM:SS", "M:SS" or seconds
		 * @return seconds, 0 when unreadable
		 */
		static int parseDuration(String text)
		{
			int seconds = 0;
			try
			{
				// Each colon part multiplies the running total by 60: '1:02:03' gives
				// (1*60+2)*60+3 = 3723, and '45' gives 45. A part that is not a number, as in
				// '1:xx', gives 0.
				for (String part : text.trim().split(":"))
				{
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
			return seconds;
		}

		/** @return true while {@link #addTracks} runs */
		public boolean isExpanding()
		{
			return expanding;
		}

		/** @return true before {@link #addTracks} has started */
		public boolean isPending()
		{
			return pending;
		}

		/**
		 * Stops the expansion; a running fetch is cut off.
		 */
		public void cancel()
		{
			// Sets the flag first so that addTracks, readFeed and parseFeed stop at their next
			// check. It then cuts the live connection, read once into a local so it cannot turn
			// null between the test and the call.
			cancelled = true;
			HttpURLConnection conn = connection;
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * @return the expanded playlist, or null when a feed failed or the expansion was
		 * cancelled
		 */
		public Playlist build()
		{
			// A failed or cancelled expansion yields no list at all, so callers never get a list
			// with some feeds missing.
			if (failed || cancelled)
			{
				return null;
			}
			Playlist playlist = new Playlist(id);
			playlist.name = name;
			// Copies the settings recorded by Builder.build for this id. Without a template the
			// list keeps the defaults: MANUAL, SEQUENTIAL, OFF and no detail screen.
			synchronized (TEMPLATES)
			{
				Playlist template = id == null ? null : TEMPLATES.get(id);
				if (template != null)
				{
					playlist.type = template.type;
					playlist.shuffleMode = template.shuffleMode;
					playlist.repeatMode = template.repeatMode;
					playlist.setDetailClass(template.activityClassName);
				}
			}
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's internal files, with the time it
	 * was written. A read stops when another thread sets {@link #state} to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Written into and required in every file's root, together with VERSION, so open rejects a
		 * file of another format or version.
		 */
		private static final String FORMAT = "net.calsazo.CheikhAbdAlHamidKishkMp3.Playlist";
		private static final int VERSION = 1;

		/**
		 * Volatile so that another thread can set CANCELLED while a read runs; open and
		 * readPlaylist poll it.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was written, epoch ms. */
		public long timestamp;

		/**
		 * null for a loader made to read; write serialises this list.
		 */
		private final Playlist playlist;
		/**
		 * Set only by a successful open; readPlaylist returns null while it is unset.
		 */
		private JSONObject body;

		/** A loader that reads. */
		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that writes playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file's header and timestamp.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException           when it can't be read or is no playlist file
		 */
		public void open(Context context, String filename) throws IOException
		{
			File file = new File(context.getFilesDir(), filename);
			// A missing file throws before state changes, so the loader stays IDLE and the caller
			// can tell a missing file apart from FAILED.
			if (!file.exists())
			{
				throw new FileNotFoundException(file.getPath());
			}
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			state = LoaderState.READING;
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8"))
			{
				char[] buffer = new char[8192];
				// Cancellation is polled after each chunk of up to 8192 chars.
				for (int n; (n = reader.read(buffer)) != -1 && state != LoaderState.CANCELLED; )
				{
					text.append(buffer, 0, n);
				}
			}
			catch (IOException e)
			{
				// failWith always throws, so a read error never reaches the JSON step.
				failWith(e);
			}
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			try
			{
				JSONObject root = new JSONObject(text.toString());
				// optString and optInt give "" and 0 for absent keys, so a JSON file without these
				// keys fails the check.
				if (!FORMAT.equals(root.optString("format")) || root.optInt("version") != VERSION)
				{
					throw new JSONException("not a playlist file");
				}
				// A missing timestamp or playlist object throws JSONException and ends as FAILED
				// through failWith.
				timestamp = root.getLong("timestamp");
				body = root.getJSONObject("playlist");
			}
			catch (JSONException e)
			{
				failWith(e);
			}
		}

		private void failWith(Exception e) throws IOException
		{
			// CANCELLED is kept over FAILED so that isCancelled stays true; the exception is
			// thrown either way, wrapping the cause.
			if (state != LoaderState.CANCELLED)
			{
				state = LoaderState.FAILED;
			}
			throw new IOException(e.getMessage(), e);
		}

		/**
		 * @return the playlist of the opened file, or null when cancelled or not opened
		 */
		public Playlist readPlaylist(Context context) throws IOException
		{
			// body is set only by a successful open, so a failed or skipped open returns null
			// here.
			if (body == null || state == LoaderState.CANCELLED)
			{
				return null;
			}
			try
			{
				// optString with a null fallback gives null for absent keys. write omits null
				// fields, because JSONObject.put with a null value removes the key, so nulls
				// survive the round trip.
				Playlist p = new Playlist(body.optString("id", null));
				p.name = body.optString("name", null);
				p.title = body.optString("title", null);
				p.author = body.optString("author", null);
				p.description = body.optString("description", null);
				p.category = body.optString("category", null);
				p.link = body.optString("link", null);
				p.imageUrl = body.optString("imageUrl", null);
				p.folder = body.optString("folder", null);
				// Enum names come from write's name() calls; an unknown name throws
				// IllegalArgumentException, which is caught below.
				p.type = PlaylistType.valueOf(body.getString("type"));
				p.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
				p.setDetailClass(body.optString("activityClassName", null));
				JSONArray array = body.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					// Cancellation is polled for each item, so reading a large list can stop
					// early.
					if (state == LoaderState.CANCELLED)
					{
						return null;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					item.publishedDate = o.optString("publishedDate", null);
					// optInt gives 0 for a missing duration.
					item.duration = o.optInt("duration");
					p.items.add(item);
				}
				// setCurrentIndex clears a saved index that is out of range for the items read: 5
				// with 3 items gives -1.
				p.setCurrentIndex(body.optInt("currentIndex", -1));
				if (state == LoaderState.CANCELLED)
				{
					return null;
				}
				// DONE is set only once every item has been read without a cancel.
				state = LoaderState.DONE;
				return p;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				failWith(e);
				return null;
			}
		}

		/**
		 * Writes the playlist with the current time to the app's internal file filename.
		 */
		public void write(Context context, String filename) throws IOException
		{
			state = LoaderState.WRITING;
			try
			{
				JSONObject p = new JSONObject();
				p.put("id", playlist.id);
				p.put("name", playlist.name);
				p.put("title", playlist.title);
				p.put("author", playlist.author);
				p.put("description", playlist.description);
				p.put("category", playlist.category);
				p.put("link", playlist.link);
				p.put("imageUrl", playlist.imageUrl);
				p.put("folder", playlist.folder);
				p.put("type", playlist.type.name());
				p.put("repeatMode", playlist.repeatMode.name());
				p.put("shuffleMode", playlist.shuffleMode.name());
				p.put("activityClassName", playlist.activityClassName);
				p.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("publishedDate", item.publishedDate);
					o.put("duration", item.duration);
					o.put("type", item.type.name());
					array.put(o);
				}
				p.put("items", array);
				JSONObject root = new JSONObject();
				root.put("format", FORMAT);
				root.put("version", VERSION);
				// The same time goes into the file and the timestamp field, so a caller can read
				// it after write.
				timestamp = System.currentTimeMillis();
				root.put("timestamp", timestamp);
				root.put("playlist", p);

				File file = new File(context.getFilesDir(), filename);
				// Writes to a .tmp sibling first and renames it over the target, so a write that
				// fails midway leaves the earlier file as it was.
				File temp = new File(file.getPath() + ".tmp");
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8"))
				{
					writer.write(root.toString());
				}
				// renameTo reports failure by returning false, which is turned into an IOException
				// here.
				if (!temp.renameTo(file))
				{
					throw new IOException("cannot replace " + file);
				}
				state = LoaderState.DONE;
			}
			catch (JSONException | IOException e)
			{
				// Serialisation and file errors both end as FAILED and are rethrown as
				// IOException.
				failWith(e);
			}
		}

		public boolean isReading()
		{
			return state == LoaderState.READING;
		}

		public boolean isWriting()
		{
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}
	}
}
