package com.mivezo.songs.and.wallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles processing on a playlist.
 */
public class Audioplayer_1595340150_b3c2dfe252_PlaylistManager extends IntentService {

    /**
     * Return the action prefix needed to construct the full identifier of a given intent. e.g., for
     * this intent service, the prefix ends in Audioplayer_1595340150_b3c2dfe252.PlaylistManager., so full action
     * strings are "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.*"
     *
     * @return The prefix for the service's action strings.
     */
    public static String getActionPrefix() {
        return "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.";
    }

    /**
     * Shared by every instance and by static callers; only a successful load or expansion replaces
     * it, so a failed or cancelled run keeps the previous playlist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread and may cancel the loader or
     * expander while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Once set it is never cleared, so every later LOAD or EXPAND handled by this instance reports
     * a cancellation until the service is recreated.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The status for the current playlist loading/processing.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     *
     * Constructor for this class.
     */
    public Audioplayer_1595340150_b3c2dfe252_PlaylistManager() {
        super("Audioplayer_1595340150_b3c2dfe252_PlaylistManager");
    }

    /**
     * Returns the current playlist, if any.
     *
     * @return The latest successfully processed playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     *
     * @param playlist The playlist to assign.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Convenience method, to create an intent to trigger loading of a playlist, that can be used to
     * start a service to perform the loading.
     *
     * @param context  A context in which the service can run.
     * @param fileName The local filename from which to load the playlist.
     * @return An intent than can be used to start a service to perform the loading.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1595340150_b3c2dfe252_PlaylistManager.class);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", fileName);

        //
        // Always reload, even if the playlist is relatively fresh.
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Indicate whether the playlist is currently undergoing expansion.
     *
     * @param context A context; used to access shared preferences.
     * @return True if expanding, else false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component without a reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the playlist is currently undergoing loading or expansion.
     *
     * @param context A context; used to access shared preferences.
     * @return True if loading or expanding, else false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the playlist is currently undergoing saving or expansion.
     *
     * @param context A context; used to access shared preferences.
     * @return True if saving or expanding, else false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the playlist was saved last.
     *
     * @param context A context; used to access shared preferences.
     * @return True if saved, else false.
     */
    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    /**
     * Read the playlist-processing status last written to shared preferences.
     *
     * @param context A context; used to access shared preferences.
     * @return The playlist status last written to shared preferences, or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A status that was never written reads as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();

            // valueOf throws IllegalArgumentException if the stored string is not a constant of
            // PlaylistStatus, for example after a constant is renamed.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        defaultValue));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, so a file being written is not abandoned
        // partway through.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load,
                // including the file read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                Intent broadcastIntent;

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    //
                    // Only notify the caller of the load result if no cancellation request was
                    // received/processed; otherwise report the cancellation as an error.
                    //
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null playlist here carries the reason in the status that loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING, and that reason is sent
                        // as the STATUS extra.
                        if (playlist != null) {
                            broadcastIntent = (playlist != null ? new Intent() : null);
                            if (broadcastIntent != null) {
                                // Broadcast that a new playlist has been successfully loaded
                                broadcastIntent.setAction(
                                        "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is published only after the cancellation check, so
                                // a cancelled load never replaces the current playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent
                                        .putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            broadcastIntent = new Intent();
                            if (broadcastIntent != null) {
                                // Broadcast that a new playlist was NOT successfully loaded
                                broadcastIntent.setAction(
                                        "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(
                                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.STATUS", status.name());
                                broadcastIntent.putExtra(
                                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read into a local once, so a concurrent setCurrentPlaylist cannot switch
                // playlists partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;

                    // Get resource IDs for the parallel arrays that make-up the playlist
                    final int filesResId = intent.getIntExtra(
                            "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Determine whether the updated playlist should be saved
                    final String filename = intent.getStringExtra(
                            "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving. A null filename does not, but
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(
                            "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    //
                    // Check whether a cancel-expansion request has been received/processed.
                    //
                    // NOTE: This check needs to be performed here as well, in case a cancel-expansion
                    // request was received before this intent was handled, in which case
                    // there was no expander yet to halt.
                    //
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {

                                    // Get the string resource arrays from the resource ids
                                    final String[] filenames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The modes, state and owner are carried over from
                                    // the current playlist, so only the track list differs in the
                                    // expanded result.
                                    expander.advanceMode = current.advanceMode;
                                    expander.state = current.state;
                                    expander.shuffleMode = current.shuffleMode;
                                    expander.repeatMode = current.repeatMode;
                                    expander.ownerClassName = current.ownerClassName;
                                    playlist =
                                            expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    //
                    // Only notify the caller of the expanded playlist if no cancellation request was received/processed
                    // and an expanded playlist was successfully retrieved.
                    //
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist; currentPlaylist is switched to it
                            // only afterwards.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent broadcastIntent = (playlist != null ? new Intent() : null);
                            if (broadcastIntent != null) {

                                // Broadcast that a new playlist has been successfully expanded
                                broadcastIntent
                                        .setAction(
                                                "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent
                                        .putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.PLAYLIST_ID",
                                                playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Runs after the EXPANDED broadcast, so listeners learn of the
                            // expansion before any save result.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME");
                // With no current playlist or no filename, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.CANCEL"
                    .equals(action)) {

                //
                // Nothing to do: cancellation is handled in onStartCommand().
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        // Handle a cancellation of current playlist processing immediately, before the request
        // is queued for onHandleIntent().
        //
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Queued intents are still handled, but they see cancelled set and report
                // cancellation instead of doing the work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Write the playlist-processing status as a shared preference.
     *
     * @param status The status to write.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus("STATUS", status);
    }

    /**
     * Load playlist from file.
     *
     * @param filename The filename that contains the saved playlist data.
     * @param maxAgeInMilliSeconds The maximum age of the saved playlist; zero or less accepts any age.
     *                             Older playlists are not loaded.
     * @return The loaded playlist, or null if the playlist was not successfully loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means the saved timestamp is in the future, and such a file
                    // counts as stale unless any age is accepted.
                    final long ageInMilliSeconds = (currentTime - loader.timestamp);
                    if (maxAgeInMilliSeconds <= 0
                            || (ageInMilliSeconds >= 0 && ageInMilliSeconds <= maxAgeInMilliSeconds)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist; currentPlaylist itself is set by the
                        // caller after its cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be caught by that handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save playlist to file.
     *
     * @param playlist  The playlist contents to save.
     * @param filename  The destination filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a CANCEL during the save marks this writer's state as
            // cancelled; onDestroy skips that step while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the error broadcast below, which is reached on invalid input
                // and on a write failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Indicate that a playlist operation has failed, by broadcasting details of the failure.
     *
     * @param filename   The filename of the playlist being processed at the time of the failure.
     * @param playlistId The ID of the playlist being processed at the time of the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        if (broadcastIntent != null) {

            // Broadcast that a playlist operation has failed
            broadcastIntent.setAction(
                    "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sends the status field, so the caller must set the failure status before calling
            // this method.
            broadcastIntent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.STATUS", status.name());
            if (filename != null) {
                broadcastIntent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", filename);
            }
            if (playlistId != null) {
                broadcastIntent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.PLAYLIST_ID",
                        playlistId);
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Indicate that a playlist operation has succeeded, by broadcasting details of the successful save.
     *
     * @param filename The file name into which the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        if (broadcastIntent != null) {

            // Broadcast that the playlist has been successfully saved
            broadcastIntent.setAction(
                    "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Write a shared preference playlist status.
     *
     * @param prefsKey A shared preferences key.
     * @param status   A playlist status.
     */
    private void writeStatus(String prefsKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivezo.songs.and.wallpapers.Audioplayer_1595340150_b3c2dfe252.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns; it blocks the calling thread.
                editor.commit();
            }
        }
    }
}
