package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map AudioCacheService registered under a filename to that file
 * in the app's files, and reports SAVED or ERROR by local broadcast with the FILENAME extra.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// the channel is the one AudioCacheService creates before it starts this service
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(R.drawable.stat_sys_download).build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		// A filename with no registered map reports ERROR without writing anything.
		String result = "ERROR";
		
		try
		{
			if (cacheMap != null)
			{
				cacheMap.write(this, filename);
				result = "SAVED";
			}
		}
		
		catch (IOException e) {}
		
		Intent broadcast = new Intent("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
