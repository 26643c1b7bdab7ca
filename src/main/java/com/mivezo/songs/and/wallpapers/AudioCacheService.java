/*
 * Keeps the download state of audio items for whichever cache file is active, and coordinates the
 * helper services that load, save, download and update those files. Callers either bind to it and
 * call the public methods, or start it with action intents; both paths act on currentCache. Status
 * changes on that map are rebroadcast locally as AudioCache broadcasts and stamp lastChangeTime.
 * Work goes to the loader, saver, downloader and updater services through intents, and their local
 * broadcasts come back through four inner receivers. These receivers update the map, the
 * pending-download set and the foreground download count. A change counts as unsaved while
 * lastChangeTime is later than lastSaveTime, and the cache is written out when the last tracked
 * download ends, when the active file is switched, and on destroy.
 */
package com.mivezo.songs.and.wallpapers;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingLoader
{
	/**
	 * Start time of the last save confirmed by a SAVED broadcast; compared with lastChangeTime to
	 * decide whether a save is needed. It stays zero until the first confirmed save.
	 */
	private long lastSaveTime;
	/**
	 * Stamped whenever an item status changes through cacheListener, and after a load replaces or
	 * merges into the current map.
	 */
	private long lastChangeTime;
	/** When the running save was started; a confirmed save moves lastSaveTime to it. */
	private long savingTime;
	
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and nulled in
	 * onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Cache file whose map is currentCache. It is stamped into each download intent so results can
	 * be matched back to it. It starts empty, which switchActiveFile treats as having no active
	 * file yet.
	 */
	private String activeFilename = "";
	/**
	 * Name handed to the loader that has not yet reported back. startLoading skips a repeat
	 * request for it, and the loader replies for that name reset it to empty.
	 */
	private String loadingFilename;
	/**
	 * Name being saved. Saver broadcasts for any other name are ignored, and startSaving skips a
	 * second save of the same name until a saver reply clears it.
	 */
	private String savingFilename;
	/**
	 * A load to start once the running save ends. Any of the three saver outcomes starts it and
	 * resets this to empty, and startLoading clears it when the same name is loaded directly.
	 */
	private String queuedFilename = "";
	
	LocalBroadcastManager localBroadcastManager;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of foreground notifications shown for downloads still outstanding. Each end of a
	 * tracked download lowers it; at zero the cache is saved and the service leaves the
	 * foreground. It is clamped at zero, so extra end events cannot make it negative.
	 */
	private int activeDownloads;
	
	/**
	 * Registry of cache maps by file name, shared by all instances and open to other classes
	 * through registerCache and getCache. A map stays here after the service is destroyed.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns a deletion reported by an AudioCacheMap into a DELETED broadcast, or an ERROR
	 * broadcast with a message naming the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String uri, String cacheFilepath, boolean bDeleted)
		{
			if (bDeleted)
			{
				broadcastDeleted(uri, cacheFilepath);
			}
			
			else
			{
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, cacheFilepath));
			}
		}
	};
	/**
	 * Instance fields initialize in textual order, so deleteListener above is already set when
	 * this first map is built; moving this declaration above it would pass null. onCreate replaces
	 * the map only if it is null or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	
	/**
	 * Optional extra listener, told of each status change after the broadcast is sent; null means
	 * none.
	 */
	private StatusListener statusListener;
	/**
	 * Attached to every map that becomes current. Each status change then both counts as an
	 * unsaved change and is rebroadcast with the state name and the item uri.
	 */
	private StatusListener cacheListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState status)
		{
			// save a timestamp for the last change made
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivezo.songs.and.wallpapers.extra.STATUS", status.name());
			intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			
			if (statusListener != null)
			{
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Every call counts one more outstanding download. startForeground with the same id only
	 * replaces the single notification, so the counter, not the notification, tracks how many
	 * downloads are running.
	 */
	private void showForegroundNotification(android.app.Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Fixed size value passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Stores the map for a file name, or removes the entry when cacheMap is null; null or empty
	 * names are ignored. The registry is created on the first store, so getCache returns null
	 * until then.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(filename, cacheMap);
				}
				
				else cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything was
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		
		return null;
	}
	
	/**
	 * Persists a flag under "notfound_" plus the file name in private preferences.
	 * loadAndMergeDelete reads it and skips that file from then on. apply writes to disk in the
	 * background, but reads in this process see the flag at once.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			android.content.SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				android.content.SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putBoolean("notfound_" + filename, true);
					prefsEditor.apply();
				}
			}
		}
	}
	
	/**
	 * Starts the saver service for the given map; null or empty names and null maps are ignored.
	 * The map is registered under the same name the intent carries. savingTime is taken before the
	 * service starts, so a change made while the save runs stays newer than the time a confirmed
	 * save records.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null)
		{
			// check if the selected filename is already being saved
			if (!filename.equals(savingFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				
				// add cache to the pending cache maps
				registerCache(filename, cacheMap);
			
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
				
				// set a reference to the filename that is being saved
				savingFilename = filename;
				savingTime = System.currentTimeMillis();
				
				// start foreground service to save the cache
				ContextCompat.startForegroundService(this, intent);
			}

		}
	}
	
	/**
	 * With no registered map a fresh empty one becomes current at once (with bMerge set, the
	 * current map stays instead) and a load is started; the LOADED broadcast later calls this
	 * again to swap in the loaded map. With bMerge set, items of the current map are merged into
	 * the found map before it takes over.
	 */
	private void switchCache(String filename, boolean bMerge)
	{
		AudioCacheMap cacheMap = getCache(filename);
		
		// check if the cache exists, if not, start loading it
		if (cacheMap == null)
		{
			// create a new one, unless the temporary cache is kept to be merged into the loaded one
			if (!bMerge)
				currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			// Set in both cases, so status changes on the current map, new or kept, are broadcast
			// and stamped.
			currentCache.statusListener = cacheListener;
			
			// Registering the temporary map means later getCache calls for this name find it
			// instead of null, until another map is registered under the name.
			registerCache(filename, currentCache);
			
			// attempt to load the correct cache
			startLoading(filename);
		}
		
		else
		{
			// switch to the loaded cache
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = cacheListener;
			
			// check if a temporary cache needs to be merged
			if (bMerge && currentCache != null)
			{
				// Skips merging a map into itself, which happens when the map registered under
				// this name is already the current one.
				if (cacheMap != currentCache)
				{
					cacheMap.merge(currentCache);
				}
			}
			
			currentCache = cacheMap;
		}
		
		// Set in both branches, so the LOADED receiver, which only switches for the active name,
		// accepts the load started above.
		activeFilename = filename;
	}
	
	/**
	 * Saves the active file's map only when a change is newer than the last confirmed save. With
	 * no confirmed save yet lastSaveTime is zero, so any stamped change counts.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaving(activeFilename, currentCache);
		}
	}
	
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
	 * DOWNLOADED carries the source uri and the local file path.
	 */
	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", uri);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent instead of starting a download when the item is cached and its file still exists on
	 * disk.
	 */
	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", uri);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", url);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent after a loaded map became current or was merged in; FILENAME names the loaded file.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used for both save and load cancellations, so the action alone does not tell them apart;
	 * FILENAME is the only payload.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Generic failure with an empty FILE extra and no message. It is used for saver and loader
	 * errors, and for downloader errors that carry no text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Error tied to one item, carrying a readable message.
	 */
	final void broadcastErrorMessage(String url, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILE", url);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Example: a change at 1000 ms and a confirmed save that started at 900 ms give 1000 > 900, so
	 * the change still counts as unsaved. Once a save started at 1100 is confirmed, 1000 > 1100 is
	 * false.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Built once and reused. Each caller sets content text or progress on the same builder, so
	 * values from an earlier progress update persist until overwritten. The "audio_cache" channel
	 * it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
            .setCategory(android.app.Notification.CATEGORY_SERVICE)
			
			// setSmallIcon is a required field to display any notification
            .setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
        }
		
        return notificationBuilder;
    }
	
	/**
	 * Saves currentCache under the given name, even when that name is not the active file.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, currentCache);
	}
	
	/**
	 * The set is created lazily and dropped again when it empties, so isQueued must allow for
	 * null. Adding a url twice keeps one entry.
	 */
	private void addPendingDownload(String url)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		
		pendingDownloads.add(url);
	}
	
	/**
	 * Starts the loader for a file unless that file is already in flight; null or empty names are
	 * ignored. loadingFilename is set before the service starts, so the loader's reply can be
	 * matched against it.
	 */
	final void startLoading(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// check if the selected filename is already being loaded
			if (!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
				
				// set a reference to the filename that is being loaded
				loadingFilename = filename;
				
				// start the service to load the cache
				startService(intent);
				
				// check if this was the queued filename, if so, indicate that there is no longer a queued filename
				if (filename.equals(queuedFilename))
				{
					queuedFilename = "";
				}
			}
		}
	}
	
	/**
	 * Item setters forward to the current map and do nothing when there is none, as after
	 * onDestroy.
	 */
	public final void setItemProgress(String uri, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(uri, progress);
		}
	}
	
	public final void setItemStatusAndProgress(String uri, int progress, CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setProgressAndStatus(uri, progress, status);
		}
	}
	
	public final void setState(String uri, CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(uri, status);
		}
	}
	
	public final void setCached(String uri, boolean bEnable)
	{
		if (currentCache != null)
		{
			currentCache.setCached(uri, bEnable);
		}
	}
	
	/**
	 * Returns true when the item is already pending, is already cached with an existing file, or a
	 * download was started. Returns false for a null or empty url, no current map, or unavailable
	 * storage. bOverwrite only decides whether an existing cached file ends the call early; the
	 * downloader itself is always told OVERWRITE false.
	 */
	public final boolean enqueueDownload(String url, boolean bOverwrite, boolean bAutoplay, android.app.PendingIntent autoplayIntent)
	{
		if (isQueued(url))
		{
			return true;
		}
		
		if (currentCache != null && url != null && url.length() > 0)
		{
			if (!bOverwrite && currentCache.isCached(url))
			{
				String filepath = currentCache.getFilePath(url);
				// A cached entry whose file is gone from disk falls through and is downloaded
				// again.
				if (new java.io.File(filepath).exists())
				{
					currentCache.setStatus(url, CacheItem.CacheState.READY);
					
					broadcastAlreadyInCache(url, filepath);
					return true;
				}
			}

			if (CacheSettings.isStorageAvailable())
			{
				// Content text is reset to empty because the shared builder may still hold the
				// file name from an earlier download.
				android.app.Notification notification = getNotificationBuilder().setContentText("").build();
				showForegroundNotification(notification);
				
				// Setting QUEUED goes through cacheListener, which stamps lastChangeTime and
				// broadcasts the change.
				currentCache.setStatus(url, CacheItem.CacheState.QUEUED);
					
				// Makes sure the cache directory and its parents exist before a path inside it is
				// handed to the downloader.
				new java.io.File(currentCache.getDirectory()).mkdirs();
					
				// The generated path is stored on the item, and the intent below reads it back
				// from the map.
				String cacheFilepath = currentCache.createFilePath(url);
				currentCache.setFilePath(url, cacheFilepath);
					
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", url);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH", currentCache.getFilePath(url));
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", bAutoplay);
				// The active file name lets FileDownloaderReceiver tell whether a result still
				// belongs to the file that is active when the result arrives.
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUDIO_CACHE_FILENAME", activeFilename);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TIMESTAMP", System.currentTimeMillis());
				
				if (autoplayIntent != null)
				{
					intent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.OVERWRITE", false);

				// MIME types the downloader is told to reject, here only text/html.
				java.util.ArrayList<String> unacceptable = new java.util.ArrayList<>();
				unacceptable.add("text/html");

				intent.putStringArrayListExtra("com.mivezo.songs.and.wallpapers.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				
				// start the service to download a single file and save it
				startService(intent);

				// Recorded after the service starts. The ending broadcasts for this url remove it
				// and lower activeDownloads.
				addPendingDownload(url);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean downloadFile(String url)
	{
		return enqueueDownload(url, false, false, null);
	}
	
	/**
	 * Only items in QUEUED or DOWNLOADING get a cancel request. The item's status changes later,
	 * when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String url)
	{
		if (currentCache != null && url != null && url.length() > 0)
		{
			CacheItem.CacheState cacheStatus = currentCache.getStatus(url);
				
			if (cacheStatus == CacheItem.CacheState.QUEUED || cacheStatus == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivezo.songs.and.wallpapers.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", url);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUDIO_CACHE_FILENAME", activeFilename);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true whenever the item is marked cached and storage is available, before any
	 * background deletion finishes; the outcome arrives later as a DELETED or ERROR broadcast. A
	 * cached item with no stored path returns true and stays unchanged. One whose file is already
	 * gone is simply unmarked and set READY.
	 */
	public final boolean deleteCache(String url)
	{
		if (currentCache != null && url != null && url.length() > 0)
		{
			if (CacheSettings.isStorageAvailable())
			{
				if (currentCache.isCached(url))
				{
					final String path = currentCache.getFilePath(url);
					
					if (path != null && path.length() > 0)
					{
						if (new java.io.File(path).exists())
						{
							// The callback runs once deletion finishes, and updates currentCache
							// as it is read at that moment.
							DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback()
							{
								@Override
								public void onComplete(boolean bSucceeded)
								{
									// remove from the managed cache
									if (bSucceeded)
									{
										currentCache.setCached(url, false);
										currentCache.setStatus(url, CacheItem.CacheState.READY);

										// notify listeners that the file was deleted
										broadcastDeleted(url, path);
									}

									else
									{
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							
							deleteTask.execute(path);
						}
						
						else
						{
							currentCache.setCached(url, false);
							currentCache.setStatus(url, CacheItem.CacheState.READY);
						}
					}
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Readers go to the current map. With none, they return an empty item, false, or an empty
	 * string.
	 */
	public final CacheItem getItem(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(uri);
		}
		
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.contains(uri);
		}
		
		return false;	
	}
	
	public final boolean isCached(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(uri);
		}
		
		return false;
	}
	
	public final String getFilePath(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.getFilePath(uri);
		}

		return "";
	}
	
	public final String getSavedPath(String uri)
	{
		if (currentCache != null)
		{
			return currentCache.getSavedPath(uri);
		}

		return "";
	}
	
	public final String getCacheDirectory()
	{
		if (currentCache != null)
		{
			return currentCache.getDirectory();
		}

		return "";
	}
	
	/**
	 * Switching to the active name does nothing. With no active file yet, the items gathered in
	 * the current map are merged into the new file's map. Otherwise the old map is registered and
	 * saved under the old name before switching. Example: going from active "a" to "b" registers
	 * and saves "a", then makes the map registered for "b" current, or makes a fresh map current
	 * and starts loading "b".
	 */
	public final void switchActiveFile(String filename)
	{
		// check if filename is valid, and that the file hasn't already
		// been selected as the active filename
		if (filename.length() > 0)
		{
			if (currentCache != null)
			{
				if (filename.equals(activeFilename))
				{
					return;
				}
				
				if (activeFilename == null || activeFilename.length() <= 0)
				{
					// no active file yet, merge the current cache into the new one
					switchCache(filename, true);
					return;
				}
				
				// store the current cache if it wasn't already
				registerCache(activeFilename, currentCache);
				
				// save the cache in the background
				saveCache(activeFilename);
			}
			
			// Also reached with no current map, in which case nothing is saved first.
			switchCache(filename, false);
		}
	}
	
	/**
	 * Asks the loader to read another cache file so its items can be merged into the current map;
	 * AudioCacheLoaderReceiver then deletes that file. Files flagged by markNotFound and the
	 * active file are skipped. loadingFilename is not touched, so this neither blocks nor is
	 * blocked by startLoading.
	 */
	public final void loadAndMergeDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean bNotFound = false;
			if (filename.length() > 0)
			{
				android.content.SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					bNotFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			
			if (!bNotFound && !filename.equals(activeFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
				intent.putExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	
	/**
	 * Urls of the downloads this service is tracking; see addPendingDownload.
	 */
	private Set<String> pendingDownloads;
	/**
	 * False for a null url or while no download is tracked.
	 */
	final boolean isQueued(String url)
	{
		return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
	}

	// Service
	@Override
	public android.os.IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}
	 
	/**
	 * Creates the notification channel, makes sure a current map exists with cacheListener
	 * attached, and registers the four receivers for the helper services' broadcasts. The
	 * in-flight names are reset to empty as their receivers are registered, so nothing counts as
	 * being loaded or saved.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O, and NotificationCompat ignores the
		// channel id on earlier versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			android.app.NotificationChannel channel = new android.app.NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Guards against a null or EMPTY map, so the listener below can always be attached.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		
		currentCache.statusListener = cacheListener;
		
		if (downloaderReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			android.content.IntentFilter intentFilter = new android.content.IntentFilter("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}
	
	/**
	 * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to the active
	 * file when no name is given, and a name that is still empty is ignored by startSaving or
	 * startLoading. SAVE_CACHE with ONLY_IF_CHANGED skips the save when nothing changed since the
	 * last confirmed save. START_NOT_STICKY keeps the system from restarting the service after it
	 * is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.START"))
		{
			
		}
		
		else if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
			
			if (filename == null || filename.length() == 0)
			{
				if (activeFilename != null && activeFilename.length() > 0)
				{
					filename = activeFilename;
				}
			}
			
			boolean bOnlyIfChanged = intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.ONLY_IF_CHANGED", false);
			if (!bOnlyIfChanged || hasUnsavedChanges())
			{
				saveCache(filename);
			}
		}
		
		else if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
			
			if (filename == null || filename.length() == 0)
			{
				if (activeFilename != null && activeFilename.length() > 0)
				{
					filename = activeFilename;
				}
			}
			
			startLoading(filename);
		}
		
		else if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.SET_ITEM"))
		{
			
		}
		
		else if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
			boolean bOverwrite = intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.OVERWRITE", false);
			boolean bAutoplay = intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", false);
			android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT");
			enqueueDownload(uri, bOverwrite, bAutoplay, autoplayIntent);
		}
		
		else if (action.equals("com.mivezo.songs.and.wallpapers.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
			deleteCache(uri);
		}

		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Receivers are unregistered before the final save, so this instance does not see the SAVED
	 * reply for that save. saveIfChanged must run before currentCache is nulled, because it reads
	 * it. The listeners are detached because the map stays in the static registry and would
	 * otherwise keep calling into the destroyed service.
	 */
	@Override
    public void onDestroy()
    {
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		
		currentCache = null;
		
		super.onDestroy();
    }
	
	/**
	 * Ends a save started by startSaving. Only a reply for savingFilename counts; replies for
	 * other names are ignored. Every outcome clears savingFilename so the name can be saved again,
	 * and starts any queued load. Only SAVED moves lastSaveTime and forwards a SAVED broadcast.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a confirmed save moves lastSaveTime, to when the save started, so a
					// cancelled or failed save, or a change made while it ran, stays unsaved.
					lastSaveTime = savingTime;
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					
					savingFilename = "";
					
					// check if an operation was queued because of the save operation
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// startLoading clears queuedFilename itself when the names match, so the
						// reset after it only matters when startLoading skips the load.
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					
					// check if an operation was queued because of the save operation
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					
					// check if an operation was queued because of the save operation
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						startLoading(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver hands the downloads
	 * that finished for a cache file other than the active one. Autoplay fires on a successful
	 * save whether or not the url is tracked. Only tracked urls are removed from pendingDownloads
	 * and lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.PATH");

					if (intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", false))
					{
						android.app.PendingIntent pendingIntent = intent.getParcelableExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								// A cancelled PendingIntent is ignored, and the download still
								// counts as finished.
								pendingIntent.send();
							}

							catch (android.app.PendingIntent.CanceledException e) {}
						}
					}

					if (isQueued(uri))
					{
						// remove from the queue
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// The cache is saved, if it changed, before the service leaves the
							// foreground and its notification is removed.
							saveIfChanged();
							stopForeground(true);
						}
					}

					else
					{
						// the item is not tracked by this service, still broadcast success
						broadcastDownloaded(uri, path);
					}
				}
			}

			else if ("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					// check if the item is being tracked
					if (isQueued(uri))
					{
						// remove from the queue
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					// check if the item is being tracked
					if (isQueued(uri))
					{
						// remove from the queue
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader replies. A MERGE_AND_DELETE load merges the loaded map with the current one;
	 * a plain load is applied only when it is for the active file. Not-found and error replies for
	 * merge loads leave loadingFilename alone.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// check if the filename matches the active filename
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", false))
					{
						// The loaded map is looked up in the registry by file name; if none is
						// registered, nothing below happens.
						final AudioCacheMap cacheMap = getCache(filename);
						
						if (filename != null && filename.length() > 0)
						{
							if (!filename.equals(activeFilename))
							{
								if (cacheMap != null)
								{
									if (cacheMap != null)
									{
										cacheMap.deleteListener = deleteListener;
										cacheMap.statusListener = cacheListener;

										// Example: with active file "a" and a reply for "b", the
										// map for "b" absorbs the items of the current map,
										// becomes current and is registered under "a". The file
										// "b" is then deleted, flagged as not found and
										// unregistered. With no active file, registerCache ignores
										// the empty name.
										if (cacheMap != currentCache)
										{
											if (currentCache != null)
											{
												cacheMap.merge(currentCache);
											}
										}

										currentCache = cacheMap;
										
										registerCache(activeFilename, currentCache);
									}
									
									// getFileStreamPath resolves the name inside the app's private
									// files directory.
									java.io.File file = getFileStreamPath(filename);
									
									final String path = file.getAbsolutePath();
									if (file.exists())
									{
										DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback()
										{
											@Override
											public void onComplete(boolean bSucceeded)
											{
												// the result of deleting the merged file is ignored
											}
										});

										deleteTask.execute(path);
									}
									
									// Flagged even when the file was already absent, so later
									// loadAndMergeDelete calls skip this name.
									markNotFound(AudioCacheService.this, filename);
									
									if (filename != null && filename.length() > 0)
									{
										if (cacheMaps != null)
										{
											cacheMaps.remove(filename);
										}
									}
									
									// Stamping a change makes the next saveIfChanged write the
									// merged items under the active file.
									lastChangeTime = System.currentTimeMillis();
									
									broadcastLoaded(filename);
								}
							}
						}
					}
					
					else if (filename.equals(activeFilename))
					{
						// Merging keeps the items touched while the load ran, which lived in the
						// temporary map that switchCache made current.
						switchCache(filename, true);
						// A queued name that has just loaded no longer needs starting after a
						// save.
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						
						lastChangeTime = System.currentTimeMillis();
						
						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				// Cancels for names other than loadingFilename, such as merge loads, are ignored.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				
				// A merge source that is missing is flagged, so loadAndMergeDelete never asks for
				// it again.
				if (intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FILENAME");
				
				// Errors from merge loads are ignored.
				if (!intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles downloader broadcasts. A result is applied to currentCache when it was queued while
	 * the current active file was active, or when the current map already holds the uri. Such
	 * downloads lower activeDownloads on success, cancel or error if tracked or for the same file.
	 * A successful download carrying another cache file's name is also forwarded to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.AUDIO_CACHE_FILENAME");
			// True when the download was queued for the file that is still active.
			boolean bOfflineCache = (filename != null && filename.equals(activeFilename));

			if ("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// currentCache is read without a null check; the receiver is registered only
					// between onCreate and onDestroy, while the map is set.
					if (bOfflineCache || currentCache.contains(uri))
					{
						String path = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH");
						
						currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
						// A url already tracked stays a single entry; one not yet tracked is
						// tracked from here on.
						addPendingDownload(uri);

						Intent broadcast = new Intent();
						broadcast.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", uri);
						broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			
			if ("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (bOfflineCache || currentCache.contains(uri))
					{
						String path = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH");
						
						currentCache.setCached(uri, true);
						currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						
						if (intent.getBooleanExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", false))
						{
							android.app.PendingIntent pendingIntent = intent.getParcelableExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}

								catch (android.app.PendingIntent.CanceledException e) {}
							}
						}

						// Read before the url is removed from pendingDownloads below, since
						// isQueued would be false afterwards.
						boolean bStopForeground = bOfflineCache || isQueued(uri);

						// remove from the queue
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						if (bStopForeground)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// forward downloads that belong to another cache file to the AudioCacheUpdater service
					if (!bOfflineCache)
					{
						// This and the block above can both run when the current map holds the uri
						// but the download carried another cache file's name. Forwarding needs a
						// non-empty file name, uri and path.
						String path = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0)
						{
							Intent svc = new Intent("com.mivezo.songs.and.wallpapers.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								// All extras of the downloader's broadcast are copied first, and
								// the keys the updater reads are then set on top.
								svc.putExtras(intent.getExtras());
							}

							svc.putExtra("com.mivezo.songs.and.wallpapers.extra.AUDIO_CACHE_FILENAME", filename);
							svc.putExtra("com.mivezo.songs.and.wallpapers.extra.KEY", uri);
							svc.putExtra("com.mivezo.songs.and.wallpapers.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, svc);
						}
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (bOfflineCache || currentCache.contains(uri))
					{
						long progress = intent.getLongExtra("com.mivezo.songs.and.wallpapers.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivezo.songs.and.wallpapers.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.TO_PATH");
						String text = "";
						if (path != null)
						{
							// Shows only the file name. For example, "/music/song.mp3" gives
							// "song.mp3", and a path with neither separator is shown whole.
							int fileSep = path.lastIndexOf('/');
							if (fileSep < 0)
							{
								fileSep = path.lastIndexOf('\\');
							}

							if (fileSep >= 0)
							{
								text = path.substring(fileSep + 1);
							}

							else text = path;
						}

						// Uses the same id as startForeground, so this updates the foreground
						// notification in place.
						android.app.Notification notification = getNotificationBuilder().setContentText(text).setProgress((int)total, (int)progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (bOfflineCache || currentCache.contains(uri))
					{
						currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);

						// Only tracked or same-file downloads lower the counter.
						if (bOfflineCache || isQueued(uri))
						{
							// remove from the queue
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			
			else if ("com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (bOfflineCache || currentCache.contains(uri))
					{
						currentCache.setStatus(uri, CacheItem.CacheState.ERROR);

						String error = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.ERROR_MESSAGE");
						// A downloader message is forwarded with the item uri; without one, the
						// generic error is sent.
						if (error != null && error.length() > 0)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivezo.songs.and.wallpapers.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.ERROR_MESSAGE", error);
							broadcast.putExtra("com.mivezo.songs.and.wallpapers.extra.FILE", uri);
							localBroadcastManager.sendBroadcast(broadcast);
						}

						else
						{
							broadcastError();
						}

						// As with a cancel, only tracked or same-file downloads leave the queue
						// and lower the counter.
						if (bOfflineCache || isQueued(uri))
						{
							// remove from the queue
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
        }
    }
}
