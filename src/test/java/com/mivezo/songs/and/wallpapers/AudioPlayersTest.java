/*
 * Runs each test twice, once per player index, through PlayerHarness, which opens a player
 * activity and exposes its list, its AudioService, its cache service and the actions it handled.
 * Tests tap rows and buttons and use the options and context menus, then check playback state, the
 * shown views, toasts, dialogs and started activities. Expected texts mostly come from the
 * harness's titles, descriptions and files arrays for the player under test.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the two audio players, each run from the home screen in both players. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Index 0 or 1 reaches the constructor and the harness; the name pattern shows it in test
        // names.
        return Arrays.asList(new Object[]{0}, new Object[]{1});
    }

    private final int index;
    private PlayerHarness h;
    private String[] titles;

    public AudioPlayersTest(int index) {
        this.index = index;
    }

    @Before
    public void setUp() throws Exception {
        h = new PlayerHarness(index);
        titles = h.array("titles");
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void theTrackListIsExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        h.open();
        // Six rows once the list is expanded; row 5 shows both a title and a description.
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertEquals("Episode Two: High E", text(h.row(5), R.id.row_title));
        assertEquals("A one second tone in E.", text(h.row(5), R.id.row_description));
        // The expanded list is saved as the player's name plus _playlist.json in the app's files
        // directory.
        assertTrue(new File(h.app.getFilesDir(), h.name + "_playlist.json").exists());

        h.controller.pause().stop().destroy();
        // Cleared so only the second start's actions count: it must load the saved list and not
        // expand it again.
        h.handled.clear();
        h.open();
        assertEquals(6, h.list().getAdapter().getItemCount());
        assertTrue(h.handled.toString(), h.handled.toString().contains("action.LOAD"));
        assertFalse(h.handled.toString().contains("action.EXPAND"));
    }

    @Test
    public void connectingToTheCacheResetsADownloadWhoseFileIsGone() throws Exception {
        h.open();
        AudioCacheService cache = h.cacheController.get();
        String song = "http://localhost:8765/song.wav";
        // Marks the song downloaded while no file for it exists; opening the player again must
        // reset it to NONE.
        cache.setState(song, CacheItem.CacheState.DOWNLOADED);
        h.controller.pause().stop().destroy();
        h.open();
        h.await(() -> cache.getItem(song).state == CacheItem.CacheState.NONE);
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(song).state);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        h.open();
        h.row(1).performClick();
        h.settle();
        assertPlaying(1);
        // Only the playing row shows a state icon.
        assertNotNull(((ImageView) h.row(1).findViewById(R.id.row_state)).getDrawable());
        assertNull(((ImageView) h.row(0).findViewById(R.id.row_state)).getDrawable());
    }

    @Test
    public void playPausePreviousAndNext() throws Exception {
        h.open();
        h.row(0).performClick();
        h.click(R.id.pause);
        // After pause the play button shows and the pause button is gone, and the reverse after
        // play.
        assertTrue(h.audio.isPaused());
        assertEquals(View.VISIBLE, h.player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, h.player.findViewById(R.id.pause).getVisibility());
        h.click(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, h.player.findViewById(R.id.pause).getVisibility());
        h.click(R.id.next);
        assertPlaying(1);
        h.click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void theSeekBarAndTimesFollowAndMoveThePlayback() throws Exception {
        h.open();
        h.row(2).performClick();
        h.settle();
        SeekBar seekBar = h.player.findViewById(R.id.seekbar);
        // Track 2 lasts 2000 ms, which TimeFormat shows as 0:02.
        assertEquals(2000, seekBar.getMax());
        assertEquals("0:02", h.text(R.id.time_total));
        // Called with fromUser true, as a drag would, so the player seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        h.settle();
        assertEquals(1500, h.audio.getCurrentPosition());
        assertEquals(1500, seekBar.getProgress());
        // 1500 ms shows as 0:01, because TimeFormat drops the part below a whole second.
        assertEquals("0:01", h.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByTheIndicatorsAndTheMenu() throws Exception {
        h.open();
        List<String> toasts = new ArrayList<String>();
        // Shuffle toggles on then off; repeat then cycles through current song, all songs and off,
        // each change with its own toast.
        h.click(R.id.indicator_shuffle);
        toasts.add(ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        h.click(R.id.indicator_shuffle);
        toasts.add(ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            h.click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Repeating the current song",
                "Repeating all songs", "Repeat is off"), toasts);

        ShadowActivity activity = shadowOf(h.player);
        // The menu items set the same modes as the indicators.
        activity.clickMenuItem(R.id.shuffle_mode_on);
        activity.clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        Menu menu = activity.getOptionsMenu();
        // Called by hand so the checked states are read after the modes just set.
        h.player.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsTheListAgainWhileItsProgressShows() throws Exception {
        h.open();
        h.row(1).performClick();
        h.settle();
        h.handled.clear();
        Menu menu = shadowOf(h.player).getOptionsMenu();
        shadowOf(h.player).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the list is expanded again, and
        // collapses once that is done.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        h.settle();
        // EXPAND must be the first action handled after the refresh.
        assertTrue(h.handled.toString(), h.handled.get(0).endsWith("action.EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, h.list().getAdapter().getItemCount());
        // Track 1 stays current and marked after the list is rebuilt.
        assertMarkedAndNextFollows(1);
    }

    @Test
    public void reopeningFromTheNotificationKeepsThePlayingTrack() throws Exception {
        h.open();
        h.row(1).performClick();
        h.settle();
        // The intent saved in the foreground notification's content intent is the one that reopens
        // the player.
        Intent open = shadowOf(shadowOf(h.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        h.controller.pause().stop().destroy();
        h.open(open);
        assertMarkedAndNextFollows(1);
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARow() throws Exception {
        h.open();
        h.row(2).performClick();
        h.settle();
        shadowOf(h.player).clickMenuItem(R.id.share);
        // Sharing the playing track from the options menu adds its address; sharing row 0 from its
        // menu gives only the title.
        assertEquals("Listening to " + titles[2] + " http://localhost:8765/song.wav", shared());
        h.contextMenu(0, "Share");
        assertEquals("Listening to " + titles[0], shared());
    }

    @Test
    public void showsTrackInfoForAnAssetARemoteTrackAndTheLiveStream() throws Exception {
        // Only the remote song gets an artist tag, so track 2 has one and asset track 0 has none.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/song.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
        h.open();
        String[] descriptions = h.array("descriptions");

        Dialog info = trackInfo(0);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
        // With no artist tag the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        info = trackInfo(2);
        assertEquals(titles[2], text(info, R.id.title_text));
        assertEquals("Stub Band", text(info, R.id.artist_text));

        info = trackInfo(3);
        String sep = System.getProperty("line.separator");
        // Track 3 is the live stream: the station's name follows its title after a blank line, and
        // the status text starts with the on-air line and ends with the bitrate.
        assertEquals(titles[3] + sep + sep + "Stub Radio - Evening Tones", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is on the air" + sep + "Listeners: "));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        h.open();
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Background tasks are collected instead of run, so the dialog can be cancelled while its
        // lookup is still waiting.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        h.contextMenu(3, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        h.settle();
        // The lookup runs only after the cancel; its result must not bring up a dialog.
        lookups.get(0).run();
        h.settle();
        assertFalse(progress.isShowing());
        // No newer dialog appeared after the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageRequests() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied first, so confirming the ringtone sends the player to
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        h.open();
        h.contextMenu(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        ShadowActivity.IntentForResult settings = shadowOf(h.player).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is allowed before the result comes back; the player then asks for storage
        // permission, granted here by hand.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(h.player).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(h.player).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        h.settle();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = h.app.getContentResolver().openInputStream(ringtone);
             InputStream track = h.app.getAssets().open(h.name + "/playlist_" + index + "/" + h.array("files")[0])) {
            // The ringtone copy has as many bytes available as the asset track it was made from.
            assertEquals(track.available(), copy.available());
        }
    }

    @Test
    public void liveStreamsAndMissingStorageGiveErrorToasts() throws Exception {
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.open();
        h.contextMenu(0, "Set as notification sound");
        // Storage is not yet mounted, so this request fails on storage.
        assertEquals("Unable to set the notification sound: no storage is mounted", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        h.contextMenu(3, "Set as alarm sound");
        assertEquals("A live stream cannot be set as your alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither request reached SetRingtoneService.
        assertFalse(h.handled.toString().contains("SetRingtoneService"));
    }

    private void assertPlaying(int track) {
        assertTrue(h.audio.isPlaying());
        assertEquals(titles[track], h.audio.getCurrentItem().title);
        assertEquals(titles[track], h.text(R.id.track_title));
    }

    /** The playing row is marked, the others not, and Next plays the track after it. */
    private void assertMarkedAndNextFollows(int track) throws Exception {
        assertPlaying(track);
        // Only the first three rows are checked.
        for (int row = 0; row < 3; row++) {
            assertEquals("row " + row, row == track, ((ImageView) h.row(row).findViewById(R.id.row_state)).getDrawable() != null);
        }
        h.click(R.id.next);
        assertPlaying(track + 1);
    }

    private Dialog trackInfo(int row) throws Exception {
        h.contextMenu(row, "Track info");
        // The progress dialog shows first, and the info AlertDialog follows once the lookup
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        h.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.settle();
        // Robolectric prepares a managed dialog only when it creates it, a device on each show.
        h.player.removeDialog(2);
        return info;
    }

    private String shared() {
        Intent send = shadowOf(h.player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String mode(String key) {
        // The playlist modes are kept in the preferences named after AudioActivity.
        return h.app.getSharedPreferences("com.mivezo.songs.and.wallpapers.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op of this app's uid, which decides whether the player must
        // ask for that access.
        h.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), h.app.getPackageName(), mode);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Dialog parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
