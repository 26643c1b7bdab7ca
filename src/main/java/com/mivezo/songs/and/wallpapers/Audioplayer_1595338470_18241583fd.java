/*
 * Shows a playlist of audio tracks in a list, drives playback through a bound AudioService, and
 * tracks each track's download and cache state through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers. The service connections then hand the
 * playlist to the player, adopt the player's copy, or start a pending auto-play, while the
 * receivers keep the seek bar, time texts, title and play/pause buttons in step with the player's
 * state. The playlist is either built straight from resource arrays in onCreate, or loaded and
 * expanded by the playlist manager service, whose broadcasts replace the playlist field and
 * rebuild the list. Context menu items, permission prompts and two dialogs cover setting sounds,
 * sharing, downloads and a track info view filled by background tasks. onStop saves the list,
 * cancels the cache sync, unbinds and unregisters everything that onStart set up.
 */
package com.mivezo.songs.and.wallpapers;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1595338470_18241583fd extends AndromoActivity implements View.OnClickListener, TrackListAdapter.RowListener, TrackListAdapter.RowMenuCallback {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; if a key changes on
     * only one side, that value is silently lost after recreation, for example after a rotation.
     */
    private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it, and any other id is passed to the base class.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by the load, save and expand requests and by the load intent attached to
     * download-and-play requests, so every request reads and writes the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1595338470_18241583fd_playlist.json";

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to tell whether a
     * real title is showing, and it is saved in the instance state so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * True when the track resource arrays can be expanded by the playlist manager. It decides
     * whether the list is saved on stop, reloaded on restart, and built by the manager rather than
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh start that did not come from the notification; the first path that
     * auto-starts playback (service connection or setupTrackList) resets it to false so playback
     * starts once.
     */
    private boolean startPlayback;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean configChanging;

    /*
     * The list of audio items
     */
    private Playlist playlist;

    /**
     * The adapter set on this view is a TrackListAdapter and is cast back to that type in
     * playTrack, setupTrackList and the service connection, so another adapter type would throw
     * ClassCastException there.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * The refresh menu item
     */
    private MenuItem refreshItem;

    /*
     * Flag that indicates whether we should start the progress indicator
     * when the refresh item is ready.
     */
    private boolean startProgressWhenReady;

    /*
     * Flag that indicates whether we need to display the refresh menu item.
     */
    private boolean needRefreshAction;

    /**
     * Contents of the track info dialog. They are filled on the UI thread by showTrackInfo or the
     * metadata callback, read by onPrepareDialog, and saved and restored with the instance state
     * so the dialog can be rebuilt after recreation. trackInfoScrollY is the vertical scroll
     * offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Body of the track info dialog, inflated in onCreateDialog. It is null until that dialog is
     * first created, which is why onPrepareDialog and onSaveInstanceState check it before looking
     * up child views.
     */
    private View trackInfoView;
    /**
     * Track whose info is being looked up. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * because onPrepareDialog reads it to start the lookup. It is cleared when a result arrives or
     * the progress dialog is cancelled, and it is parcelled into the instance state so onCreate
     * knows a lookup was in progress.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Running metadata lookup; cancelled with interruption in onDestroy and when the user cancels
     * the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page produced no track; isNewHtml compares against
     * it so the same page is not requested twice. Being volatile, a write on one thread is visible
     * to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Taken from the binder in playbackConnection; null before binding and again after onDestroy,
     * so each playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop, so it only
     * exists while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
     * Broadcast receiver that gets notified of audio service state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player's local broadcasts. Every action is ignored unless the player is
         * playing this activity's playlist, so state from another player list cannot change this
         * screen. STATE_CHANGED maps the new state onto buttons, seek bar, time and title and then
         * rebinds the rows. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and
         * ERROR replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not currently playing our playlist, nothing to do
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivezo.songs.and.wallpapers.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.STATE");
                // The STATE extra must be the exact name of an AudioService.PlaybackState
                // constant; valueOf throws IllegalArgumentException for any other string and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // While preparing, the title comes from the player, the pause button is shown,
                    // and the position is reset to 0:00 before the track starts producing sound.
                    case Preparing:
                        // Playback is preparing.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi sets the seek bar range from the new track's duration and
                    // starts the one-second progress loop, so it has to run on each transition to
                    // Playing.
                    case Playing:
                        // Playback has started, update UI accordingly.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinker so the current time flashes; every other state
                    // calls stopBlinking to end the flashing and leave the time visible.
                    case Paused:
                        // Playback is paused, update UI accordingly
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Playback has stopped (not paused), reset seek bar to 0.
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // before updatePlaybackUi has run again looks the view up first.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when a real title is showing; a null status or
                        // the no_track text is left as it is, so the placeholder survives a stop.
                        if (statusText != null && !statusText.equals
                                (getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so every row is rebound after any state change,
                // not just the row that changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivezo.songs.and.wallpapers.broadcast.POSITION_CHANGED".equals(action)) {
                // The current playback position has changed, update the seekbar.
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which is set
                    // from getDuration, and defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivezo.songs.and.wallpapers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.mivezo.songs.and.wallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text has changed, update the track title.
                String nowPlaying = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Non-empty text arriving
                // while the player is stopped becomes an empty title when a real title is already
                // showing. For example, with the player stopped and "Song A" showing, a new text
                // "Song B" leaves the title blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // If the player is stopped, clear out any info first
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivezo.songs.and.wallpapers.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivezo.songs.and.wallpapers.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place rather than clearing it.
                String errorMsg = intent.getStringExtra("com.mivezo.songs.and.wallpapers.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * True only when the player is bound, this activity has a playlist, and Playlist.isSameAs
     * matches the player's list. Most UI updates and the routing of prev/next use this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Bound cache service, set in cacheConnection. cacheBound takes the return value of
     * bindService in onStart, so a bind that fails leaves it false and onStop then skips the
     * unbind.
     */
    private AudioCacheService audioCacheService;
    /**
     * Most recent sync task; startCacheSync cancels it before starting another, and onStop cancels
     * it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /*
     * Broadcast receiver for audio cache service notifications.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Brings the list's cache marks in line with the cache service, once both are there.
     */
    private void startCacheSync() {
        // Called from both the cache connection and setupTrackList. The task does nothing unless a
        // playlist and the cache service both exist, so whichever call comes after both are
        // available does the work, and an older run is cancelled first so only one sync is active.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // doInBackground reads all its state through this reference, so it has to be set before
        // execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /*
     * Task that synchronizes track cache status with the AudioCacheService.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Walks the playlist on a background thread and compares each track's cache record with
         * the files on disk and with live playback state. It writes any corrections to the cache
         * service and returns Boolean true when it changed anything, and onPostExecute then
         * rebinds the rows.
         */
        Audioplayer_1595338470_18241583fd activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            // Starts false; any write to the cache service below sets it to true, which is what
            // decides whether the list is rebound.
            Boolean result = false;

            // We have to have a playlist
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is not allowed, fileExists stays false in the checks below, so
                // every cached mark is cleared and every DOWNLOADED record is reset to NONE.
                final boolean isCacheAllowed = CacheSettings.isCacheAllowed();
                final boolean isQueueAllowed = CacheSettings.isQueueAllowed();

                // With the player bound, the loop also restarts queued downloads and corrects the
                // playing, streaming and paused marks; the else branch only checks files.
                if (activity.audioService != null) {
                    final boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, the empty item stands in for the current
                    // track; the play-mark update further down is skipped anyway because
                    // isPlaylistCurrent is false.
                    final AudioItem currentTrack = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked once per track, so cancel(true) from startCacheSync or onStop
                        // stops the loop at the next track.
                        if (isCancelled()) {
                            break;
                        }

                        // Get the track at this index
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            // Get various track info
                            final String uri = track.uri;
                            final boolean isCurrentTrack = track.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or whose cacheId is
                                // null or empty, loses its cached flag.
                                if (cacheItem.cached) {
                                    // Reset cached status if file doesn't exist anymore
                                    boolean fileExists = false;
                                    if (isCacheAllowed && activity.audioCacheService != null) {
                                        final String cacheId = cacheItem.cacheId;
                                        if (cacheId != null && cacheId.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheId));
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet marked cached becomes
                                    // cached when its file exists and goes back to NONE otherwise;
                                    // either way the list needs a rebind.
                                    boolean fileExists = false;
                                    if (isCacheAllowed && activity.audioCacheService != null) {
                                        final String cacheId = cacheItem.cacheId;
                                        if (cacheId != null && cacheId.length() > 0) {
                                            final File cacheFile = new File(activity.audioCacheService.getFilePath(cacheId));
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries restart their download only while queueing is
                                // allowed, and only for downloadable tracks that are not live
                                // streams.
                                if (isQueueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Reset currently playing sign if this is not the current track
                                    if (!isPlaylistCurrent || !isCurrentTrack) {
                                        // A leftover PLAYING or STREAMING mark on a track that is
                                        // not currently playing is reset to STOPPED. For example,
                                        // track 2 still marked PLAYING while the player is on
                                        // track 5 becomes STOPPED.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Update audio status
                            if (isPlaylistCurrent && isCurrentTrack) {
                                // The current track's mark follows the player: STREAMING or
                                // PLAYING depending on isStreaming while playing, PAUSED while
                                // paused, and unchanged in any other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no live state, so only the file checks run and
                    // play marks are left alone.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the track at this index
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            // Get various track info
                            final String uri = track.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Reset cached status if file doesn't exist anymore
                                    boolean fileExists = false;
                                    if (isCacheAllowed && activity.audioCacheService != null) {
                                        final String cacheId = cacheItem.cacheId;
                                        if (cacheId != null && cacheId.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheId));
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isCacheAllowed && activity.audioCacheService != null) {
                                        final String cacheId = cacheItem.cacheId;
                                        if (cacheId != null && cacheId.length() > 0) {
                                            final File cacheFile = new File(activity.audioCacheService.getFilePath(cacheId));
                                            fileExists = cacheFile.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean is unboxed in the condition below; doInBackground returns a Boolean on
            // every path, so the cast holds.
            final Boolean data = (Boolean) result;

            // Update the track list UI if any changes were made
            if (!isCancelled() && data && activity.recyclerView != null) {
                // Skipped after a cancel, so a sync that finishes after onStop does not rebind
                // rows.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * ServiceConnection that handles mating with the AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the player is bound. It stores the service, refreshes the playback UI,
        // restarts the blinker when our list is paused, and then reconciles playlists: a player
        // with no list or an empty list receives ours, a player holding an equal list has its
        // instance adopted here and in the adapter, and a player with a different non-empty list
        // keeps it. A pending auto-play track then takes priority over startPlayback.
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder carries the service in serviceRef; get() may return null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Hand our playlist to the service, or adopt the service's copy if it is the same list.
            if (playlist != null && audioService != null) {
                Playlist theirList = audioService.getPlaylist();
                if (theirList == null || theirList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resume position 0 and auto-play off, so handing over the list does not make
                    // the player resume or start on its own.
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(theirList)) {
                    // Replacing our field with the player's object means index changes made by the
                    // player show up here without any copying.
                    playlist = theirList;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(theirList);
                    }
                }

                // For example, an intent with AutoPlayTrack 3 plays track 3 here, and both flags
                // are then cleared so a later reconnect does not start it again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    // We've been asked to start playback, do it!
                    playTrack(0);
                    startPlayback = false;
                }
            }

            // Indicators are redrawn after binding so they match the stored shuffle and repeat
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /*
     * Service connection that handles mating with AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // Same binder pattern as the player connection; here the service is used without a
            // null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the cache service to the shared cache file first, then calls
            // loadAndMergeDelete with this activity's own cache file name, and only then starts
            // the sync, so the sync sees the combined records.
            audioCacheService.switchActiveFile("audio_cache.dat");
            audioCacheService.loadAndMergeDelete("Audioplayer_1595338470_18241583fd_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // pendingLoader is cleared together with the bind flag when the cache service goes
            // away.
            pendingLoader = null;
        }
    };

    /**
     * Registered in onStart and released in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each flag gates both the context menu entry and its handler, so turning one off hides the
     * entry and also ignores a selection from that group. All start true.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;

    /*
     * The text that is being shown in the UI.
     */
    private TextView trackTitleView;

    /*
     * The seek bar that shows current progress of the playing track.
     */
    private SeekBar seekBar;

    /*
     * The text that indicates how much of the current track has played.
     */
    private TextView currentTimeView;

    /*
     * The text that indicates the total duration of the current track.
     */
    private TextView totalTimeView;

    /*
     * The blink timer manages flashing of the current time view when paused.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so the time flashes
     * while paused; blinkOn alternates on every tick. stopBlinking stops the timer and forces the
     * view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been found do nothing and leave blinkOn unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /*
     * A handler that routes runnables to the main UI thread.
     */
    private final Handler uiHandler = new Handler();

    /*
     * The play button.
     */
    private ImageButton playButton;

    /*
     * The pause button.
     */
    private ImageButton pauseButton;

    /*
     * The listing index.
     */
    int listingIndex = -1;

    /*
     * The color that was indicated by the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;

    /*
     * The secondary color to use along with the primary color.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /*
     * The toolbar color.
     */
    private int toolbarColor;

    /*
     * Reference to our broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * Last known screen rotation.
     */
    private int lastRotation = -1;

    /*
     * Track index to auto-play when starting the player/service.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /*
     * Flag that indicates whether or not the audio service is bound.
     */
    private boolean serviceBound = false;

    /*
     * Flag that indicates whether or not binding has been requested.
     */
    private boolean bindRequested = false;

    /*
     * The pending loader being used to load files from internal storage.
     */
    private PendingLoader pendingLoader;

    /**
     * Reads the player position, shows it on the seek bar and time text, and posts itself again
     * after 1000 ms only while the player is playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows 0:00, and the -1 given to the seek bar is clamped to 0 by
     * ProgressBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Updates the playback user interface based on the current state of the playback service.
     * This can be called at any time after the audio service is bound.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null. With our list in the
        // player, the bar is enabled, its range is the track duration, the texts show position and
        // duration, the progress loop starts and a seek listener is attached. Otherwise everything
        // resets to 0:00 with the no_track title.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the player is prepared there is no duration, so the bar just rests at 0
                // while staying enabled.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the player only while nothing real is shown, so a
                    // title already set by a now-playing broadcast is not replaced.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // If no title has been set yet, set it now
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // position is reused to hold the duration; -1 means unknown and shows 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Progress updates rely on this post; the runnable then keeps reposting itself
                    // while playing.
                    if (audioService.isPlaying()) {
                        // Start the progress timer
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // No active track
                    seekBar.setProgress(0);
                }
                // Replaced on every call. Only user drags seek, and only while our list is in the
                // player; a setProgress from code reports fromUser false, so it never seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be non-null in this branch, because the outer condition
                // checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound so none of them keeps showing a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Update the play/pause button UI.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button is shown, and play hidden, only when playing and our list is the one in
        // the player. For example, while another list plays, this screen still shows the play
        // button.
        boolean shown = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the track title text
     * of the activity to be the given string.
     *
     * @param text The text to set for the title TextView.
     */
    private void setTrackTitle(final String text) {
        // Stored even when the view cannot be found yet, so the text is still saved in the
        // instance state and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up on first use and then cached; the same pattern is used for the total time view
     * below.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Needs the time view to have been found. Making it visible again matters because a stop can
     * land on a tick that left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type are reported to the base activity for analytics.
        return getString(R.string.Audioplayer_1595338470_18241583fd_activity_title);
    }

    // Activity type for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Uses the same ad container as onCreate.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and ticks the submenu item that matches the stored modes:
        // SEQUENTIAL ticks "off" and any other shuffle mode ticks "on"; ONE_TRACK and ALL_TRACKS
        // tick their own items and anything else ticks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenuShuffle = shuffleItem.getSubMenu();
            if (subMenuShuffle != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = subMenuShuffle.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenuRepeat = repeatItem.getSubMenu();
            if (subMenuRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenuRepeat.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the items it consumes; other items, including shuffle selections, fall
        // through to the base class.
        int id = item.getItemId();
        boolean handled = false;
        String message;
        switch (id) {
            // Share text is chosen in order. A prepared player gives listening_to with its
            // now-playing text, plus the track uri when the item is remote. Otherwise the
            // playlist's current item goes through buildNowPlayingText. Empty text falls back to
            // listening_to with the listing name.
            case R.id.share: {
                message = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Get the now-playing text
                    String np = audioService.getNowPlayingText();
                    if (np != null && np.length() > 0 && !np.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, np);
                    }

                    // Also share the item's URI where applicable
                    AudioItem playing = audioService.getCurrentItem();
                    // For example, now-playing "Song" on a remote item gives the listening_to text
                    // for "Song", a space, and then the item's uri.
                    if (playing != null && playing.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playing.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0) {
                    // If we don't have any track info to share, use the listing name
                    message = getString(R.string.listening_to,
                            GalleryIndexResolver.getListingName(this, listingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop goes to the player as a startService intent carrying its own stop action, so
            // the player handles it in its command path.
            case R.id.stop:
                if (audioService != null) {
                    // Tell the service to stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

        /*
         * Playlist/track menu, general
         */
            case R.id.shuffle_mode_off:
                // setShuffleMode stores the mode and redraws the indicator; handled stays false
                // here, so the item is also offered to the base class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one the item falls through unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first because setupTrackList restores it when the
            // expanded list comes back.
            case R.id.refresh:
                // Save the current list position
                saveListPosition();

                // Kick off playlist expander
                startPlaylistExpand();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index given as the item id in menu.add(group, position,
        // ...), and the group id picks the action; an id of -1 goes to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm. On API 23 and later,
                // system-settings write access is needed first; without it, the group and index
                // are stored and the settings screen is offered.
                case 1:
                    // Set as ringtone
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setItemAsSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share track info
                    if (showShareItem) {
                        String nowPlaying;
                        Intent intent = null;
                        // Shares the chosen row rather than the playing track; a missing playlist
                        // or item shows an error toast and sends nothing.
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(itemId);
                            if (sharedItem != null) {
                                nowPlaying = buildNowPlayingText(sharedItem);
                                if (nowPlaying.length() == 0) {
                                    // If we don't have any track info to share, use the listing name
                                    nowPlaying = getString(R.string.listening_to,
                                            GalleryIndexResolver.getListingName(this, listingIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistTrack = playlist.getItem(itemId);
                        if (playlistTrack != null) {
                            pendingItem = playlistTrack;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download, then play. A first PendingIntent reloads this playlist from
                // PLAYLIST_FILENAME and travels as an extra inside the play intent; that play
                // intent is wrapped in a second PendingIntent and handed to the cache service to
                // fire once the download is finished.
                case 11:
                    if (playlist != null) {
                        AudioItem clickedAudioItem = playlist.getItem(itemId);
                        if (clickedAudioItem != null && clickedAudioItem.isDownloadable() &&
                                !clickedAudioItem.type.isLiveStream()) {
                            // Make sure we have a request code
                            int reqCode = IdGenerator.next();

                            // This local copy shadows the field for the rest of the case.
                            Playlist playlist = this.playlist;
                            String title = clickedAudioItem.title;
                            PendingIntent pi;

                            // The play request names the track index, the player type, the
                            // playlist id and the manager's action prefix, so the player can find
                            // the track in the reloaded list.
                            final Intent intent = new Intent("com.mivezo.songs.and.wallpapers.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                // Tag the intent with the playlist's ID
                                intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1595338470_18241583fd_PlaylistManager.getActionPrefix());

                            // Send the item's title along, if it has one
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TITLE", title);
                            }

                            // Tag a PendingIntent with the intent needed to reload the playlist
                            // The load intent travels with the play request so that the receiver
                            // can rebuild this playlist from PLAYLIST_FILENAME.
                            Intent loadIntent = Audioplayer_1595338470_18241583fd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(); with flags 0, an equal intent with the same
                            // request code would match an existing PendingIntent instead of
                            // creating a new one.
                            pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYLIST_LOAD_INTENT", pi);

                            // Intent used to inform audio service that it should try to
                            // play the item once it has been downloaded
                            pi = PendingIntent.getService(this, reqCode, intent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri and autoplay extras starts the service
                                // to do the same job.
                                if (audioCacheService != null) {
                                    // Ask audio cache service to download and automatically cache the file
                                    audioCacheService.enqueueDownload(clickedAudioItem.uri, false, true, pi);
                                } else {
                                    // Ask audio cache service to download and automatically cache the file
                                    final Intent downloadIntent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", clickedAudioItem.uri);
                                    downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY_INTENT", pi);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with autoplay off; the same bound-or-intent choice applies.
                case 12:
                    if (playlist != null) {
                        AudioItem clickedAudioItem = playlist.getItem(itemId);
                        if (clickedAudioItem != null && clickedAudioItem.isDownloadable() &&
                                !clickedAudioItem.type.isLiveStream()) {
                            // Ask audio cache service to download the file
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(clickedAudioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI", clickedAudioItem.uri);
                                downloadIntent.putExtra("com.mivezo.songs.and.wallpapers.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one this does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedAudioItem = playlist.getItem(itemId);
                        if (clickedAudioItem != null) {
                            audioCacheService.cancelDownload(clickedAudioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the selected index.
                case 14:
                case 15:
                    // Start playing a track
                    playTrack(itemId);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Groups 16 and 17 act only when the row is the current track of our list
                        // in the player; other rows are ignored.
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            // Tell the service to pause playback
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            // Tell the service to stop playback
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Clears a track's saved progress. For the current track the player also seeks to
                // 0; for any other track, progress is cleared only when the cache service is
                // bound. The rows are rebound only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean resetFile = false;
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            // Reset playback position for this track
                            resetFile = true;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Clear any cached position for this track
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            // Clear current position for the track
                            audioCacheService.setItemProgress(playlist.getUriAt(itemId), 0);
                            resetFile = true;
                        }

                        if (resetFile) {
                            // Update the UI
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, and otherwise
                // through a DELETE intent to that service.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        final AudioItem clickedAudioItem = playlist.getItem(itemId);
                        if (clickedAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(clickedAudioItem.uri);
                            } else {
                                // Ask audio cache service to delete the cached file
                                final Intent intent = new Intent("com.mivezo.songs.and.wallpapers.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivezo.songs.and.wallpapers.extra.FROM_URI",
                                        clickedAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; every group handled above returns true.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids and item ids here must match onContextItemSelected: the group picks the action and
     * the item id carries the row position. An invalid position adds nothing, and the ringtone
     * entry is offered only on devices with phone service.
     */
    @Override
    public final void onCreateRowContextMenu(final ContextMenu menu,
                                               final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // Construct a context menu for the selected item
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneItem && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationItem) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onRowClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        // Start playing the selected track
        playTrack(index);
    }

    /**
     * The playlist's current index is set first, so the list shows the selection even when nothing
     * plays. Playback starts only when the adapter has an item at the index and the player is
     * bound: the player gets the list with resume and auto-play reset, and a play intent carries
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            // Tell the service to start playing the playlist
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // When the flag says the connection is not active, the play intent is also bound, and
            // playbackConnection finishes the setup; otherwise the UI updates at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to expand the track resource arrays. The empty expander-based
     * playlist, carrying this activity's id and modes, is stored as the manager's current playlist
     * first, and the intent carries the four array ids, the file name and save-after-expanding.
     * The refresh indicator then spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1595338470_18241583fd_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly in onCreate.
        expander.id = "Audioplayer_1595338470_18241583fd/playlist_0";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1595338470_18241583fd_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595338470_18241583fd_track_files);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595338470_18241583fd_track_titles);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595338470_18241583fd_track_descriptions);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595338470_18241583fd_track_types);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expand. onCreate passes 86,400,000 ms (one day) on a normal start and 0 when restoring a
     * dialog or lookup.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1595338470_18241583fd_PlaylistManager.class);

        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the list to save from its static current playlist, so that has to be set
     * before the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1595338470_18241583fd_PlaylistManager.class);

        intent.putExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1595338470_18241583fd_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current
     * track and player state when the service is playing an equivalent list.
     */
    private void syncServicePlaylist(final Playlist newList) {
        // Hands newList to the player and carries over its position. When the player's list is not
        // our field's object but isSameAs newList, the player's current index is reused; if that
        // index is -1 or no longer holds the player's current item, the item is searched in
        // newList by equality, then by uri. A player list that is not isSameAs newList is left
        // untouched. When the player has a list, its state is copied over.
        if (audioService != null && newList != null) {
            Playlist theirList = audioService.getPlaylist();
            if (theirList != null) {
                Playlist.clearCache();
                if (!theirList.equals(playlist)) {
                    if (!theirList.isSameAs(newList)) {
                        return;
                    }
                    int index = theirList.getCurrentIndex();
                    // For example, if the player's list has index -1 and its current item has uri
                    // "a.mp3" at position 2 in newList, indexOfUri gives 2 and newList's current
                    // index becomes 2.
                    if (index == -1 || !AudioItem.areSameTrack(theirList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivezo.songs.and.wallpapers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivezo.songs.and.wallpapers.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the
         * manager's current playlist, apply the stored modes, sync the player and rebuild the
         * list. LOADED also saves the list back and refreshes the playback UI; NOT_LOADED starts
         * an expand; an ERROR with ERROR_EXPANDING stops the refresh indicator.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced. With the && binding
                // tighter than ||, it stays true only when the player is bound and holds either no
                // list or one isSameAs ours. For example, an unbound player gives false and a
                // bound player with a null list gives true.
                boolean resetServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    resetServicePlaylist = false;
                }
                // Modes are read from the preferences before replacing the list, so the user's
                // choice wins over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1595338470_18241583fd_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, which also resets the
                    // stored copy's age.
                    savePlaylistToFile();
                    if (resetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored, build the playlist again
                startPlaylistExpand();
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    resetServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audioplayer_1595338470_18241583fd_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (resetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no list, so the indicator does not keep
                // spinning.
                hideRefreshProgress();
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivezo.songs.and.wallpapers.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra has to be the name of a PlaylistStatus constant, or valueOf
                    // throws.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivezo.songs.and.wallpapers.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a ShuffleMode
     * constant makes valueOf throw. Returns null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf
                    (prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Sets the mode on both the activity's list and the player's list. Turning shuffle on
     * reshuffles the activity's list, but reshuffles the player's list only when its order differs
     * from the activity's, so a list already in matching order is not shuffled a second time. Then
     * it redraws the indicator, stores the mode synchronously with commit, and shows the toast if
     * one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
        // Set shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If shuffle mode is being turned ON, re-shuffle the play list
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // If shuffle mode is being turned ON, re-shuffle the play list
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle if the list isn't the same as the activity's list
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(mode);

        // Store mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Notify the user for the new shuffle mode
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE only retints the current drawable; SEQUENTIAL and unknown modes also reset the icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // Update UI
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf
                    (prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The mode goes to the player as well as the activity's list, so a change made before the list
     * is handed over still reaches playback.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        // Set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Store mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        // Notify the user for the new repeat mode
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both repeat icons are tinted with the primary colour when active; OFF and unknown modes use
     * the secondary colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // Update UI
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Retrieves the playlist repeat mode preference, or the default if not set.
     *
     * @return The playlist repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The fallback chain (playlist, then player, then OFF) is
        // reached only when readRepeatModePref returns null; getShuffleMode below follows the same
        // order.
        Playlist.RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Retrieves the playlist shuffle mode preference, or the default if not set.
     *
     * @return The playlist shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Setting a sound needs external storage mounted, as setAsSound checks first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers in this class pass only those three.
     */
    private String getSoundTypeName(final int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Set the given item as a ringtone, notification sound or alarm sound.  Error Toasts
     * are shown by the activity.
     *
     * @param itemIndex The index in the playlist of the item that should be set as a sound.
     * @param type      The type of ringtone to set.  Can be one of RingtoneManager.TYPE_RINGTONE,
     *                  RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(final int itemIndex, final int type) {
        // We have to have external storage mounted to be able to set as a sound
        if (!isExternalStorageMounted()) {
            // Checks run in order: storage mounted, playlist present, valid item, not a live
            // stream, phone service for ringtones. Each failure shows a toast and stops; on
            // success SetRingtoneService receives the item, the playlist folder and the type.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected audio item
        final Playlist thisPlaylist = playlist;
        AudioItem selectedItem = null;
        if (thisPlaylist != null) {
            if (thisPlaylist.isValidIndex(itemIndex)) {
                selectedItem = thisPlaylist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                // Don't support setting streams as audio sounds
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Don't allow setting as ringtone if there's no phone service
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the SetRingtoneService
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.AUDIO_FOLDER", thisPlaylist.folder);
                intent.putExtra("com.mivezo.songs.and.wallpapers.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a Toast with the specified text.
     *
     * @param msg The text to show in the Toast. If null or empty, no Toast is shown.
     */
    private void showToast(final String msg) {
        // One Toast is reused and its text replaced, so quick mode changes update a single toast
        // instead of queuing several.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Show a permission dialog box with OK/Cancel buttons.  The button listener passed
     * in gets called with BUTTON_POSITIVE when OK is clicked and BUTTON_NEGATIVE when
     * Cancel is clicked.
     *
     * @param message  The permission request message.
     * @param listener The listener that handles OK and Cancel button clicks.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // separate cancel listener covers back and outside touches.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Carries a set-as-sound request across the settings screen or a runtime permission prompt; -1
     * means nothing is pending. The request code holds the context menu group 1 to 3 and is also
     * used as the runtime permission request code.
     */
    private int pendingItemIndex = -1;
    private int permissionRequestCode = -1;

    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: uri chooses which app's write-settings page opens;
                                // the result comes back to onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivezo.songs.and.wallpapers"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the settings permission comes with the install, so the check only runs on
     * newer systems.
     */
    private boolean canWriteSettings() {
        // From API 23 on we must be granted write access to the system settings
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the settings screen launch. The result code is ignored and write
        // access is checked again directly, because the grant is read from the system rather than
        // from the result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setItemAsSound(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the audio item at the given index as a ringtone, notification sound or alarm, depending
     * on the request code.
     *
     * @param requestCode The request code, which must be in the range 1-3 (inclusive),
     *                    with 1 indicating a set ringtone request, 2 indicating a set
     *                    notification sound request, and 3 indicating a set alarm sound request.
     * @param itemIndex   The index in the playlist of the audio item that should be set as a sound.
     */
    private void setItemAsSound(final int requestCode, final int itemIndex) {
        // Set ringtone, notification sound or alarm sound
        permissionRequestCode = requestCode;
        // The pending state is stored before any prompt, so the rationale dialog and
        // onRequestPermissionsResult can pick the request up. Without storage permission, the
        // rationale dialog or a direct request follows, using the request code 1 to 3 so the
        // result knows the sound type. With permission, the sound is set immediately and the
        // pending state is cleared.
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read when OK is pressed, and it
                                        // still holds the value stored above unless another
                                        // request has replaced it.
                                        ActivityCompat.requestPermissions(Audioplayer_1595338470_18241583fd.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Handle results from permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm; an empty or denied result does
        // nothing. The pending state is cleared afterwards in every case, including codes passed
        // to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set as ringtone
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set as notification sound
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set as alarm sound
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset permission request state
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows the animated refresh indicator in the UI.
     */
    private void showRefreshProgress() {
        // refreshItem exists only after onCreateOptionsMenu. When it is still missing, the flag
        // makes onCreateOptionsMenu start the indicator once the menu is built.
        boolean shouldStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            shouldStart = false;
        }

        // Set a flag so that our progress indicator can be turned on when
        // the item is ready
        startProgressWhenReady = shouldStart;
    }

    /**
     * Hides the animated refresh indicator in the UI.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag stops a later menu rebuild from starting the indicator again.
        startProgressWhenReady = false;
    }

    /**
     * A null uri counts as not new, so no request is started for it.
     */
    private boolean isNewHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the progress dialog, builds
     * the title and status lines, blanks artist, album and year, and shows the info dialog.
     * Track.empty() is compared by reference, so an empty track shows only the title and
     * description.
     */
    private void showTrackInfo(final AudioItem item, final Track track) {
        // Reset downloading variables
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Build the metadata string to show in the dialog
                    String shoutcast = "";
                    if (track != null && track != Track.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a station name, the title is the item title, two line separators
                        // and the station name; otherwise it is just the item title.
                        trackInfoTitle = (track.getStationName().length() > 0) ? item.title + sep + sep + track.getStationName() : item.title;
                        // Any non-zero streamStatus counts as online; the listener, peak, maximum
                        // and bitrate lines follow, each ending in a line separator except the
                        // last.
                        shoutcast = getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, track.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, track.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Update the dialog with the metadata
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Make sure the dialog starts scrolled to the top
                    trackInfoScrollY = 0;

                    // Update state variables so that dialog will be shown on
                    // orientation change
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Terminate any running track info task
        if (trackInfoTask != null) {
            // Cancelled with interruption so a lookup still running cannot post a dialog for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private void restoreListPosition() {
        // Reads from the activity-private preferences written by saveListPosition; position 0 is
        // used when nothing has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt("listIndex", 0);

            // Restore list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's state name and current
     * index. Nothing is stored until the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save list position
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, and it is stored as 0.
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save position so that user can return to the correct spot
                    editor.putInt("listIndex", idx);
                    // Save player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACKINFO, pendingItem);
        }
        // Written even when null; getString in onCreate then returns null, which isNewHtml treats
        // as matching no uri.
        outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);

        // If we're showing metadata, store the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the dialog, so after recreation onPrepareDialog
            // scrolls back to the same place.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: controls and list are set up first, then the saved state and intent
     * extras are read, and only then is the playlist obtained. If the manager is busy, the
     * activity waits for its broadcast. If the arrays are expandable, the list is loaded from
     * file. Otherwise it is built directly from four resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1595338470_18241583fd_activity_title);

        // Find audio controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            // When inflation gives no root, the stub is hidden so no empty space is left.
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The list view is assumed to exist in the layout; it is used without a null check here
        // and in other methods.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the value is later used for the listing name in share text.
        if (listingIndex == -1) {
            listingIndex = GalleryIndexResolver.getListingIndex(this);
        }

        boolean restoring = false;
        if (savedInstanceState != null) {
            // Restore dialog state
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
            // A parcelled pendingItem means a lookup was in progress; it affects the load age
            // below.
            restoring = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title is shown again only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Determine whether we should start playing from the beginning of the playlist
        // when the activity starts, or not. We should not start playback when we were
        // started from the notification or if we are restored from a previous state.
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // -1 means no track was requested; the value is consumed by the service connection or
            // by setupTrackList, whichever can play first.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-start after recreation or when opened from the notification, so neither case
        // restarts what is already playing.
        startPlayback = savedInstanceState == null && !startedFromNotification;

        // populate the list with audio items (but only if the playlist manager isn't currently loading)
        if (Audioplayer_1595338470_18241583fd_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already busy, its broadcast will deliver the list. On a fresh
            // start only the expandability is computed here; after recreation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1595338470_18241583fd_track_types,
                        R.array.Audioplayer_1595338470_18241583fd_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Spins the indicator only while expanding, not while loading.
            if (Audioplayer_1595338470_18241583fd_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Determine whether we can expand the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1595338470_18241583fd_track_types,
                    R.array.Audioplayer_1595338470_18241583fd_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, so a stored list up to one day old is
                // accepted on a normal start; restoring a dialog or lookup passes 0 instead.
                if (!showingTrackInfo && !restoring) {
                    // Limit the cache to a day
                    maxAge = 24L * 60L * 60L * 1000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1595338470_18241583fd/playlist_0";
                final Playlist.PlaylistExpander filled = expander.fromResources(this,
                        R.array.Audioplayer_1595338470_18241583fd_track_files,
                        R.array.Audioplayer_1595338470_18241583fd_track_titles,
                        R.array.Audioplayer_1595338470_18241583fd_track_descriptions,
                        R.array.Audioplayer_1595338470_18241583fd_track_types);
                // The direct build gets the same advance mode, stored modes and owner class name
                // as the expanded list in startPlaylistExpand.
                filled.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                setupTrackList();
            }
        }

        // Set volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start advertising
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // Remember the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The default display's rotation is recorded when it is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 takes the primary colour from the toolbar theme when the theme attribute
     * resolves to a non-zero id; any other value is used as is. The secondary colour starts equal
     * to the primary and is derived from the theme when possible. Controls are then tinted primary
     * and the shuffle and repeat indicators secondary.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            int theme = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = DisplayUtils.getColor(DisplayUtils.getThemeValue(this, theme));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = DisplayUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = DisplayUtils.getSecondaryColor(DisplayUtils.getThemeValue(this, theme), primaryColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int color,
                                        final int textColor) {
        // A swatch colour of -1 leaves the controls' background unchanged; the text colour is
        // passed on, and -1 there again means theme colours.
        if (color != -1) {
            LinearLayout layout;

            toolbarColor = color;
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position, starts a cache sync and handles auto-start: a pending track takes priority over
     * startPlayback, and either plays only when the player is stopped, or paused on another list.
     * For example, pending track 2 while this list is paused plays nothing, but the pending value
     * is still cleared.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1595338470_18241583fd));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // Autostart
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind the service
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still connecting; the START intent
        // also carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.mivezo.songs.and.wallpapers.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound) {
            // Stores the result of bindService, so a failed bind leaves cacheBound false and
            // onStop does not try to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive audio player service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created only when missing, so onStart does not register twice
            // before onStop clears it.
            final IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.broadcast.STATE_CHANGED");
            filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivezo.songs.and.wallpapers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive set ringtone broadcast
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivezo.songs.and.wallpapers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager broadcasts
        if (playlistReceiver == null) {
            // These five manager actions are the ones PlaylistManagerReceiver handles.
            final IntentFilter filter = new IntentFilter("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when it is expandable, and not while the manager is itself
        // loading or expanding.
        if (playlistExpandable) {
            if (!Audioplayer_1595338470_18241583fd_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancelled so the sync result does not rebind rows while the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also while its bind is still pending
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister audio service broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are looked up again after a restart; hideRefreshProgress also clears
        // the pending start flag.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position current for restoreListPosition.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity comes back, the manager's status decides the next step: EXPANDED
        // expands again, SAVED loads with a one-day limit (86,400,000 ms), and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audioplayer_1595338470_18241583fd_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Load from cache, but set maximum age to a day
                loadPlaylistFromFile(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        // Playback buttons send startService intents to the player rather than calling it
        // directly; prev and next move the player only when it holds our list.
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the list over again and asks for the playlist's current index, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                // Tell the service to start playing the playlist
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivezo.songs.and.wallpapers.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivezo.songs.and.wallpapers.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Tell the service to pause playback
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the service to stop playback
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                // Tell the service to start playing the previous track
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Tell list to go to previous selection
                playlist.previous();
                // Without our list in the player, prev only moves the list selection and rebinds
                // the rows, so nothing starts playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Tell the service to start playing the next track
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Tell list to go to next selection
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, with a toast announcing the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; an unknown mode
            // returns without changes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toast = null;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toast = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, toast);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with an icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a progress start requested
        // before the menu existed happens now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu already filled here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog each time it is shown. The title falls back to track_has_no_title,
        // and each of the artist, album, year, status and description sections shows its heading,
        // line and text only when its value is non-empty. The scroll restore is posted so it runs
        // after layout.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (!showingTrackInfo || trackInfoView == null) {
                // Don't bother with anything
                return;
            }

            boolean headerIsVisible;

            // Set track metadata
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                tv.setText(text);
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // The same visibility pattern repeats below for album, year, status and description.
            headerIsVisible = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (headerIsVisible) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
            if (tv != null) {
                if (headerIsVisible) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            headerIsVisible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (headerIsVisible) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
            if (tv != null) {
                if (headerIsVisible) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            headerIsVisible = trackInfoYear != null && trackInfoYear.length() > 0;
            if (headerIsVisible) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
            if (tv != null) {
                if (headerIsVisible) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            headerIsVisible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (headerIsVisible) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
            if (tv != null) {
                if (headerIsVisible) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            headerIsVisible = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (headerIsVisible) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
            }
            if (tv != null) {
                if (headerIsVisible) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // Posted because scrolling before layout has no effect; trackInfoScrollY
                        // is read when the post runs.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup. With nothing pending, the dialog is
            // closed through a post rather than during prepare. Live streams fetch their status
            // page unless it already failed; assets read metadata from the bundled file; any other
            // item is read from its uri.
            final AudioItem pending = pendingItem;
            if (pending == null) {
                // Nothing to look up, close the progress dialog
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            if (pending.type.isLiveStream()) {
                // Live stream: load the stream's status page
                if (isNewHtml(pending.uri)) {
                    pendingItem = pending;
                    // onParseResult does nothing; only onTrackLoaded decides what is shown.
                    TrackCallback listener = new TrackCallback() {
                        @Override
                        public void onParseResult(String html, int result) {
                            // A page that gave no track is remembered below
                        }

                        @Override
                        public void onTrackLoaded(Track track) {
                            // A null track records the uri as failed and falls back to an empty
                            // track, so the dialog still shows the item's title and description.
                            if (track == null) {
                                // Remember the page so it isn't requested again
                                lastBadHtml = pending.uri;
                                track = Track.empty();
                            }
                            showTrackInfo(pending, track);
                        }
                    };
                    ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(pending.uri);
                } else {
                    // We already tried to download it
                    showTrackInfo(pending, Track.empty());
                }
                return;
            }

            pendingItem = pending;
            TrackInfoCallback listener = new TrackInfoCallback() {
                @Override
                public void onTrackInfoLoaded(final TrackInfo trackInfo) {
                    // A null trackInfo leaves every field null; the title then falls back to the
                    // item's own title.
                    final String title = trackInfo != null ? trackInfo.title : null;
                    final String album = trackInfo != null ? trackInfo.album : null;
                    final String artist = trackInfo != null ? trackInfo.artist : null;
                    final String year = trackInfo != null ? trackInfo.year : null;
                    // Reset downloading variables
                    trackInfoTask = null;
                    pendingItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // An empty or null parsed title falls back to the item title; the
                                // other fields are kept as read, and null hides their section.
                                trackInfoTitle = title != null && title.length() > 0 ? title : pending.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = pending.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        });
                    }
                }
            };

            if (pending.isAsset()) {
                // Read the metadata from the bundled asset
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                trackInfoTask = task;
                try {
                    String uri = pending.uri;
                    String folder = playlist.folder;
                    // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                    // empty folder uses the uri alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    task.execute(getAssets().openFd(path));
                    return;
                } catch (final IOException exc) {
                    exc.printStackTrace();

                    // Reset downloading variables
                    trackInfoTask = null;
                    pendingItem = null;

                    // Show what we know about the item
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(pending, Track.empty());
                            }
                        });
                    }
                    return;
                }
            }

            // Read the metadata from the remote file
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            // Remote items, including non-asset local uris, go through the remote task with the
            // same callback.
            trackInfoTask = task;
            task.execute(pending.uri);
        }
    }

    /**
     * Builds the title with optional details in parentheses, in the order album, artist, year,
     * joined by ", ". For example, title "Song", no album, artist "A" and year "1999" give "Song
     * (A, 1999)". Remote items then get a space and the uri. With no title the uri alone is used,
     * and a null item gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // We have a title, check for metadata
                String metadata = item.title;
                String album = item.album != null ? item.album : "";
                String artist = item.artist != null ? item.artist : "";
                String year = item.year != null ? item.year : "";
                boolean hasAlbum = album.length() > 0;
                boolean hasArtist = artist.length() > 0;
                boolean hasYear = year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // We have album/artist info too
                    metadata += " (";
                    // Determine whether we have album info or not
                    if (hasAlbum) {
                        metadata += album;
                        // Determine whether we have artist info or not
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        // Determine whether we have year info or not
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;
                        // Determine whether we have year info or not
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                nowPlaying = metadata;

                // Append the URI where applicable
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // We don't have a title, use the URI if we have one
                String uri = "";
                if (item.uri != null && item.uri.length() > 0) {
                    uri = item.uri;
                }
                nowPlaying = uri;
            }
        }

        // Every result, including the empty string for a null item, is wrapped in the listening_to
        // text.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static resolver whether the parent screen can be reached with this
     * navigation style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, NAVIGATION_STYLE);
    }

    /**
     * Class names of the candidate parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Read from PodcastPreferences in onStart; the intents built in this class pass 0 as the
     * player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The info dialog's body is kept in trackInfoView for onPrepareDialog; OK and cancel both
     * clear showingTrackInfo so the dialog is not shown again after recreation. Cancelling the
     * progress dialog cancels the running lookup, and clears the pending item, only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // If we get cancelled, try to cancel the download
                        if (trackInfoTask != null) {
                            // Cancelled with interruption, and the reference and pending item are
                            // cleared so a late callback has nothing to report.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progress;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Created on first use by showToast and then reused for later messages.
     */
    private Toast toast = null;

}
