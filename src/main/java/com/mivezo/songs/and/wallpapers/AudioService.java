/*
 * Plays the tracks of one Playlist with a single MediaPlayer that is reused from track to track.
 * onStartCommand turns each action into play, pause, stop, previous or next. play resets the
 * player and prepares it asynchronously, onPrepared starts it, and onCompletion either advances
 * through the playlist or stops. Every state change is copied into the playlist and broadcast
 * locally, and while playing the service runs in the foreground. A download's autoplay waits for a
 * playlist manager's result broadcast and then plays from the static loadedPlaylist, which
 * onPlaylistLoaded fills.
 */
package com.mivezo.songs.and.wallpapers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The audio players bind it to read its state
 * and hand it their playlist, and start it with the play, pause, stop, previous and next actions;
 * it tells them what happens by local broadcasts. While it plays it shows a notification that
 * opens the player again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies the value into playlist.state and broadcasts its name in EXTRA_STATE.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    static final String ACTION_PREFIX = "com.mivezo.songs.and.wallpapers.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    static final String EXTRA_PREFIX = "com.mivezo.songs.and.wallpapers.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_PREFIX = "com.mivezo.songs.and.wallpapers.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The channel is created in onCreate, on API 26 and later only, and buildNotification posts to
     * it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist a playlist manager loaded last; a download's autoplay plays from it once the
     * manager's PLAYLIST_LOADED broadcast arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /** Where the next track starts, in milliseconds; used once, then 0 again. */
    public int resumePosition;

    /**
     * Created in onCreate and released in onDestroy; reset() returns it to idle before each new
     * data source.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only from onPrepared until the next reset. While it is false, getCurrentPosition and
     * getDuration return -1 and seekTo does nothing.
     */
    private boolean prepared;
    /**
     * Taken from each PLAY request that carries it and otherwise kept; it is sent with every state
     * broadcast.
     */
    private int playerType;

    /** A download's autoplay waiting for its playlist: the playlist id, the track and its title. */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayTrack;
    private String autoPlayTitle;
    /**
     * Non-null only while an autoplay waits for its playlist.
     */
    private BroadcastReceiver playlistReceiver;

    /** Called by a playlist manager with each playlist it loaded fresh. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager when it expanded a playlist: a copy loaded before is out of date. */
    static void onPlaylistExpanded(Playlist playlist) {
        // The volatile field is read once so that the null check and the comparison see the same
        // playlist.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent no action matches, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)) {
                startAutoPlay(intent);
            } else {
                // With no extra, the playlist's current index is used, or 0 when there is no
                // playlist; play then returns at once because there is no playlist.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                // With no track selected yet, playback starts at the first track in play order.
                if (playlist != null && !playlist.isValidIndex(index)) {
                    index = playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                play(index, null);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and next only return an index. play ignores one that is not valid, so
                // at either end of the list nothing changes.
                play(playlist.previous(), null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL), null);
            }
        }
        // If the system kills the service, it is not recreated until the next start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopListeningForPlaylist();
        stopForeground(true);
        player.release();
        super.onDestroy();
    }

    /**
     * Plays a track of the current playlist, or goes on with it if it is the paused track. A title
     * given stands in for the track's own in the now-playing text.
     */
    private void play(int index, String title) {
        // With no playlist or an invalid index this is a silent no-op: state, current item and
        // notification all stay as they were.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // This must be computed before currentItem is replaced. The player keeps its prepared
        // source while paused, so start() continues from the pause point and nothing is reloaded.
        boolean resume = state == PlaybackState.Paused && item.isSameTrack(currentItem);
        currentItem = item;
        if (resume) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // reset() is needed before setDataSource. Clearing prepared first makes position queries
        // return -1 until onPrepared.
        prepared = false;
        player.reset();
        setNowPlayingText(title != null ? title : item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // This is sent before loading, so listeners hear of the new track even if loading it
        // fails.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up inside the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3". A null or empty folder uses the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast first. onPrepared or onError follows later, once prepareAsync
            // has finished.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source is handled like a player
            // error: reset, Stopped, and an error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        // Only a playing track pauses; Preparing, Paused and Stopped ignore the request. Removing
        // the foreground status also takes the notification away.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        // The reset happens only when something was loaded, but the notification is always removed
        // and stopSelf always runs. Bound players keep the service alive until they unbind.
        if (state != PlaybackState.Stopped) {
            player.reset();
            prepared = false;
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The position is used once and then cleared, so later tracks start at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end an automatic playlist goes on as its repeat mode says; else playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 means there is no next track. With a manual advance mode, or with no playlist,
        // playback stops at a track's end.
        int next = playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
        if (next != -1) {
            play(next, null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        player.reset();
        prepared = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        Intent error = new Intent(BROADCAST_ERROR);
        // nowPlayingText was set in play before loading began, so the message names the track that
        // failed.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, nowPlayingText));
        broadcast(error);
        return true;
    }

    /**
     * A download's autoplay: loads the playlist through the manager's load intent, then plays the
     * track when the manager reports that playlist loaded, unless setAutoPlay(false) came first.
     */
    private void startAutoPlay(Intent intent) {
        // Any earlier autoplay's receiver is dropped, so only the newest request can start
        // playback.
        stopListeningForPlaylist();
        autoPlay = true;
        autoPlayPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        autoPlayTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        autoPlayTitle = intent.getStringExtra(EXTRA_TITLE);
        // Result actions are the manager's prefix, then "broadcast.", then the result, for example
        // "<prefix>broadcast.PLAYLIST_LOADED". The manager must also send them with
        // CATEGORY_DEFAULT to match this filter.
        String broadcasts = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcasts + "PLAYLIST_LOADED");
        filter.addAction(broadcasts + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcasts + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // One-shot: the first of the three results removes the receiver.
                stopListeningForPlaylist();
                Playlist loaded = loadedPlaylist;
                // "PLAYLIST_NOT_LOADED" does not end with "PLAYLIST_LOADED", so only a success
                // plays. A null playlist id accepts any loaded playlist. If onPlaylistExpanded
                // cleared loadedPlaylist in the meantime, nothing plays.
                if (autoPlay && result.getAction().endsWith("PLAYLIST_LOADED") && loaded != null
                        && (autoPlayPlaylistId == null || autoPlayPlaylistId.equals(loaded.id))) {
                    setPlaylist(loaded);
                    play(autoPlayTrack, autoPlayTitle);
                }
                // The flag is cleared whatever the result, so a later result cannot trigger
                // playback.
                autoPlay = false;
            }
        };
        // The receiver is registered before the load intent is sent, so a result that arrives
        // right away is not missed.
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never produce a result, so the service stops waiting.
            stopListeningForPlaylist();
            autoPlay = false;
        }
    }

    private void stopListeningForPlaylist() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Other holders of the same Playlist object see the current state through this field.
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Every switch to Playing (re)posts the notification with the current now-playing
            // text. pause, stop and onError remove it again.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification while playing: the track, and a tap opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        // Without an owner class name, the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses
            // the screen if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT updates an existing matching PendingIntent with this intent's
            // extras rather than keeping the old ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // This only swaps the playlist; the current track keeps playing until the next play, next
        // or previous.
        playlist = newPlaylist;
    }

    /** False drops a download's autoplay that still waits for its playlist. */
    public void setAutoPlay(boolean enabled) {
        // The receiver stays registered; the flag is checked only when the manager's result
        // arrives.
        autoPlay = enabled;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // True for every non-asset item, remote files as well as live streams.
        return currentItem != null && currentItem.isRemote();
    }

    /** A track is prepared: its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The requested position is broadcast with POSITION_CHANGED right away; when nothing
            // is prepared, nothing is sent.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, and getRepeatMode reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
