/*
 * Tests both playlist managers as IntentServices, each started by action intents named after its
 * player and answering with broadcasts. Each parameter row gives a player name, its manager class,
 * and the four string-array resource ids for files, titles, descriptions and types. Each test
 * first sets the manager's static current playlist. It then starts the service with run, and picks
 * the replies from the Broadcasts collector with await, which idles the main looper until the
 * reply arrives. readStatus reads the status the manager stores in app storage. The stub server is
 * started once per class.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StubServer;

/** Both playlist managers, started with the intents the players send, against the stub server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers share this extra prefix, while actions and broadcasts carry the player name.
     */
    private static final String EXTRA = "com.mivezo.songs.and.wallpapers.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    /**
     * Naming the runs by {0} labels each one with its player.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        // The int[] order must match the FILES, TITLES, DESCRIPTIONS, TYPES extras and the
        // fromResources arguments.
        return Arrays.asList(new Object[][]{
                {"Audioplayer_1595338470_18241583fd", Audioplayer_1595338470_18241583fd_PlaylistManager.class,
                        new int[]{R.array.Audioplayer_1595338470_18241583fd_track_files,
                                R.array.Audioplayer_1595338470_18241583fd_track_titles,
                                R.array.Audioplayer_1595338470_18241583fd_track_descriptions,
                                R.array.Audioplayer_1595338470_18241583fd_track_types}},
                {"Audioplayer_1595340150_b3c2dfe252", Audioplayer_1595340150_b3c2dfe252_PlaylistManager.class,
                        new int[]{R.array.Audioplayer_1595340150_b3c2dfe252_track_files,
                                R.array.Audioplayer_1595340150_b3c2dfe252_track_titles,
                                R.array.Audioplayer_1595340150_b3c2dfe252_track_descriptions,
                                R.array.Audioplayer_1595340150_b3c2dfe252_track_types}}});
    }

    private final String player;
    private final Class<? extends IntentService> manager;
    private final int[] arrays;
    /**
     * Filled by the Broadcasts collector; await removes each match, so a broadcast is consumed
     * only once.
     */
    private List<Intent> received;
    private Application app;
    private ServiceController<? extends IntentService> controller;
    /**
     * Raised on each run, so every start gets a new id.
     */
    private int startId;

    public PlaylistManagerTest(String player, Class<? extends IntentService> manager, int[] arrays) {
        this.player = player;
        this.manager = manager;
        this.arrays = arrays;
    }

    @BeforeClass
    public static void startServer() {
        // The expanded playlist points at localhost:8765, so the server must be up before any
        // expand runs.
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Collects the five broadcast suffixes that await matches by name.
        received = new Broadcasts(app, "com.mivezo.songs.and.wallpapers." + player + ".PlaylistManager.broadcast.",
                "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR").received;
        // Created with no intent; every request is delivered later through run.
        controller = Robolectric.buildService(manager, null).create();
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSaves() {
        // The starter holds only an id, an advance mode and an owner. EXPAND fills in the items
        // from the arrays, and the asserts check that the mode and owner carry over.
        Playlist.PlaylistExpander starter = new Playlist.PlaylistExpander(player + "/playlist", null);
        starter.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        starter.ownerClassName = "com.mivezo.songs.and.wallpapers." + player;
        setCurrentPlaylist(starter.build());
        Intent expand = intent("EXPAND", "expanded.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(expand);

        assertEquals(player + "/playlist", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = getCurrentPlaylist();
        // two assets, the remote file, the live stream, and the feed's two episodes in its place
        assertEquals(6, expanded.size());
        // Position 3 is the live stream, kept as a stream entry.
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
        assertEquals("http://localhost:8765/episode1.wav", expanded.getUriAt(4));
        assertEquals("Episode Two: High E", expanded.getItem(5).title);
        assertEquals("Stub Tones Podcast", expanded.getItem(5).album);
        assertEquals(Playlist.AdvanceMode.AUTOMATIC, expanded.advanceMode);
        assertEquals(starter.ownerClassName, expanded.ownerClassName);
        // SAVE_AFTER_EXPANDING triggers this save under the filename of the EXPAND intent.
        assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void aSavedPlaylistLoadsUntilItIsStale() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander(player + "/playlist", null)
                .fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
        // A non-zero index shows that the current position survives the save and load round trip.
        saved.setCurrentIndex(2);
        setCurrentPlaylist(saved);
        run(intent("SAVE", "saved.json"));
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // Cleared so that the loaded playlist can only come from the file.
        setCurrentPlaylist(null);
        run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(player + "/playlist", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus());
        assertTrue(getCurrentPlaylist().isSameAs(saved) && getCurrentPlaylist().hasSameOrder(saved));
        assertEquals(2, getCurrentPlaylist().getCurrentIndex());

        // At least 20 ms pass since the save, more than the 10 ms maximum age below, so the file
        // counts as STALE.
        Thread.sleep(20);
        run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, readStatus());

        // There is no age limit here; a file that was never written gives NOT_FOUND.
        run(intent("LOAD", "never_saved.json"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus());

        // Mode 0 is MODE_PRIVATE. The file holds text that is not a playlist, so loading it gives
        // ERROR_LOADING.
        try (java.io.OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(intent("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void cancelTurnsTheNextLoadAndExpandIntoCancellations() {
        setCurrentPlaylist(new Playlist.PlaylistExpander(player + "/playlist", null).build());
        run(intent("CANCEL", null));
        // After CANCEL, the load is reported on the ERROR broadcast as CANCELLED_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        run(intent("LOAD", "saved.json"));
        Intent error = await("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());

        // The EXPAND carries no arrays and no filename; it is cancelled before they matter.
        run(intent("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
        // the next error is the next intent's: the expansion sent one only
        run(intent("LOAD", "saved.json"));
        // The third request is cancelled as well, so one CANCEL covers more than the single next
        // intent.
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * The action is built from the player-specific prefix; the filename extra is added only when
     * one is given.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent("com.mivezo.songs.and.wallpapers." + player + ".PlaylistManager.action." + action,
                null, app, manager);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    private void run(Intent intent) {
        // Calls onStartCommand directly. The IntentService hands the intent to its worker thread,
        // so the results come only as broadcasts.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the manager's worker thread to send the broadcast, which arrives on the main looper. */
    private Intent await(String name) {
        // Waits up to 10 s in all, rechecking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The broadcast is delivered on the main looper, so it reaches received only after an
            // idle.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().endsWith("." + name)) {
                    // Removing while iterating is fine here because the method returns at once.
                    received.remove(intent);
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // fail throws, so the null return is never reached.
        fail("No " + name + " broadcast; received " + received);
        return null;
    }

    /**
     * Each manager keeps its playlist and status in statics of its own class, so the helpers below
     * dispatch on the class.
     */
    private boolean isFirst() {
        return manager == Audioplayer_1595338470_18241583fd_PlaylistManager.class;
    }

    private Playlist getCurrentPlaylist() {
        return isFirst() ? Audioplayer_1595338470_18241583fd_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1595340150_b3c2dfe252_PlaylistManager.getCurrentPlaylist();
    }

    private void setCurrentPlaylist(Playlist playlist) {
        if (isFirst()) {
            Audioplayer_1595338470_18241583fd_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audioplayer_1595340150_b3c2dfe252_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private PlaylistStatus readStatus() {
        return isFirst() ? Audioplayer_1595338470_18241583fd_PlaylistManager.readStatus(app)
                : Audioplayer_1595340150_b3c2dfe252_PlaylistManager.readStatus(app);
    }
}
