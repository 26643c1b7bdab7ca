/*
 * Drives AudioService the way a player screen does, sending start intents and reading back the
 * local broadcasts it sends and its getters. setUp builds a three-track playlist from the player's
 * resource arrays, starts recording broadcasts, creates the service, takes the instance from its
 * binder and hands it the playlist. Each action goes through send, which starts a command with a
 * fresh start id and then runs the main looper. extras reads recorded broadcasts and removes them,
 * so each assertion sees only broadcasts sent since the previous read. idle moves the looper clock
 * forward, which lets playback positions and track ends happen on demand.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService as the players use it: bound for its binder, started with their actions. The
 * shadow media player stands in for the device: the asset tones play 1 s, the remote song 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * PLAYER is the class name that the notification's content intent must open, and ID is the
     * playlist id that the download test expects to be restored.
     */
    private static final String PLAYER = "com.mivezo.songs.and.wallpapers.Audioplayer_1595338470_18241583fd";
    private static final String ID = "Audioplayer_1595338470_18241583fd/playlist_0";
    /**
     * Every extra key the service reads or sends is this prefix plus a short name.
     */
    private static final String EXTRA = "com.mivezo.songs.and.wallpapers.extra.";

    /**
     * This is the same list that Broadcasts fills; extras removes entries from it as it reads
     * them.
     */
    private List<Intent> received;
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each startCommand so that every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PlayerHarness.addMediaInfo(app);

        // the two asset tones and the remote song of the first player's tracks
        String[][] arrays = new String[4][];
        // The order matches the parameter order of addTracks: files, titles, descriptions, types.
        int[] ids = {R.array.Audioplayer_1595338470_18241583fd_track_files,
                R.array.Audioplayer_1595338470_18241583fd_track_titles,
                R.array.Audioplayer_1595338470_18241583fd_track_descriptions,
                R.array.Audioplayer_1595338470_18241583fd_track_types};
        for (int i = 0; i < 4; i++) {
            // copyOf to length 3 keeps the first three entries of each array, so the playlist has
            // indexes 0 to 2; the tests treat 0 and 1 as the tones and 2 as the remote song.
            arrays[i] = Arrays.copyOf(app.getResources().getStringArray(ids[i]), 3);
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, null)
                .addTracks(arrays[0], arrays[1], arrays[2], arrays[3]);
        // With automatic advance, the end of a track moves to the next one without another action,
        // which the end-of-track test traces.
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.ownerClassName = PLAYER;
        playlist = expander.build();

        // Registered before the service is created, so no broadcast sent during start is missed.
        received = new Broadcasts(app, "com.mivezo.songs.and.wallpapers.broadcast.", "STATE_CHANGED",
                "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR").received;

        Intent start = new Intent("com.mivezo.songs.and.wallpapers.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The tests call the instance that the binder hands out, as a bound player would.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @Test
    public void playsPausesResumesAndStops() {
        // no track selected yet: the first one plays
        send(service.getPlayAction(), -1);
        // extras consumes what it returns, so the STATE_CHANGED check after the resume sees only
        // Paused and Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Morning Tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // The first tone lasts 1000 ms.
        assertEquals(1000, service.getDuration());
        // The service must be in the foreground with a notification whose tap opens the player,
        // marked as coming from the notification.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PLAYER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        idle(300);
        send(service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        idle(300);
        // While paused, 300 ms more of looper time leaves the position unchanged.
        assertEquals(position, service.getCurrentPosition());
        // A play action while paused resumes the track: the states go Paused then Playing, with no
        // Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing"), extras("STATE_CHANGED", "STATE"));

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), extras("STATE_CHANGED", "STATE"));
        assertFalse(service.isPrepared());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        // Starts on the last track, index 2.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        // With repeat not yet set, next on the last track changes nothing.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        // Track 2 from play, 0 from next wrapping under ALL_TRACKS, and 2 again from previous
        // wrapping back; the first next sent no TRACK_CHANGED.
        assertEquals(Arrays.asList(2, 0, 2), trackIndexes());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With shuffle on and repeat off, three nexts give two track changes, both away from the
        // current track 2 and to different tracks; the third next changes nothing, and playback
        // goes on.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        List<Integer> shuffled = trackIndexes();
        assertEquals(2, shuffled.size());
        assertFalse(shuffled.contains(2));
        assertFalse(shuffled.get(0).equals(shuffled.get(1)));
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // Trace: play 0, after the 1 s tone ONE_TRACK replays 0; play 2, after the 2 s song
        // ALL_TRACKS wraps to 0; next gives 1, which ends after 1 s and moves to 2.
        idle(1100);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        idle(2100);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getNextAction(), -1);
        idle(1100);
        assertEquals(Arrays.asList(0, 0, 2, 0, 1, 2), trackIndexes());
        // With repeat off, the end of the last track stops the service, which then stops itself.
        idle(2100);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void seekMovesThePositionAndSaysSo() {
        send(service.getPlayAction(), 1);
        service.seekTo(500);
        // idle(0) runs the looper work that completes the seek and sends its broadcast.
        idle(0);
        assertEquals(500, service.getCurrentPosition());
        // The latest broadcast carries the new position as SEEK_POSITION.
        assertEquals(500, received.get(received.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));
    }

    @Test
    public void aTrackThatCannotBeOpenedReportsAnError() {
        // The shadow player throws this IOException when it is given the remote song's source, so
        // opening track 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/song.wav"), new IOException());
        send(service.getPlayAction(), 2);
        // Exactly one ERROR broadcast is sent, and it names the track by its title.
        assertEquals(Arrays.asList("Unable to play Remote Song"), extras("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAutoplayLoadsItsPlaylistThroughTheManagerFirst() throws IOException {
        // Saves the playlist where the manager's load intent will read it, then clears the
        // service's playlist so that it has to load it.
        new Playlist.PlaylistLoader(playlist).writeFile(app, "Audioplayer_1595338470_18241583fd_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent("com.mivezo.songs.and.wallpapers.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", ID);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audioplayer_1595338470_18241583fd_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "TITLE", "Evening Tone, downloaded");
        // The PLAY intent carries the playlist id, the manager's action prefix, a title, and a
        // pending intent that starts the manager's load.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audioplayer_1595338470_18241583fd_PlaylistManager.createLoadIntent(app,
                        "Audioplayer_1595338470_18241583fd_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, ++startId);

        // The service fires the pending intent; the test takes that start and runs the manager
        // service on it.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audioplayer_1595338470_18241583fd_PlaylistManager.class, load).create()
                .startCommand(0, 1);
        // The wait is bounded by 10 s of wall time, not looper time, so a load that never
        // completes fails the assertion instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!service.isPlaying() && System.currentTimeMillis() < end) {
            idle(10);
        }
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        // Track index 1 of the loaded playlist is evening_tone.wav, and the TITLE extra becomes
        // the now-playing text.
        assertEquals("evening_tone.wav", service.getCurrentItem().uri);
        assertEquals("Evening Tone, downloaded", service.getNowPlayingText());
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX, so the service chooses the track itself.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The given extra of the broadcasts of one kind received since the last call. */
    private List<Object> extras(String broadcast, String extra) {
        List<Object> values = new ArrayList<Object>();
        // Loops over a copy, because the loop removes matched intents from received.
        for (Intent intent : new ArrayList<Intent>(received)) {
            // Matches on the action's last segment, so "STATE_CHANGED" selects prefix +
            // ".STATE_CHANGED".
            if (intent.getAction().endsWith("." + broadcast)) {
                values.add(intent.getExtras().get(EXTRA + extra));
                received.remove(intent);
            }
        }
        return values;
    }

    private List<Integer> trackIndexes() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (Object index : extras("TRACK_CHANGED", "TRACK_INDEX")) {
            // TRACK_CHANGED carries its index as an Integer extra.
            indexes.add((Integer) index);
        }
        return indexes;
    }
}
