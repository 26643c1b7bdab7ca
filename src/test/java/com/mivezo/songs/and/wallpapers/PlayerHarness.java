package com.mivezo.songs.and.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * Runs a player as the device would: opened from the home screen, bound to the AudioService and
 * AudioCacheService it binds, and with the services it starts run on their intents. The shadow
 * media player holds what a device would play: the asset tones 1 s, the remote song 2 s.
 */
final class PlayerHarness {
    /**
     * Each name is also the prefix of its resource arrays and asset folders. Its position is the
     * home list entry that open() taps.
     */
    static final String[] PLAYERS = {"Audioplayer_1595338470_18241583fd", "Audioplayer_1595340150_b3c2dfe252"};

    final Application app = RuntimeEnvironment.getApplication();
    final String name;
    final int index;
    final List<String> handled = new ArrayList<String>();
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    AudioService audio;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity player;
    private int startId;

    PlayerHarness(int index) throws IOException {
        this.index = index;
        this.name = PLAYERS[index];
        // addMediaInfo registers the remote song at localhost:8765, so that address must stay the
        // one this server serves.
        StubServer.start(StubServer.DEFAULT_PORT);
        addMediaInfo(app);

        Intent start = new Intent("com.mivezo.songs.and.wallpapers.audio.action.START", null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, start).create();
        audio = audioController.get();
        // bindService calls with a matching intent get this instance's binder instead of a new
        // service. The player and the test then drive the same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, cache).create();
        AudioCacheService cacheService = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
    }

    /** What the device's media player would find in the tracks: the asset tones 1 s, the remote song 2 s. */
    static void addMediaInfo(Application app) throws IOException {
        // Asset tones are keyed by their start offset alone, so two tones are told apart only by
        // where they start in the asset data.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String player : PLAYERS) {
            String folder = player + "/playlist_" + (player.equals(PLAYERS[0]) ? 0 : 1);
            for (String tone : app.getAssets().list(folder)) {
                AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + tone);
                // 1000 ms long, and ready with no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
                afd.close();
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/song.wav"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Opens the player as the home screen does when its entry is tapped. */
    AndromoActivity open() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(index);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Cleared so later checks of started activities see only what the player starts.
        shadowOf(home).clearNextStartedActivities();
        return open(intent);
    }

    /** Opens the player by the given intent, such as the one of the playing notification. */
    AndromoActivity open(Intent intent) throws Exception {
        Class<? extends AndromoActivity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(AndromoActivity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        player = controller.get();
        settle();
        return player;
    }

    /**
     * Stops the player and the services, and forgets the cache maps and playlists kept in statics:
     * the local broadcasts and those statics outlive a test.
     */
    void close() {
        if (controller != null && !player.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        // Passing null unregisters each cache file name a test may have used, the empty one
        // included.
        for (String filename : new String[]{"", "audio_cache.dat", PLAYERS[0] + "_cache.dat", PLAYERS[1] + "_cache.dat"}) {
            AudioCacheService.registerCache(filename, null);
        }
        Audioplayer_1595338470_18241583fd_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595340150_b3c2dfe252_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs what the app started (playback, playlist manager and ringtone intents) until all is done. */
    void settle() throws Exception {
        // At most 100 rounds, so services that keep starting one another cannot hang a test.
        // Idling first lets posted work issue its starts before the queue is read.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String service = next.getComponent().getClassName();
            // Recorded as the simple class name, a space and the action, or "null" when there is
            // no action.
            handled.add(service.substring(service.lastIndexOf('.') + 1) + " " + next.getAction());
            if (service.equals(AudioService.class.getName())) {
                // startId grows with each start, as on a device, so a stopSelf with an older id
                // does not stop the service.
                audioController.withIntent(next).startCommand(0, ++startId);
            } else if (service.endsWith("_PlaylistManager") || service.equals(SetRingtoneService.class.getName())) {
                // These IntentServices run inline on this thread through onHandleIntent. That
                // method must be declared in the service class itself for getDeclaredMethod to
                // find it. Other services are only recorded, never run.
                IntentService intentService = (IntentService) Robolectric.buildService(
                        Class.forName(service).asSubclass(IntentService.class), next).create().get();
                intentService.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(intentService, next);
            }
        }
    }

    /** Idles the main looper until the condition holds, for what runs in the background. */
    void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Gives up after 10 s without failing, so callers must assert the condition themselves.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            settle();
        }
    }

    RecyclerView list() {
        RecyclerView recycler = player.findViewById(R.id.recycler);
        // Nothing lays out the list in the test. A fixed 480 x 2000 px pass binds the rows, and
        // row() finds only rows inside that area.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) throws Exception {
        player.findViewById(id).performClick();
        settle();
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    String[] array(String kind) {
        // For kind "titles" this reads the array named after the player plus "_track_titles". An
        // unknown kind fails in getStringArray.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    /** Long-presses a row and picks an entry of its context menu; what that starts is not run yet. */
    void contextMenu(int position, String entry) throws Exception {
        // The row's context menu shows as an AlertDialog whose list items are MenuItems. Entries
        // are matched by exact title.
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No " + entry);
    }
}
