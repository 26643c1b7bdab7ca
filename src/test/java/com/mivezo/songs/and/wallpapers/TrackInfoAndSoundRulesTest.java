/*
 * Tests for parsing a SHOUTcast-style status page into a Track and for ShoutcastInfoTask reporting
 * load results through a TrackCallback. They also check which of those results TrackLoadCallback
 * records in lastBadHtml, how TimeFormat renders times, and how SetRingtoneService stores each
 * kind of sound. The service test registers a LocalBroadcastManager receiver to collect the
 * success and error broadcasts, then reads the stored entries back through the content resolver.
 * The stub HTTP server is started once so that the remote URLs resolve.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The rules the track info and the sound setting rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndSoundRulesTest {
    /**
     * The service's action and extra names share this prefix; the receiver strips it to get short
     * action names such as RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivezo.songs.and.wallpapers.SetRingtoneService.";

    @BeforeClass
    public static void startServer() {
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Test
    public void aStatusPageGivesItsSevenFieldsAndAnyOtherPageNone() {
        // The station name contains commas, yet it comes back whole, so parse must keep everything
        // after the sixth comma as the name.
        Track track = ShoutcastInfoTask.parse("<html><body>3,1,5,100,4,128,Tones, Live, and More</body></html>");
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.streamStatus);
        assertEquals(5, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(4, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Tones, Live, and More", track.getStationName());
        // A page without the seven fields gives null, and so does a page whose numeric fields
        // include a non-number, such as the x here.
        assertNull(ShoutcastInfoTask.parse("<html><body>Not audio</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>1,1,x,100,4,128,Name</body></html>"));
    }

    @Test
    public void theStatusTaskSaysWhetherTheStreamsPageCouldBeRead() throws Exception {
        List<Object> results = new ArrayList<Object>();
        // Each run of the task calls both methods, the parse result first, so each run adds two
        // entries to results.
        TrackCallback callback = new TrackCallback() {
            @Override
            public void onTrackLoaded(Track track) {
                results.add(track != null ? track.getStationName() : null);
            }

            @Override
            public void onParseResult(String html, int result) {
                results.add(html + " " + result);
            }
        };
        // Expected here are result 0 and a station name equal to the stub's stream title.
        new ShoutcastInfoTask(callback).execute("http://localhost:8765/live");
        await(results, 2);
        // Nothing listens on port 1, so this run reports -1 and a null track.
        new ShoutcastInfoTask(callback).execute("http://localhost:1/live");
        await(results, 4);
        assertEquals(java.util.Arrays.asList("http://localhost:8765/live 0", "Stub Radio - Evening Tones",
                "http://localhost:1/live -1", null), results);
    }

    @Test
    public void onlyAPageThatCouldNotBeReadOrParsedIsNotAskedForAgain() {
        // The activity is only constructed, not set up, so no lifecycle methods run before the
        // callback uses it.
        Audioplayer_1595340150_b3c2dfe252 player = Robolectric.buildActivity(Audioplayer_1595340150_b3c2dfe252.class).get();
        TrackLoadCallback callback = new TrackLoadCallback(player, null);
        // A timeout and an OK result both leave lastBadHtml null; only not-loaded and not-parsed
        // results record the URL, each overwriting the last one.
        callback.onParseResult("http://a/live", ShoutcastInfoTask.RESULT_TIMED_OUT);
        callback.onParseResult("http://b/live", ShoutcastInfoTask.RESULT_OK);
        assertNull(player.lastBadHtml);
        callback.onParseResult("http://c/live", ShoutcastInfoTask.RESULT_NOT_LOADED);
        assertEquals("http://c/live", player.lastBadHtml);
        callback.onParseResult("http://d/live", ShoutcastInfoTask.RESULT_NOT_PARSED);
        assertEquals("http://d/live", player.lastBadHtml);
    }

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHourOn() {
        // A negative time shows as 0:00; 75999 ms truncates to 75 s, which is 1:15; 3661000 ms is
        // 1 h 1 min 1 s, so it gains an hours field.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:15", TimeFormat.format(75999));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }

    @Test
    public void eachKindOfSoundIsEnteredAsThatKindAndAFailureIsReported() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> reports = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The type extra reads as -1 if it is absent, which would make a missing extra
                // show in the assertion.
                reports.add(intent.getAction().substring(PREFIX.length()) + " " + intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem song = new AudioItem("http://localhost:8765/song.wav", "Server Song", "", null, null, null, AudioItem.Type.FILE);
        setSound(song, RingtoneManager.TYPE_NOTIFICATION);
        setSound(song, RingtoneManager.TYPE_ALARM);
        // The stub server answers gone.wav with 404, so this request should produce an error.
        setSound(new AudioItem("http://localhost:8765/gone.wav", "Gone", "", null, null, null, AudioItem.Type.FILE),
                RingtoneManager.TYPE_RINGTONE);
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper must be
        // idled before the reports are read.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // RingtoneManager's type constants are 1 for ringtone, 2 for notification and 4 for alarm.
        assertEquals(java.util.Arrays.asList("RINGTONE_SET 2", "RINGTONE_SET 4", "ERROR 1"), reports);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("1 0 Notifications", kind(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
        assertEquals("0 1 Alarms", kind(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    private static void setSound(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work runs synchronously
        // on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The entry's notification and alarm flags and its folder. */
    private static String kind(Uri uri) {
        // The flag columns read as 1 or 0, and the folder is the entry's relative path.
        try (Cursor entry = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                        MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            entry.moveToFirst();
            return entry.getInt(0) + " " + entry.getInt(1) + " " + entry.getString(2);
        }
    }

    /**
     * The loop polls every 20 ms for up to 10 s, idling the main looper so that callbacks posted
     * to it run. On timeout it returns quietly, and the assertion then fails on the shorter list.
     */
    private static void await(List<Object> results, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
