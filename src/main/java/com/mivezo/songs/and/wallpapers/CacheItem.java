package com.mivezo.songs.and.wallpapers;

/**
 * One entry of an AudioCacheMap: the state of a track, keyed by its uri, and the file it is
 * cached in.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	/**
	 * One instance handed to every caller of empty().
	 */
	private static final CacheItem EMPTY = new CacheItem("");
	
	/**
	 * The track uri the item is stored under.
	 */
	public String cacheId;
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;
	public String filePath = "";
	
	CacheItem(String cacheId)
	{
		this.cacheId = cacheId;
	}
	
	/**
	 * Shared item with no uri, not cached, in state NONE; it must not be changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
	
	/**
	 * Fields are copied one by one, so a field added to the class must be added here too.
	 */
	final CacheItem copy()
	{
		CacheItem item = new CacheItem(cacheId);
		item.cached = cached;
		item.state = state;
		item.progress = progress;
		item.filePath = filePath;
		return item;
	}
}
