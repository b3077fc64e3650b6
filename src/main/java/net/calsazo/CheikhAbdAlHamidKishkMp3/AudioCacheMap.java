/*
 * Lock-guarded least-recently-used table of per-uri cache records, saved in a versioned binary
 * file. The backing LinkedHashMap uses access order, so every get or put counts as a use and the
 * eldest entry is the one touched least recently. Inserting past capacity evicts that entry and
 * deletes its audio file from the external music folder. Methods lock on the map itself. Status
 * listeners are called after the lock is released, but removal callbacks run inside it. The
 * loader, saver and updater services move whole maps between memory and file through read, write
 * and mergeFrom.
 */
package net.calsazo.CheikhAbdAlHamidKishkMp3;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's records: uri to status, cached flag, file name and play position. It holds
 * at most its capacity; the least recently used record beyond it is dropped and its file
 * deleted. Every status change is told to statusListener, every dropped file to removalListener.
 */
public class AudioCacheMap
{
	/**
	 * Told when a record is dropped for room, after its file was deleted (ok) or not.
	 */
	public interface RemovalListener
	{
		/**
		 * ok is true when the file was already gone or was deleted. key is the evicted uri.
		 */
		void onRemoved(String key, String audioPath, boolean ok);
	}

	/**
	 * Written first by write and checked first by read. A file with any other number is rejected
	 * with IOException.
	 */
	private static final int FORMAT_VERSION = 1;

	/**
	 * Capacity 0: any record put into it is evicted at once, because size 1 already exceeds 0, so
	 * this shared map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each listener is read into a local before use, so one cleared from another thread between
	 * the null check and the call is not dereferenced.
	 */
	public CacheApi.StatusListener statusListener;
	public RemovalListener removalListener;

	private final int capacity;
	private final LinkedHashMap<String, Entry> entries;

	/**
	 * One record of the map.
	 */
	private static final class Entry
	{
		/**
		 * Defaults of a record that obtain creates: status NONE, not cached, no file, progress 0.
		 */
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		boolean cached;
		String filename = "";
		int progress;

		/**
		 * Field-by-field copy, so mergeFrom takes the other map's records without sharing mutable
		 * objects between two locks.
		 */
		Entry copy()
		{
			Entry entry = new Entry();
			entry.status = status;
			entry.cached = cached;
			entry.filename = filename;
			entry.progress = progress;
			return entry;
		}
	}

