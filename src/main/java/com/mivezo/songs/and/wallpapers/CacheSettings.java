package com.mivezo.songs.and.wallpapers;

import java.io.File;

/**
 * Where downloaded tracks are kept (the folder audio_cache in the app's files) and whether the
 * cache can be used.
 */
public class CacheSettings
{
	static File getDirectory()
	{
		return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache");
	}
	
	/**
	 * True when the cache folder exists or can be made.
	 */
	public static boolean isStorageAvailable()
	{
		File directory = getDirectory();
		// mkdirs runs only when the folder is missing, and gives false where it cannot be made.
		return directory.isDirectory() || directory.mkdirs();
	}
	
	/**
	 * Cached files count as present only while the storage they are kept on can be used.
	 */
	public static boolean isCacheAllowed()
	{
		return isStorageAvailable();
	}
	
	/**
	 * Downloads left queued are started again whenever caching is allowed.
	 */
	public static boolean isQueueAllowed()
	{
		return isCacheAllowed();
	}
}
