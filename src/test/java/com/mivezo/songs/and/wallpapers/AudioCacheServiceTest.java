/*
 * Drives AudioCacheService against a local StubServer: each test creates and binds a fresh
 * service, sends it intents or binder calls, then runs started services and the main looper until
 * an expected local broadcast arrives. Broadcasts of the AudioCache names are collected in order
 * of arrival. Each started worker service is created once per class and reused, while any other
 * started service is only recorded. After each test the service and workers are destroyed and the
 * static cache registry is cleared, so no map carries over to the next test.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/**
 * AudioCacheService as the players use it, by its intents and its binder. The test plays the
 * system's part: each service the cache service starts is run with the intent it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String SONG = "http://localhost:8765/song.wav";
    /**
     * Every action, extra and broadcast name is this prefix plus a suffix.
     */
    static final String PREFIX = "com.mivezo.songs.and.wallpapers.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that are not cache workers, such as the player's, kept for assertions.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * One controller per worker class name, so later starts reach the same instance, as they would
     * on a device.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Shared counter so every startCommand gets a new start id.
     */
    private int startId;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; all tests share the server.
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter holds the default category, so broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bindService();
    }

    private void bindService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is taken from its binder, so binder calls and the controller's intents reach
        // one instance.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        stopServices();
    }

    /** Ends the services, and forgets the cache maps, kept in a static registry in a process. */
    private void stopServices() {
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        workers.clear();
        // Clears each name a test may have registered, the empty one included.
        for (String filename : new String[] {"", "audio_cache.dat", "old_cache.dat", "other_cache.dat"}) {
            AudioCacheService.registerCache(filename, null);
        }
    }

    private void startCacheService(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra." + extra, value);
        // Delivered as a start command, as the system would deliver the intent, not as a binder
        // call.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the services the app asked for, the app's own, as the system would. */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue; services started while a worker runs are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            ServiceController<? extends Service> worker = workers.get(className);
            if (worker == null) {
                // Only the four cache workers are run, matched by the class name in the intent's
                // component.
                for (Class<? extends Service> workerClass : List.of(FileDownloader.class, AudioCacheLoader.class,
                        AudioCacheSaver.class, AudioCacheUpdater.class)) {
                    if (workerClass.getName().equals(className)) {
                        worker = Robolectric.buildService(workerClass).create();
                        workers.put(className, worker);
                    }
                }
            }
            if (worker != null) {
                worker.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
        }
    }

    private Intent received(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)
                    && (extra == null || value.equals(intent.getStringExtra(PREFIX + "extra." + extra)))) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started services and the main thread until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 15-second limit in all; the failure message lists every broadcast seen so far.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what + " after " + broadcasts, System.currentTimeMillis() < end);
            runStartedServices();
            // Idling the main looper delivers pending local broadcasts and main-thread callbacks;
            // the short sleep lets work on other threads go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Intent await(String name, String extra, String value) throws InterruptedException {
        // Searched again after the wait, because the condition only yields a boolean.
        waitFor(name, () -> received(name, extra, value) != null);
        return received(name, extra, value);
    }

    private File downloadSong() throws InterruptedException {
        // The request must be accepted; the file's path then comes from the DOWNLOADED broadcast
        // for this URI.
        assertTrue(service.downloadFile(SONG));
        return new File(await("DOWNLOADED", "FROM_URI", SONG).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void downloadIntentWritesTheTrackCachesItAndPlaysIt() throws Exception {
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", SONG);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        // After the download the cache service starts this AudioService intent, which
        // runStartedServices records in otherServices.
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, ++startId);

        // Checked straight after the start command: the service is already in the foreground with
        // the downloading notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));

        File file = new File(await("DOWNLOADED", "FROM_URI", SONG).getStringExtra(PREFIX + "extra.TO_PATH"));
        // The whole served file was written, into the audio_cache directory of the app's files.
        assertEquals(16044, file.length());
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        CacheItem item = service.getItem(SONG);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getPath(), service.getFilePath(item.cacheId));
        // Runs the autoplay start, which is not a cache worker and so is recorded, and by then the
        // foreground state has ended.
        runStartedServices();
        assertEquals(PREFIX + "audio.action.PLAY", otherServices.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondRequestFindsTheTrackAlreadyInCache() throws Exception {
        File file = downloadSong();
        runStartedServices();

        // A second request for the cached URI is answered with ALREADY_IN_CACHE after one idle of
        // the main looper, and starts no worker.
        assertTrue(service.downloadFile(SONG));
        shadowOf(Looper.getMainLooper()).idle();
        Intent already = received("ALREADY_IN_CACHE", "FROM_URI", SONG);
        assertEquals(file.getPath(), already.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
        assertNull(shadowOf(app).getNextStartedService());
        // nothing is downloading, so no download notification stays up
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndItsNotification() throws Exception {
        String live = "http://localhost:8765/live";
        service.downloadFile(live);
        await("DOWNLOADING", "FROM_URI", live);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a progress above 0, so the cancel reaches a download that is running.
        waitFor("progress", () -> shadowOf(manager).getNotification(R.id.audio_download_notification) != null
                && shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        String path = service.getFilePath(live);
        // The progress notification names the file being written.
        assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));

        service.cancelDownload(live);
        await("STATUS_CHANGE", "STATUS", "CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(live).state);
        assertFalse(new File(path).exists());
        // Neither the target file nor its .part file may remain after the cancel.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anUnreachableServerOrAnHtmlAnswerGivesAnError() throws Exception {
        int unusedPort;
        // Port 0 makes the system pick a free port; the socket is closed at once, so nothing
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            unusedPort = socket.getLocalPort();
        }
        for (String url : new String[] {"http://localhost:" + unusedPort + "/song.wav", "http://localhost:8765/page.html"}) {
            // Cleared for each URL, so await finds this URL's ERROR and not the previous one.
            broadcasts.clear();
            service.downloadFile(url);
            Intent error = await("ERROR", null, null);
            assertEquals("Unable to download " + url, error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.getItem(url).cached);
            // A failed download leaves no file at the path the map gave the URI.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void deleteIntentRemovesTheFile() throws Exception {
        File file = downloadSong();

        startCacheService("DELETE", "FROM_URI", SONG);
        // The DELETED broadcast names the path of the removed file.
        assertEquals(file.getPath(), await("DELETED", "FROM_URI", SONG).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
    }

    @Test
    public void theSavedCacheIsLoadedBackAndAnOldCacheFileMergedIntoIt() throws Exception {
        // the player selects the shared cache file, which does not exist yet
        service.switchActiveFile("audio_cache.dat");
        // Loading a cache file that does not exist yet ends in an ERROR broadcast.
        await("ERROR", null, null);
        File song = downloadSong();
        // a finished download saves the active file
        await("SAVED", "FILENAME", "audio_cache.dat");
        broadcasts.clear();
        service.setItemProgress(SONG, 1500);
        // Sent with an empty FILENAME; the SAVED broadcast still names the active file.
        startCacheService("SAVE_CACHE", "FILENAME", "");
        // a change made while the save runs is still to be saved after it
        Thread.sleep(5);
        service.setState(SONG, CacheItem.CacheState.READY);
        await("SAVED", "FILENAME", "audio_cache.dat");
        broadcasts.clear();
        Intent ifChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // With ONLY_IF_CHANGED the save still runs, since the READY state set during the last save
        // is still unsaved.
        controller.withIntent(ifChanged.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true)).startCommand(0, ++startId);
        await("SAVED", "FILENAME", "audio_cache.dat");
        // an old cache file of a player, as the saver writes it
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://localhost:8765/episode1.wav", CacheItem.CacheState.QUEUED);
        // Written directly by AudioCacheMap, as a separate file to merge later.
        old.write(app, "old_cache.dat");

        // the app starts again
        controller.destroy();
        // stopServices also clears the registry, so after the restart the maps must be read back
        // from disk.
        stopServices();
        bindService();
        // a track queued before the player has chosen its cache file is kept in the loaded cache
        service.setState("http://localhost:8765/episode2.wav", CacheItem.CacheState.QUEUED);
        service.switchActiveFile("audio_cache.dat");
        await("LOADED", "FILENAME", "audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://localhost:8765/episode2.wav").state);
        assertTrue(service.isCached(SONG));
        assertEquals(song.getPath(), service.getFilePath(SONG));
        // The progress set before the save survives the reload.
        assertEquals(1500, service.getItem(SONG).progress);

        // Merges old_cache.dat into the active map; the file is deleted afterwards, which is why
        // its removal is awaited apart from LOADED.
        service.loadAndMergeDelete("old_cache.dat");
        await("LOADED", "FILENAME", "old_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://localhost:8765/episode1.wav").state);
        assertTrue(service.isCached(SONG));
        waitFor("old file deleted", () -> !app.getFileStreamPath("old_cache.dat").exists());
        // the merged file is not asked for again
        service.loadAndMergeDelete("old_cache.dat");
        // Nothing is started for the second request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMissingCacheFileIsAnErrorToLoadAndOnlyFlaggedToMerge() throws Exception {
        // A missing file given to LOAD_CACHE gives an ERROR broadcast.
        startCacheService("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        await("ERROR", null, null);
        service.loadAndMergeDelete("old_cache.dat");
        // A missing merge file only sets a notfound_ flag in the AudioCacheService preferences,
        // with no broadcast of its own: the single broadcast counted is the load's ERROR.
        waitFor("flag", () -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old_cache.dat", false));
        assertEquals(1, broadcasts.size());
        service.loadAndMergeDelete("old_cache.dat");
        // The flag stops a later request from starting anything.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsStoredThroughTheUpdater() throws Exception {
        service.switchActiveFile("other_cache.dat");
        service.downloadFile(SONG);
        // the player switches files before the download has run
        service.switchActiveFile("audio_cache.dat");
        File file = new File(await("DOWNLOADED", "FROM_URI", SONG).getStringExtra(PREFIX + "extra.TO_PATH"));

        // The active map is now audio_cache.dat, which never held SONG; the finished item went to
        // other_cache.dat through AudioCacheUpdater and is read back from disk.
        assertFalse(service.hasItem(SONG));
        assertNotNull(workers.get(AudioCacheUpdater.class.getName()));
        AudioCacheMap other = AudioCacheMap.read(app, "other_cache.dat");
        assertTrue(other.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(SONG));
        assertEquals(file.getPath(), other.getFilePath(SONG));
        assertTrue(file.exists());
    }
}