	public AudioCacheMap(int capacity, RemovalListener removalListener)
	{
		this.capacity = capacity;
		this.removalListener = removalListener;
		// With accessOrder true, get and put move a key to the end, so both iteration and eviction
		// run from least to most recently used.
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
			{
				// Example with capacity 2: after a, b and c are put, the size is 3, a is the
				// eldest, and a is evicted together with its file.
				if (size() <= AudioCacheMap.this.capacity)
				{
					return false;
				}
				// The file is deleted before the record leaves the map. deleteFile skips a record
				// that has no file name.
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * The external storage folder the downloaded audio is kept in (the app's own music folder).
	 */
	public String getDirectory()
	{
		// Needs no Context. The path is built from the external storage root and this class's
		// package name, then the standard Music folder is appended.
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files");
		return new File(root, Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public synchronized boolean hasItem(String uri)
	{
		// containsKey does not count as an access, so asking about a uri never changes the
		// eviction order.
		return uri != null && entries.containsKey(uri);
	}

	public void setStatus(String uri, CacheItem.CacheState status)
	{
		boolean changed;
		synchronized (this)
		{
			// obtain creates the record when needed, and that can evict the least recently used
			// one.
			Entry entry = obtain(uri);
			changed = entry.status != status;
			entry.status = status;
		}
		// Only a real change is reported, and outside the lock, so the listener never runs while
		// the map is held.
		if (changed)
		{
			notifyStatus(uri, status);
		}
	}

	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		Entry entry = find(uri);
		// An unknown uri reads as NONE without creating a record. A known uri, read through get,
		// becomes most recently used.
		return entry != null ? entry.status : CacheItem.CacheState.NONE;
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		obtain(uri).cached = cached;
	}

	public synchronized boolean isCached(String uri)
	{
		Entry entry = find(uri);
		return entry != null && entry.cached;
	}

	/**
	 * The absolute path of a record's file. A name that is no key is taken as a file name
	 * relative to the cache directory. Empty when the record has no file.
	 */
	public synchronized String getPath(String uri)
	{
		if (uri == null || uri.length() == 0)
		{
			return "";
		}
		Entry entry = find(uri);
		// For an unknown key, the argument itself is used as the file name. Example:
		// getPath("x.mp3") gives the music folder plus /x.mp3.
		String name = entry != null ? entry.filename : uri;
		if (name == null || name.length() == 0)
		{
			return "";
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * A file name for the audio at uri: its last path segment, made safe, after a hash of the
	 * whole uri so that equal segments of different uris do not meet.
	 */
	public String createFilename(String uri)
	{
		String path = uri;
		// The query string is dropped before the last segment is taken.
		int query = path.indexOf('?');
		if (query >= 0)
		{
			path = path.substring(0, query);
		}
		// Any character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore. Example: .../my talk.mp3?x=1 gives the segment my_talk.mp3.
		String segment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty segment or one that starts with a dot gets the audio prefix. Example: a uri
		// ending in / gives audio.
		if (segment.length() == 0 || segment.startsWith("."))
		{
			segment = "audio" + segment;
		}
		// String.hashCode as eight zero-padded lowercase hex digits (a negative hash prints as its
		// 32-bit pattern). The result looks like 1a2b3c4d_my_talk.mp3.
		return String.format(Locale.ROOT, "%08x_%s", uri.hashCode(), segment);
	}

	public synchronized void setFilename(String uri, String name)
	{
		// null is stored as an empty name, which getPath and deleteFile read as "no file".
		obtain(uri).filename = name != null ? name : "";
	}

	/**
	 * A snapshot of the record, or CacheItem.empty() for an unknown uri.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		Entry entry = find(uri);
		if (entry == null)
		{
			return CacheItem.empty();
		}
		// A new CacheItem, so callers get a snapshot that later changes to the record do not
		// reach.
		return new CacheItem(entry.status, entry.cached, entry.filename);
	}

	/**
	 * The shown name of a record: its file name, empty without one.
	 */
	public synchronized String getTitle(String uri)
	{
		Entry entry = find(uri);
		return entry != null ? entry.filename : "";
	}

	public synchronized int getProgress(String uri)
	{
		Entry entry = find(uri);
		return entry != null ? entry.progress : 0;
	}

	public synchronized void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	/**
	 * Progress is written under the lock. setStatus then takes the lock again and notifies outside
	 * it, so the two steps are not one atomic update.
	 */
	public void setProgress(String uri, int progress, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			obtain(uri).progress = progress;
		}
		setStatus(uri, status);
	}

	/**
	 * Takes over the records of other. Where both hold a uri, other's record wins unless only
	 * this one knows a cached file for it.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		if (other == null || other == this)
		{
			return;
		}
		// The other map's records are copied under its lock alone, then applied under this lock
		// alone, so the two maps are never locked at the same time.
		Map<String, Entry> copies = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, Entry> item : other.entries.entrySet())
			{
				copies.put(item.getKey(), item.getValue().copy());
			}
		}
		synchronized (this)
		{
			for (Map.Entry<String, Entry> item : copies.entrySet())
			{
				Entry mine = entries.get(item.getKey());
				// The other map's record replaces this one when this map has none, when the other
				// is cached, or when this one is not cached. So this map's record survives only
				// when it is cached and the other is not.
				if (mine == null || item.getValue().cached || !mine.cached)
				{
					// put marks the key as recently used and can evict this map's eldest record
					// once capacity is passed.
					entries.put(item.getKey(), item.getValue());
				}
			}
		}
	}

	/**
	 * Writes the records, least recently used first, to a side file, then moves it over file, so
	 * that a failed write leaves the old file. False when the move fails.
	 */
	public synchronized boolean write(File file) throws IOException
	{
		// The side file sits next to the target, for example audio_cache.dat.tmp.
		File temporary = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary))))
		{
			out.writeInt(FORMAT_VERSION);
			// Layout: version, count, then for each record the uri, the status name, the cached
			// flag, the file name and the progress. read expects exactly this order.
			out.writeInt(entries.size());
			for (Map.Entry<String, Entry> item : entries.entrySet())
			{
				Entry entry = item.getValue();
				out.writeUTF(item.getKey());
				out.writeUTF(entry.status.name());
				out.writeBoolean(entry.cached);
				out.writeUTF(entry.filename);
				out.writeInt(entry.progress);
			}
		}
		// try-with-resources has already closed and flushed the stream before the rename.
		return temporary.renameTo(file);
	}

	/**
	 * Reads the records that write put in file into a new map of the given capacity.
	 */
	public static AudioCacheMap read(File file, int capacity) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			if (in.readInt() != FORMAT_VERSION)
			{
				throw new IOException("Unknown audio cache file format");
			}
			// No removal listener is set on the new map. Records past capacity evict the earliest
			// ones read, deleting their files.
			AudioCacheMap map = new AudioCacheMap(capacity, null);
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				Entry entry = new Entry();
				try
				{
					// An unknown state name becomes an IOException, so a bad file fails as a
					// whole.
					entry.status = CacheItem.CacheState.valueOf(in.readUTF());
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException("Unknown cache state", e);
				}
				entry.cached = in.readBoolean();
				entry.filename = in.readUTF();
				entry.progress = in.readInt();
				map.entries.put(key, entry);
			}
			return map;
		}
	}

	private Entry find(String uri)
	{
		return uri != null ? entries.get(uri) : null;
	}

	private Entry obtain(String uri)
	{
		// Uses get, so an existing record becomes most recently used. A new record is put at the
		// most recent end and can evict the eldest.
		Entry entry = entries.get(uri);
		if (entry == null)
		{
			entry = new Entry();
			entries.put(uri, entry);
		}
		return entry;
	}

	private void notifyStatus(String uri, CacheItem.CacheState status)
	{
		CacheApi.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(uri, status);
		}
	}

	private void deleteFile(String key, Entry entry)
	{
		if (entry.filename == null || entry.filename.length() == 0)
		{
			return;
		}
		File file = new File(getDirectory(), entry.filename);
		// A file that is already missing counts as removed.
		boolean ok = !file.exists() || file.delete();
		RemovalListener listener = removalListener;
		if (listener != null)
		{
			listener.onRemoved(key, file.getAbsolutePath(), ok);
		}
	}
}
