/*
 * Opens each of the three photo galleries from the home list and checks its thumbnails, its detail
 * pager, sharing through the asset content provider, and exporting a photo as wallpaper behind the
 * storage permission. The static helpers open screens by the same intents that the home screen
 * sends, wait on the image loader, read resource arrays by gallery prefix, and act out context
 * menus and permission answers. LegacyMediaStore takes the place of the media store provider
 * during the wallpaper test and records every exported path. GALLERIES and HOME_POSITIONS are
 * parallel, so index g pairs a list position with that gallery's asset folder.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The three photo index screens, each opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /** The galleries' positions on the home screen, their asset folders and array prefixes. */
    static final int[] HOME_POSITIONS = {2, 3, 4};
    /**
     * Each folder ends in '/', so file names append directly; the part before the first '/' is the
     * gallery's resource array prefix.
     */
    static final String[] GALLERIES = {"Photogallery_1595338436_b2436223c8/gallery_3/",
            "Photogallery_1595338437_6a24225dab/gallery_2/", "Photogallery_1595338439_8a3f1d6747/gallery_4/"};

    static Activity openFromHome(int position) throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(position);
        // Builds the started activity from the intent that the home screen sent, so the gallery
        // gets the same extras as in the app.
        return start(shadowOf(home).getNextStartedActivity());
    }

    static Activity start(Intent intent) throws Exception {
        // Loads the class named by the intent's component and takes it through create, start and
        // resume with setup.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the image loader's thread has handed the view its image. */
    static void awaitImage(ImageView view) throws InterruptedException {
        // Tries at most 500 times with 10 ms sleeps, about 5 s; sleeping lets the loader thread
        // run, and idle runs what it posted. On timeout it returns quietly, and the caller's null
        // check fails.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String[] array(String gallery, String name) {
        // For "Photogallery_1595338437_6a24225dab/gallery_2/" and "photo_files", this looks up the
        // array Photogallery_1595338437_6a24225dab_photo_files; an unknown name gives id 0, and
        // getStringArray then throws.
        String prefix = gallery.substring(0, gallery.indexOf('/'));
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(prefix + "_" + name, "array", RuntimeEnvironment.getApplication().getPackageName());
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static void longPressMenu(RecyclerView recycler, int position, String title) {
        // A child index equals the adapter position only because every item is laid out, which the
        // thumbnail test asserts through getChildCount.
        pickContextMenuItem(recycler.getChildAt(position), title);
    }

    /** Long-presses the view and picks the context menu's item with that title. */
    static void pickContextMenuItem(View view, String title) {
        view.performLongClick();
        // The context menu appears as an AlertDialog whose list holds the items; items are matched
        // by their text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        fail("no context menu item " + title);
    }

    /** Answers the storage permission request the screen made, as the user and the device do. */
    static void answerStorageRequest(Activity activity, int result) {
        // The permission request appears first in the started-activity list and is consumed there.
        // The loop then skips other for-result starts until it reaches the request, to get its
        // request code.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The screen must ask for write storage only.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
        // Granting only on PERMISSION_GRANTED keeps later permission checks by the screen in line
        // with the result it is given.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // Delivers the answer with the screen's own request code, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, permissions, new int[]{result});
    }

    /**
     * The device's media store as an app of target SDK 28 meets it: it takes a file by its _data
     * path (Robolectric's own media store refuses that, as it does for newer apps).
     */
    static final class LegacyMediaStore extends ContentProvider {
        /**
         * A path at index i has media id i + 1.
         */
        final List<String> paths = new ArrayList<>();

        static LegacyMediaStore install() {
            LegacyMediaStore store = new LegacyMediaStore();
            // Replaces the provider that the resolver uses for the media store authority, so
            // exports land in this instance.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
            return store;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            // Only the first selection argument is read, as a _data path; a known path gives one
            // row with its id, and an unknown path gives an empty cursor.
            if (paths.contains(selectionArgs[0])) {
                cursor.addRow(new Object[]{paths.indexOf(selectionArgs[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Ids count from 1 by insert order, so the first export gets id 1 and the second id 2.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static File exportedWallpaper() {
        // This is where the first export lands; later exports take numbered names in the same
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mivezo Songs and Wallpapers/wallpaper.jpg");
    }

    @Test
    public void eachGalleryShowsItsPhotosAsThumbnails() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            RecyclerView recycler = openFromHome(HOME_POSITIONS[g]).findViewById(R.id.recycler);
            assertTrue(recycler instanceof DetachingRecyclerView);
            assertTrue(recycler.getLayoutManager() instanceof ColumnGridLayoutManager);
            int count = array(GALLERIES[g], "photo_index_files").length;
            assertEquals(count, recycler.getAdapter().getItemCount());
            // Every item has a laid-out child, which longPressMenu relies on.
            assertEquals(count, recycler.getChildCount());
            for (int i = 0; i < count; i++) {
                ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
                awaitImage(thumbnail);
                assertTrue(thumbnail.getDrawable() != null);
                assertNull(thumbnail.getTag());
            }
        }
    }

    @Test
    public void tapOpensTheDetailPagerAtThatPhoto() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            Activity index = openFromHome(HOME_POSITIONS[g]);
            ((RecyclerView) index.findViewById(R.id.recycler)).getChildAt(2).performClick();
            Intent intent = shadowOf(index).getNextStartedActivity();
            // The detail screen's class name is the index class name plus "_Content".
            assertEquals(index.getClass().getName() + "_Content", intent.getComponent().getClassName());
            Activity detail = start(intent);
            // The pager opens at the tapped position, 2, and its title and caption come from the
            // same position in the gallery's arrays.
            assertEquals(2, ((PhotoViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
            PhotoViewerFragment page = PhotoViewerTest.currentPage(detail);
            assertEquals(array(GALLERIES[g], "photo_titles")[2], PhotoViewerTest.text(page, R.id.photo_title));
            assertEquals(array(GALLERIES[g], "photo_captions")[2], PhotoViewerTest.text(page, R.id.photo_caption));
            ImageView photo = page.getView().findViewById(R.id.photo);
            awaitImage(photo);
            assertTrue(photo.getDrawable() != null);
        }
    }

    @Test
    public void longPressShareHandsAnAssetProviderUriThatOpensToThePhoto() throws Exception {
        for (int g = 0; g < GALLERIES.length; g++) {
            Activity index = openFromHome(HOME_POSITIONS[g]);
            longPressMenu((RecyclerView) index.findViewById(R.id.recycler), 1, "Share");
            Intent chooser = shadowOf(index).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
            String path = GALLERIES[g] + array(GALLERIES[g], "photo_files")[1];
            // The URI is the provider's authority followed by the asset path, for example
            // GALLERIES[g] + the second photo file.
            assertEquals("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + path, stream.toString());
            // Reading the URI yields exactly the asset's bytes.
            assertArrayEquals(asset(path), read(stream));
            assertEquals("image/jpeg", RuntimeEnvironment.getApplication().getContentResolver().getType(stream));
        }
    }

    @Test
    public void longPressWallpaperAsksForStorageWithItsRationaleThenOffersTheSetAsChooser() throws Exception {
        // With a rationale wanted, the screen first shows its explanation dialog before it asks
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Installed once, outside the loop, so ids keep counting across galleries and the export
        // in round g gets id g + 1.
        LegacyMediaStore mediaStore = LegacyMediaStore.install();
        for (int g = 0; g < GALLERIES.length; g++) {
            // Each round starts with the permission denied again, because the previous round
            // granted it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity index = openFromHome(HOME_POSITIONS[g]);
            longPressMenu((RecyclerView) index.findViewById(R.id.recycler), 1, "Set as wallpaper");
            android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(index.getString(R.string.file_save_permission_request), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work that the positive button posted, which issues the permission request.
            shadowOf(Looper.getMainLooper()).idle();
            answerStorageRequest(index, PackageManager.PERMISSION_GRANTED);

            Intent chooser = shadowOf(index).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
            // The chooser's ATTACH_DATA intent points at the media store row of this export.
            assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, g + 1), setAs.getData());
            // Each export takes the next free name: wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg.
            File exported = new File(exportedWallpaper().getParent(), "wallpaper" + (g == 0 ? "" : g) + ".jpg");
            assertEquals(exported.getPath(), mediaStore.paths.get(g));
            assertArrayEquals(asset(GALLERIES[g] + array(GALLERIES[g], "photo_files")[1]), Files.readAllBytes(exported.toPath()));
        }
    }

    @Test
    public void storagePermissionDeniedSetsNoWallpaper() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Position 3 opens the second gallery.
        Activity index = openFromHome(3);
        RecyclerView recycler = index.findViewById(R.id.recycler);
        longPressMenu(recycler, 0, "Set as wallpaper");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the rationale sends no permission request and starts nothing.
        assertNull(shadowOf(index).getNextStartedActivity());

        // Without a rationale the request goes out directly; denying it starts no chooser and
        // writes no file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        longPressMenu(recycler, 0, "Set as wallpaper");
        answerStorageRequest(index, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(index).getNextStartedActivity());
        assertFalse(exportedWallpaper().exists());
    }

    @Test
    public void assetProviderRefusesAMissingAsset() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri missing = Uri.parse("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + GALLERIES[0] + "missing.jpg");
        try {
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            // A missing asset fails with FileNotFoundException, and its message names the URI.
            assertEquals("Unable to open file " + missing, e.getMessage());
        }
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            // Querying a missing asset returns a cursor without a SIZE column.
            assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        }
        Uri present = Uri.parse("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + GALLERIES[0] + "ocean.jpg");
        try (Cursor cursor = resolver.query(present, null, null, null, null)) {
            cursor.moveToFirst();
            // For a present asset, SIZE is the asset's byte length and DISPLAY_NAME is the last
            // segment of the URI's path.
            assertEquals(asset(GALLERIES[0] + "ocean.jpg").length, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            assertEquals("ocean.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
    }
}
