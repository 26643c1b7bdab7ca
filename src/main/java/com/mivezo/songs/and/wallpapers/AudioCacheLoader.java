package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads a cache file from the app's files, registers the map with
 * AudioCacheService under the filename, and reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, with the FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
		String result = "LOADED";
		
		try
		{
			// read never returns null, so only a map that was actually read gets registered.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
		}
		
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of IOException.
			result = "FILE_NOT_FOUND";
		}
		
		catch (IOException e)
		{
			result = "ERROR";
		}
		
		Intent broadcast = new Intent("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
		// The flag is passed back as the request set it, false when absent, so the receiver knows
		// what to do with the loaded map.
		broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
