package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that stores a finished download in a cache file other than the active one
 * (action SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH): the item is marked cached and
 * DOWNLOADED in the map registered under that name, else in the map read from the file (a new
 * one if there is none), and the map is written back. It reports SAVED or ERROR by local
 * broadcast with all the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// the channel is the one AudioCacheService creates before it starts this service
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(R.drawable.stat_sys_download).build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped with no broadcast.
		if (!"com.mivezo.songs.and.wallpapers.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		
		String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.KEY");
		String result = "SAVED";
		
		try
		{
			// The registered map is preferred, so the change lands in the copy that
			// AudioCacheService holds and is not lost when that map is saved later.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null)
			{
				try
				{
					cacheMap = AudioCacheMap.read(this, filename);
				}
				
				catch (FileNotFoundException e)
				{
					// No file yet: a new map with the default capacity is started.
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			
			cacheMap.setFilePath(key, intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.PATH"));
			cacheMap.setCached(key, true);
			// The status is set last, so a status listener hears DOWNLOADED only once the path and
			// cached flag are in place.
			cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.write(this, filename);
		}
		
		catch (IOException e)
		{
			result = "ERROR";
		}
		
		Intent broadcast = new Intent("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is sent back, so the receiver can tell which key and file the
		// result is for.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
