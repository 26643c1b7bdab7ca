/*
 * Robolectric tests of the photo detail screen, reached by tapping the first photo of a gallery
 * list opened from home. The helpers find the page on show by its user-visible hint, read its
 * views, and move the pager with a fake drag followed by idling the main looper. The tests cover
 * four things: swiping through the titles, and the caption toggle in the options menu holding
 * across pages and across recreation. They also cover sharing a byte-identical copy through a
 * FileProvider URI, and the wallpaper fallback with a toast that waits for the change broadcast.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The three detail screens, each opened by a tap on its index screen, opened from home. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * The fragment manager can also hold neighbouring pages kept alive by the pager, so the page
     * on show is the first fragment whose user-visible hint is set. Returns null when none is set,
     * and callers that read its view then fail.
     */
    static PhotoViewerFragment currentPage(Activity detail) {
        for (Fragment fragment : ((FragmentActivity) detail).getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return (PhotoViewerFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Expects the page's view to be created and the id to name a TextView; otherwise this throws.
     */
    static String text(PhotoViewerFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Callers compare the result with View.VISIBLE or View.GONE.
     */
    static int captionVisibility(PhotoViewerFragment page) {
        return page.getView().findViewById(R.id.photo_caption_panel).getVisibility();
    }

    /** Taps the first photo of the gallery listed at the home position and returns the intent it starts. */
    static Intent tapFirstPhoto(int homePosition) throws Exception {
        // Child 0 is the first laid-out row. getNextStartedActivity hands back the recorded intent
        // without launching it, so each test starts the detail screen itself.
        Activity index = PhotoGalleryTest.openFromHome(homePosition);
        ((RecyclerView) index.findViewById(R.id.recycler)).getChildAt(0).performClick();
        return shadowOf(index).getNextStartedActivity();
    }

    static void swipeToNextPage(PhotoViewPager pager) {
        pager.beginFakeDrag();
        // A negative offset moves the content left, which advances the pager. Sixty percent of the
        // width is past the halfway point, so on release it snaps forward; at 480 px wide the drag
        // is -288 px.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // The pager settles on the page as the frames after the drag are drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll is called by hand because nothing draws frames here. The idle before it
        // has moved the clock far enough for the scroller to finish.
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void swipePagesThroughThePhotos() throws Exception {
        // Home position 3 opens the gallery whose titles come from GALLERIES[1]. The loop starts
        // at 1, so each swipe must advance exactly one page; a gallery of N photos takes N-1
        // swipes to reach page N-1.
        Activity detail = PhotoGalleryTest.start(tapFirstPhoto(3));
        PhotoViewPager pager = detail.findViewById(R.id.pager);
        String[] titles = PhotoGalleryTest.array(PhotoGalleryTest.GALLERIES[1], "photo_titles");
        for (int i = 1; i < titles.length; i++) {
            swipeToNextPage(pager);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], text(currentPage(detail), R.id.photo_title));
        }
    }

    @Test
    public void captionsToggleFromTheOptionsMenu() throws Exception {
        Activity detail = PhotoGalleryTest.start(tapFirstPhoto(4));
        // The RoboMenu is filled only to check that the three items exist; the clicks below go
        // through the activity's shadow.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.captions));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));

        assertEquals(View.VISIBLE, captionVisibility(currentPage(detail)));
        shadowOf(detail).clickMenuItem(R.id.captions);
        assertEquals(View.GONE, captionVisibility(currentPage(detail)));
        PhotoViewPager pager = detail.findViewById(R.id.pager);
        // Two swipes land on a page further along than the one shown at the toggle, so the hidden
        // state must carry over rather than stay on one page.
        swipeToNextPage(pager);
        swipeToNextPage(pager);
        assertEquals(View.GONE, captionVisibility(currentPage(detail)));
        shadowOf(detail).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, captionVisibility(currentPage(detail)));
    }

    @Test
    public void captionStateIsKeptAcrossRecreation() throws Exception {
        Intent intent = tapFirstPhoto(3);
        // The activity is built straight from the intent's class so the controller can recreate
        // it; setup runs it up to resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        // recreate destroys and rebuilds the activity, so the hidden captions must come back from
        // saved state.
        controller.recreate();
        Activity detail = controller.get();
        assertEquals(View.GONE, captionVisibility(currentPage(detail)));
        swipeToNextPage((PhotoViewPager) detail.findViewById(R.id.pager));
        assertEquals(View.GONE, captionVisibility(currentPage(detail)));
    }

    @Test
    public void shareFromTheOptionsMenuHandsAFileProviderUriOfACopy() throws Exception {
        // Home position 2 opens the gallery under GALLERIES[0], where the helper looks up
        // sunset.jpg.
        Activity detail = PhotoGalleryTest.start(tapFirstPhoto(2));
        shadowOf(detail).clickMenuItem(R.id.share);
        assertSharesACopyOf(detail, "sunset.jpg");
        // The photo's long-press menu shares the same way.
        PhotoGalleryTest.pickContextMenuItem(currentPage(detail).getView().findViewById(R.id.photo), "Share");
        assertSharesACopyOf(detail, "sunset.jpg");
    }

    private static void assertSharesACopyOf(Activity detail, String file) throws Exception {
        // Each call takes the next recorded start, so the second check sees the context-menu share
        // and not the menu one again.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Without the read grant, the app picked in the chooser could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivezo.songs.and.wallpapers.provider", stream.getAuthority());
        // The bytes read back through the URI must equal the asset's, which shows that a full copy
        // is served.
        assertArrayEquals(PhotoGalleryTest.asset(PhotoGalleryTest.GALLERIES[0] + file), PhotoGalleryTest.read(stream));
    }

    @Test
    public void wallpaperFromTheOptionsMenuGoesToWallpaperManagerWhereNoChooserHandlesItThenToasts() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoGalleryTest.LegacyMediaStore.install();
        // With activity checking on, starting an intent that no activity resolves throws. The app
        // therefore finds no wallpaper chooser and falls back to WallpaperManager.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity detail = PhotoGalleryTest.start(tapFirstPhoto(4));
        shadowOf(detail).clickMenuItem(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // No toast yet: the success message waits for the wallpaper-changed broadcast sent below.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The device tells of the change as it does after setStream.
        detail.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // Idling delivers the broadcast to the app's receiver, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detail.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
