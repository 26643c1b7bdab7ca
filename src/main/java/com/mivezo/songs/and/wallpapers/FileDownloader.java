package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads one url to one file per intent, on its worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. Each broadcast
 * carries all the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...).
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.mivezo.songs.and.wallpapers.FileDownloader.action.CANCEL";
	static final String BROADCAST_PREFIX = "com.mivezo.songs.and.wallpapers.FileDownloader.broadcast.";
	static final String EXTRA_PREFIX = "com.mivezo.songs.and.wallpapers.extra.";
	
	/**
	 * Cancel requests by url, with the time each was made; a download asked for before that time is
	 * cancelled, one asked for later is not.
	 */
	private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * CANCEL is taken here on the main thread, since onHandleIntent would see it only after the
	 * running download; the download loop then finds the request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel without TIMESTAMP takes the current time, so it cancels every request for
			// that url made before now.
			cancelRequests.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		
		// The CANCEL intent is queued as well; onHandleIntent returns at once on it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private boolean isCancelled(Intent intent)
	{
		Long cancelTime = cancelRequests.get(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		// A request without TIMESTAMP reads as 0, so any cancel for its url cancels it.
		return (cancelTime != null && intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) <= cancelTime);
	}
	
	private Intent newBroadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra lets receivers tell downloads apart by FROM_URI or TO_PATH.
		intent.putExtras(request);
		return intent;
	}
	
	private void broadcastProgress(Intent request, long progress, long total)
	{
		Intent intent = newBroadcast("PROGRESS", request);
		intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
		intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		
		String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// the download goes to a .part file that takes the file's name only once it is whole
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		
		try
		{
			// Checked before connecting, for a request that waited in the queue behind its cancel.
			if (isCancelled(intent))
			{
				broadcastManager.sendBroadcast(newBroadcast("CANCELLED", intent));
				return;
			}
			
			// Without OVERWRITE an existing file ends as ERROR and is left untouched.
			if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
			{
				throw new IOException(file + " exists");
			}
			
			connection = (HttpURLConnection)new URL(uri).openConnection();
			// A stall longer than 15 seconds throws a SocketTimeoutException, an IOException, and
			// so ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			
			// Only 200 counts; any other code, such as 204 or 206, is an ERROR.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			
			// the content type without its parameters, for example "text/html; charset=utf-8"
			// gives "text/html"
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// The list entries must be lower case and without parameters to match.
			if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + contentType);
			}
			
			// -1 when the server sends no length; PROGRESS then carries TOTAL_BYTES of -1.
			long total = connection.getContentLength();
			broadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", intent));
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[8192];
				long progress = 0;
				// Starting at 0 makes the first chunk always broadcast progress.
				long lastProgressTime = 0;
				for (int count; (count = in.read(buffer)) != -1; )
				{
					if (isCancelled(intent))
					{
						// Closed before the delete so the partial file is not held open; the
						// finally closes it again.
						out.close();
						partFile.delete();
						broadcastManager.sendBroadcast(newBroadcast("CANCELLED", intent));
						return;
					}
					
					out.write(buffer, 0, count);
					progress += count;
					
					// at most two progress broadcasts a second
					if (System.currentTimeMillis() - lastProgressTime >= 500)
					{
						lastProgressTime = System.currentTimeMillis();
						broadcastProgress(intent, progress, total);
					}
				}
				
				// Sent after the loop so the last PROGRESS has the full byte count, even within
				// half a second of the one before.
				broadcastProgress(intent, progress, total);
			}
			
			finally
			{
				out.close();
				in.close();
			}
			
			// A failed rename ends as ERROR, and the catch removes the .part file.
			if (!partFile.renameTo(file))
			{
				throw new IOException("Unable to write " + file);
			}
			
			broadcastManager.sendBroadcast(newBroadcast("DOWNLOADED", intent));
		}
		
		catch (IOException e)
		{
			// Any failure, the rename included, leaves no partial file behind.
			partFile.delete();
			
			Intent error = newBroadcast("ERROR", intent);
			error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, uri));
			broadcastManager.sendBroadcast(error);
		}
		
		finally
		{
			if (connection != null)
			{
				// Runs on every path: done, cancelled or failed.
				connection.disconnect();
			}
		}
	}
}
