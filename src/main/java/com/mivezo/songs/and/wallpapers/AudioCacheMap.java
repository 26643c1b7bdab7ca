package com.mivezo.songs.and.wallpapers;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by track uri. It holds at most capacity items: past that the
 * item used longest ago is dropped, and its cached file deleted. The map is kept in the app's
 * files under its filename (see read and write); the tracks are kept in getDirectory().
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String uri, String cacheFilepath, boolean bDeleted);
	}
	
	/**
	 * Holds nothing: with a capacity of 0 every item put in is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	private final int capacity;
	public StatusListener statusListener;
	public DeleteListener deleteListener;
	
	/**
	 * Access order (true) means get and put both count as use. Iteration runs from the item used
	 * longest ago to the one used last.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// This runs after each put, so at most one item is dropped per put. A cached file is
			// deleted only when its path is non-empty. With a null listener the deletion goes
			// unreported.
			if (size() <= capacity)
			{
				return false;
			}
			
			CacheItem item = eldest.getValue();
			if (item.cached && item.filePath.length() > 0)
			{
				boolean bDeleted = new File(item.filePath).delete();
				if (deleteListener != null)
				{
					deleteListener.onDeleted(item.cacheId, item.filePath, bDeleted);
				}
			}
			
			return true;
		}
	};
	
	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	private CacheItem item(String uri)
	{
		// items.get marks the item as used.
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem(uri);
			// Adding an item here can evict the eldest one, together with its cached file.
			items.put(uri, item);
		}
		
		return item;
	}
	
	public synchronized boolean contains(String uri)
	{
		// containsKey does not change the use order.
		return items.containsKey(uri);
	}
	
	/**
	 * Returns a copy of the item, or CacheItem.empty() for a uri the map does not hold.
	 */
	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// The copy keeps callers from changing the map through it, but the get still counts as
		// use.
		return (item != null) ? item.copy() : CacheItem.empty();
	}
	
	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}
	
	/**
	 * The status listener hears of each change of an item's state.
	 */
	public synchronized void setStatus(String uri, CacheItem.CacheState status)
	{
		CacheItem item = item(uri);
		// The listener is told only of real changes, and it runs while the map's lock is held.
		if (item.state != status)
		{
			item.state = status;
			
			if (statusListener != null)
			{
				statusListener.onStatusChanged(uri, status);
			}
		}
	}
	
	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}
	
	public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status)
	{
		setProgress(uri, progress);
		setStatus(uri, status);
	}
	
	public synchronized boolean isCached(String uri)
	{
		return getItem(uri).cached;
	}
	
	public synchronized void setCached(String uri, boolean bCached)
	{
		item(uri).cached = bCached;
	}
	
	public synchronized String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}
	
	public synchronized void setFilePath(String uri, String path)
	{
		item(uri).filePath = path;
	}
	
	/**
	 * The file path of a cached item; "" while the item is not cached.
	 */
	public synchronized String getSavedPath(String uri)
	{
		CacheItem item = getItem(uri);
		return item.cached ? item.filePath : "";
	}
	
	public String getDirectory()
	{
		return CacheSettings.getDirectory().getPath();
	}
	
	/**
	 * A path in getDirectory() that no file has yet, named after the url's last segment, for
	 * example "http://localhost:8765/song.wav" gives ".../audio_cache/5ac8c1f0_song.wav".
	 */
	public String createFilePath(String url)
	{
		String name = android.net.Uri.parse(url).getLastPathSegment();
		// Characters other than word characters, dot and hyphen become "_". With no last segment
		// the name is "audio".
		String base = Integer.toHexString(url.hashCode()) + "_" + ((name != null) ? name.replaceAll("[^\\w.-]", "_") : "audio");
		
		File file = new File(getDirectory(), base);
		// Clashes get a counter prefix, giving "1_" + base, then "2_" + base, and so on.
		for (int i = 1; file.exists(); i++)
		{
			file = new File(getDirectory(), i + "_" + base);
		}
		
		return file.getPath();
	}
	
	private synchronized List<CacheItem> copyItems()
	{
		List<CacheItem> copies = new ArrayList<>();
		for (CacheItem item : items.values())
		{
			copies.add(item.copy());
		}
		
		return copies;
	}
	
	/**
	 * Brings the items of another map in: an item this map lacks is added, and an item both hold
	 * takes the other's state and progress, and the other's file only when the other has it
	 * cached, so a cached file is never lost by a merge.
	 */
	public void merge(AudioCacheMap other)
	{
		// The other map's lock is taken and released before this one's, so two maps merging each
		// other never each hold one lock while waiting for the other.
		List<CacheItem> copies = other.copyItems();
		synchronized (this)
		{
			for (CacheItem theirs : copies)
			{
				CacheItem mine = items.get(theirs.cacheId);
				if (mine == null)
				{
					// Putting here can evict this map's eldest item.
					items.put(theirs.cacheId, theirs);
				}
				
				else
				{
					mine.state = theirs.state;
					mine.progress = theirs.progress;
					
					if (theirs.cached)
					{
						mine.cached = true;
						mine.filePath = theirs.filePath;
					}
				}
			}
		}
	}
	
	/**
	 * Reads a map written by write; a FileNotFoundException tells that there is no such file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(context.openFileInput(filename)));
		try
		{
			// Fields are read in the order write uses: capacity, count, then for each item the
			// uri, cached, state, progress and path.
			AudioCacheMap cacheMap = new AudioCacheMap(in.readInt(), null);
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem(in.readUTF());
				item.cached = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.filePath = in.readUTF();
				// Puts in file order rebuild the same use order. Items beyond the stored capacity
				// are evicted as they are read, and their cached files deleted.
				cacheMap.items.put(item.cacheId, item);
			}
			
			return cacheMap;
		}
		
		catch (IllegalArgumentException e)
		{
			// An unknown state name makes valueOf throw; it is reported as an unreadable file.
			throw new IOException(e);
		}
		
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Writes the map to the app's files under filename, items used longest ago first.
	 */
	synchronized void write(Context context, String filename) throws IOException
	{
		// MODE_PRIVATE replaces any earlier file of that name.
		DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try
		{
			out.writeInt(capacity);
			out.writeInt(items.size());
			for (CacheItem item : items.values())
			{
				// writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
				// encoded bytes.
				out.writeUTF(item.cacheId);
				out.writeBoolean(item.cached);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
				out.writeUTF(item.filePath);
			}
		}
		
		finally
		{
			out.close();
		}
	}
}
