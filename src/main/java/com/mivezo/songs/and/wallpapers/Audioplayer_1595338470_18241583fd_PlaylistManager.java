/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through loadPlaylist and checks its age. EXPAND builds a new playlist from the static
 * lastPlaylist plus four string-array resources. SAVE writes lastPlaylist to a file. Every status
 * change goes through setStatus, which also stores the status name in shared preferences so the
 * static readStatus helpers can query it from other components. CANCEL is acted on in
 * onStartCommand on the main thread, before the intent is queued, by setting the volatile
 * cancelled flag and cancelling any live loader or expander.
 */
package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595338470_18241583fd_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	public static final String PLAYLIST_MANAGER_PREFIX = "com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.";

	/**
	 * Names the shared-preferences file where setStatus stores the status under the key "STATUS"
	 * and where readStatus looks it up.
	 */
	public static final String PREF_NS = "com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager";

	public static final String ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_PREFIX = "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across the two.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance: it is the starter list for EXPAND and the
	 * source for SAVE, and it is replaced by each successful load or expand and by
	 * setCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;

	public Audioplayer_1595338470_18241583fd_PlaylistManager() {
		super("Audioplayer_1595338470_18241583fd_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis is above zero, so a saved playlist of any age is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595338470_18241583fd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any loader or expander that is still working
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Playlist playlist;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// saved playlist
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// load playlist if not older than 24 hours by default
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// The error broadcast then carries ERROR_LOADING, with no filename extra when the name
			// was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				// Sorry, can't continue
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);

			// A CANCEL can arrive while readFile runs, so cancellation is checked after loading
			// and wins even over a loaded playlist. The expander field can still hold one from an
			// earlier EXPAND in the same service instance, and if that one was cancelled, this
			// load also ends as cancelled.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// broadcast with info to any activities that care
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			playlist = null;

			// Copied into a local so that a setCurrentPlaylist call during the expansion cannot
			// change which list is used.
			final Playlist starterList = lastPlaylist;
			String starterListId = null;

			if (starterList != null) {
				starterListId = starterList.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				// sorry, can't continue
				return;
			}

			Resources res = null;

			// resource ids
			final int audioResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving here; a null filename passes this test, and
			// savePlaylist then answers it with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding = !"".equals(filenameToSave) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, starterList.id);
				// sorry, can't continue
				return;
			} else if (starterList != null && (res = getResources()) != null) {
				expander = new Playlist.PlaylistExpander(starterList.id, starterList.title);
				if (expander != null) {
					final String[] audioFiles = res.getStringArray(audioResId);
					final String[] captions = res.getStringArray(titleResId);
					final String[] descriptions = res.getStringArray(descResId);
					final String[] trackTypes = res.getStringArray(trackTypeResId);

					// The playback modes and owner class are carried over from the starter list so
					// the expanded playlist keeps them.
					expander.advanceMode = starterList.advanceMode;
					expander.ownerClassName = starterList.ownerClassName;
					expander.shuffleMode = starterList.shuffleMode;
					expander.repeatMode = starterList.repeatMode;

					playlist = expander.addTracks(audioFiles,
							captions, descriptions,
							trackTypes).build();
				}
			}

			// A cancelled expander reports CANCELLED_EXPANDING even if build() returned a
			// playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, starterListId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told of the built playlist; the broadcast below publishes it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// broadcastPlaylistExpanded also stores the playlist in lastPlaylist, so a
					// later SAVE writes the expanded list.
					broadcastPlaylistExpanded(playlist);
				}

				// The save runs only after the expanded broadcast, so the status moves EXPANDED,
				// then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filenameToSave);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, starterListId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Writes whatever lastPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(lastPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, not in onHandleIntent, because onHandleIntent takes intents one at a
			// time on the worker thread, so a queued CANCEL would wait behind the very work it
			// should stop. The CANCEL intent is still queued by super and does nothing there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in a field so onStartCommand and onDestroy can cancel it while readFile runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The current time is taken before reading, so the time spent reading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				long playlistAge;

				if (loader.isCancelled() || loader.hasFailed()) {
					// Sorry, we're stopped
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				playlistAge = (now - loader.timestamp);

				// a playlist older than maxAgeMillis counts as stale
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told here, and the caller sends the broadcast after its
				// cancellation check.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			// Sorry, can't continue
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a writer that wraps the playlist; onDestroy skips
		// cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.writeFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, which is acceptable on the worker thread and lets
		// readStatus in other components see the new value as soon as this returns.
		saveStatusPref("STATUS", newStatus);
	}
	
	private void saveStatusPref(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_NS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString(name, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NS, MODE_PRIVATE);

		// Falls back to UNKNOWN when no status has ever been stored.
		if (prefs != null && prefs.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return savedStatus;
	}
	
	/**
	 * This and the next two helpers read the stored status rather than the instance field, so they
	 * work without a service instance and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		lastPlaylist = newPlaylist;
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// send a broadcast to any activities that need to know
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// lastPlaylist is updated before the broadcast so receivers that call getCurrentPlaylist
		// get the new list.
		lastPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// send a broadcast to any activities that need to know
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		lastPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		// send a broadcast to any activities that need to know
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		// send a broadcast to any activities that need to know
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status name tells receivers which kind of error or cancellation occurred;
		// the filename and playlist id are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
