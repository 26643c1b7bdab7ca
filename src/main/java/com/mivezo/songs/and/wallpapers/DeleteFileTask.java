package com.mivezo.songs.and.wallpapers;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether all of
 * them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete(boolean bSucceeded);
	}
	
	private final Callback callback;
	
	public DeleteFileTask(Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// With no paths given, the result is true.
		boolean bSucceeded = true;
		for (String path : paths)
		{
			// &= rather than && so every path is tried after one fails; a path already missing
			// counts as a failure.
			bSucceeded &= new File(path).delete();
		}
		
		return bSucceeded;
	}
	
	@Override
	protected void onPostExecute(Boolean bSucceeded)
	{
		callback.onComplete(bSucceeded);
	}
}
