package com.mivezo.songs.and.wallpapers;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener
{
	/**
	 * Called with the uri that keys the item and the state that item has just taken.
	 */
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
