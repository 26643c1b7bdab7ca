/*
 * Shows a swipeable gallery of photos bundled as app assets, one fragment per page, with a caption
 * toggle, sharing, and setting a photo as wallpaper. A FragmentStatePagerAdapter reads parallel
 * file, title and caption string arrays by page index. The activity keeps weak references to the
 * fragments the adapter hands out, so the caption visibility held in captionsShown, which is saved
 * across recreation, can be pushed to every live page. Sharing copies the current asset into
 * private storage and exposes it through a FileProvider URI. Setting a wallpaper first passes a
 * storage-permission check, then either streams the asset into WallpaperManager or exports it to
 * the public Pictures folder, resolves a MediaStore URI and opens an attach-data chooser. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy reports success while
 * wallpaperSetPending is set.
 */
package com.mivezo.songs.and.wallpapers;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs as a detail-only screen: isDetailActivity returns true, the toolbar is forced on, and the
 * detail style is switched to its pinned form.
 */
public class Photogallery_1595338436_b2436223c8_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    // The ViewPager is our main content object - we store it to allow
    // easy reference in our click handlers. The pagerAdapter reference
    // is used to quickly access fragment instances.
    PhotoViewPager viewPager;
    /**
     * Created in onCreate; the caption toggle in onOptionsItemSelected reads its fragmentRefs map
     * directly.
     */
    GalleryPagerAdapter pagerAdapter;

    /**
     * One resolver shared by every instance of this activity, used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra rather than the
     * first page.
     */
    private boolean useIntentIndex = true;

    /**
     * Feature switches fixed per instance; wallpaperEnabled is false when AppFlags reports
     * wallpaper disabled. Each switch hides the matching menu and context-menu entries and also
     * gates the code path behind them.
     */
    private boolean wallpaperEnabled = !AppFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;

    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();

    /**
     * Set just before a wallpaper is written through WallpaperManager and cleared on IOException.
     * WallpaperChangedReceiver also clears it after its success toast, so the toast appears only
     * for a change this activity started.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Caption visibility shared by all pages. It starts from captionsEnabled, is replaced from the
     * "CaptionState" saved-state key (default true) and is written back in onSaveInstanceState.
     */
    private boolean captionsShown = captionsEnabled;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps the two unpinned detail styles from the base class to their pinned counterparts and
     * keeps the background-image choice; any other style id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int res = super.getDetailOverridesResId();

        // we know for sure that we're in a detail only view so
        // set some things appropriately
        if (res == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            res = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (res == R.style.DetailOverrides_UnpinnedNoImage) {
            res = R.style.DetailOverrides_PinnedNoImage;
        }

        return res;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1595338436_b2436223c8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared static resolver with this activity and the base class
     * NAVIGATION_STYLE.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, NAVIGATION_STYLE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // force showing the toolbar on this activity
        return true;
    }

    // Implementation of the FragmentStatePagerAdapter class that we use
    // to wire the gallery cards into the ViewPager

    public final class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps position to fragment, held weakly so the map never keeps a destroyed page alive.
         * instantiateItem replaces the entry. destroyItem clears the reference but leaves the key,
         * so readers must null-check both the map entry and ref.get().
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count comes from the file array alone, so the title and caption arrays need at
         * least as many entries or getItem indexes past their ends.
         */
        @Override
        public int getCount() {
            return getResources().getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_files).length;

        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Builds a fresh page fragment from the three arrays at the same index, with the current
         * captionsShown value and the shared imageLoader. It returns null only when resources or
         * one of the arrays is missing.
         */
        @Override
        public Fragment getItem(int position) {

            Resources res = getResources();
            if (res != null) {
                String[] fileArray = res.getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_files);
                String[] titleArray = res.getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_titles);
                String[] captionArray = res.getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_captions);

                // make sure there's data in the arrays
                if (fileArray != null && titleArray != null && captionArray != null) {
                    // For example, a file entry "beach.jpg" becomes
                    // "Photogallery_1595338436_b2436223c8/gallery_3/beach.jpg", the same prefix
                    // getPhotoPath builds.
                    String assetPath = "Photogallery_1595338436_b2436223c8/gallery_3/" + fileArray[position];

                    return PhotoViewerFragment.newInstance(assetPath, titleArray[position],
                            captionArray[position], captionsShown, imageLoader);
                }
            }

            return null;
        }

        /**
         * Wraps the base lookup, which returns the fragment the adapter already holds or creates
         * one through getItem, and records the result in fragmentRefs. The cast assumes every page
         * is a PhotoViewerFragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                Fragment fragment = (PhotoViewerFragment)obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentRefs.put(position, new WeakReference<>(fragment));
                return fragment;
            }
            return obj;
        }
    }

    /**
     * Assigned in onCreate before the adapter is attached, and passed into every fragment that
     * getItem builds.
     */
    private ImageLoader imageLoader = null;

    @Override
    protected void setContentView() {
        // set the content view
        setContentView(R.layout.photo_main);
    }

    /**
     * Order matters here: captionsShown and imageLoader are set before setAdapter, because once
     * attached the pager may build fragments that read both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Photogallery_1595338436_b2436223c8_activity_title);
        // The saved bundle takes precedence over captionsEnabled, so captions the user turned off
        // stay off after rotation.
        captionsShown = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        imageLoader = ImageLoader.getInstance(this);

        // listen for wallpaper changed events
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, ifilter);

        // get the view pager and adapter
        pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);

        // update the margins according to the scaled density
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // The margin is 16 dp converted to whole pixels for the gap between pages; at a density of
        // 2.0 this gives 32 px.
        viewPager.setPageMargin(margin);

        // set the adapter on the view pager
        viewPager.setAdapter(pagerAdapter);
        // This activity receives the page callbacks below.
        viewPager.setOnPageChangeListener(this);

        // this code is responsible for reading in the passed intent extras and
        // determining the correct index into the image array.
        if (useIntentIndex) {
            // -1 means no extra was passed. With no bundle or no key the pager stays on its first
            // page; otherwise it jumps straight to the index without smooth scrolling.
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }

            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        // onDelayedAdLoad repeats this same call with the same layout and placement.
        AdLoader.load(this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Inflates the menu and drops the caption and wallpaper entries whose switches are off. It
     * then adds the share action in code, so it always sits in the toolbar with its own icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // if options are supposed to be globally disabled, then disable them below
        // depending on which flags are turned on/off
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // add the share menu item if available..
        if (shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Gets the fragment through instantiateItem, which returns the held instance for that index or
     * creates one, and shows or hides its caption.
     */
    private void applyCaptionState(int index, boolean visible, boolean animate) {
        // Out-of-range indexes are ignored. That matters because onPageScrolled also passes
        // position + 1, which on the last page equals getCount().
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment curr = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, index);
            if (curr != null) {
                curr.showCaption(visible, animate);
            }
        }
    }

    /**
     * Reached from setAsWallpaper. Exports the photo to public storage, turns the exported file
     * into a MediaStore content URI, and offers it to any app that accepts ACTION_ATTACH_DATA for
     * images. If the export or the lookup yields null, nothing is launched.
     */
    private void attachToWallpaperChooser(int index) {
        if (!wallpaperEnabled) {
            return;
        }

        Resources res = getResources();
        String assetPath = getPhotoPath(index);
        if (assetPath != "") {

            // export the photo to the pictures dir, then look up its media store URI
            Uri exportedUri = exportPhotoToPictures(index, wallpaperEnabled);
            Uri photoUri = (exportedUri != null) ? findMediaStoreUri(this, new File(exportedUri.getPath())) : null;

            if (photoUri != null) {
                Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                attachIntent.setDataAndType(photoUri, "image/*");
                attachIntent.putExtra("mimeType", "image/*");
                // Read and write grants travel with the content URI so the receiving app can open
                // it.
                attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // try to set as wallpaper
                Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException ex) {

                    // handle the case when the ACTION_ATTACH_DATA is unavailable on some devices.
                    // In this case, we check for support and if it's available simply redirect to
                    // that set wallpaper activity.
                    if (WallpaperSupport.isAvailable()) {
                        // When the chooser cannot start, WallpaperSupport is tried before falling
                        // back to writing the wallpaper directly.
                        WallpaperSupport.open(this);
                    } else {
                        // default to setting it as the wallpaper directly
                        try {
                            if (assetPath != "") {
                                try {
                                    // NOTE: Requires the SET_WALLPAPER permission
                                    wallpaperSetPending = true;
                                    // Streams the asset straight into WallpaperManager. The stream
                                    // is closed in the finally block whether or not setStream
                                    // succeeds.
                                    InputStream istream = res.getAssets().open(assetPath);
                                    try {
                                        WallpaperManager mgr = WallpaperManager.getInstance(this);
                                        mgr.setStream(istream);
                                    } finally {
                                        istream.close();
                                    }
                                } catch (IOException exc) {
                                    // reset state
                                    wallpaperSetPending = false;

                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException exc) {
                            // nothing to do here
                        }
                    }
                }
            }
        }
    }

    // Copies the photo from the assets into the files dir and builds a share
    // intent that points at it through the file provider.

    private Intent buildShareIntent(int index) {
        // check for share eligibility - this is where a return here prevents further intent
        // building
        if (!shareEnabled) {
            return null;
        }

        // Builds an ACTION_SEND intent for the photo at index. The asset is copied into
        // getFilesDir under a millisecond-timestamp name and exposed through the
        // "<package>.provider" FileProvider authority; any failure returns null.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");

        String assetPath = getPhotoPath(index);
        InputStream istream = null;
        FileOutputStream fos = null;

        if (assetPath != "") {
            // The extension comes from the last dot in the asset path, so ".../beach.png" gives
            // ".png" and a file named "<current millis>.png". A path with no dot falls back to
            // ".jpg".
            String ext = assetPath.contains(".") ? assetPath.substring(assetPath.lastIndexOf(".")) : ".jpg";
            String filename = System.currentTimeMillis() + ext;
            File mediaFile = new File(getFilesDir(), filename);
            try {
                istream = getAssets().open(assetPath);
                int size;
                byte[] buffer = new byte[1024];

                fos = new FileOutputStream(mediaFile);
                while ((size = istream.read(buffer, 0, 1024)) > 0) {
                    fos.write(buffer, 0, size);
                }
                fos.close();
                istream.close();

                // The authority must match a FileProvider declared for this package. getUriForFile
                // throws IllegalArgumentException when the file's directory is not configured for
                // that provider, and the catch below turns that into a null result.
                Uri attachment = android.support.v4.content.FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", mediaFile);

                // The read grant lets the chosen app open the content URI without holding storage
                // permission itself.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, attachment);
                return share;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // Closes what a failed copy left open; a full copy has closed both already.
                try {
                    if (fos != null) fos.close();
                    if (istream != null) istream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Wraps buildShareIntent's result in a titled chooser. It returns null when sharing is off or
     * no intent could be built, and both callers skip startActivity on null.
     */
    private Intent createShareChooser(int index) {
        Intent shareIntent = null;

        // check for share eligibility - this is where a return here prevents building the chooser
        if (!shareEnabled) {
            return null;
        }

        // build the intent
        shareIntent = buildShareIntent(index);
        if (shareIntent != null) {
            // wrap the share intent in a chooser with a title
            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share acts on the page currently shown. Wallpaper goes through checkStoragePermission
        // before anything is written. Captions flips the shared flag and animates only the visible
        // page.
        switch (item.getItemId()) {
            case R.id.share:
                // present share menu item chooser to user with the currently displayed
                // media item (photo) primed as the content of the intent
                Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;

            case R.id.set_as_wallpaper:
                // check for write external storage and request access if needed
                checkStoragePermission();
                return true;

            case R.id.captions:
                // flip the flag and determine state for the current page first
                captionsShown = !captionsShown;
                int currIndex = viewPager.getCurrentItem();
                applyCaptionState(currIndex, captionsShown, true);

                // update the caption state of the other fragments the adapter still holds
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment curr = null;
                    // Pages that were destroyed or collected are skipped here; when rebuilt later,
                    // getItem hands them the new captionsShown value, so they still match.
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        curr = ref.get();
                    }
                    if (i != currIndex && curr != null) {
                        PhotoViewerFragment fragment = (PhotoViewerFragment) curr;
                        fragment.showCaption(captionsShown, false);
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups match those created in onCreateContextMenu: group 1 goes to the permission check
        // and group 3 to sharing. Group 2 is consumed with no action, and any other group is
        // passed to the base class.
        int currIndex = viewPager.getCurrentItem();
        if (currIndex != -1) {
            // context menu groups: 1 = wallpaper, 3 = share
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currIndex);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Both entries use item id 0, so onContextItemSelected tells them apart by group id alone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the registerReceiver call in onCreate; without it the receiver would outlive
        // the destroyed activity.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Restores the caption flag before the base class restores its state; onCreate reads the same
     * key with the same default, so both paths agree.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            captionsShown = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a swipe, the pages at position and position + 1 can both be on screen, so both
        // get the current caption state, without animation.
        applyCaptionState(position, captionsShown, false);
        applyCaptionState(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activePage = null;

        // Without animation, so a page that has just settled simply matches captionsShown.
        applyCaptionState(position, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * A thin class that derives from BroadcastReceiver and receives updates of the user
     * applying wallpaper to the host device.
     */

    final class WallpaperChangedReceiver extends BroadcastReceiver {
        /**
         * Runs for any wallpaper change on the device, so the toast depends on
         * wallpaperSetPending; with the flag clear, the broadcast is ignored.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Returns "" for an index outside the file array or an empty entry, and otherwise the asset
     * path under the gallery folder. Callers compare the result against "" before using it.
     */
    private String getPhotoPath(int index) {
        String assetPath = "";
        String[] fileArray = getResources().getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_files);

        // make sure the index is within the array
        if (index >= 0 && index < fileArray.length) {
            if (!"".equals(fileArray[index])) {
                assetPath = "Photogallery_1595338436_b2436223c8/gallery_3/" + fileArray[index];
            }
        }

        return assetPath;
    }

    /**
     * Entry point for setting a wallpaper. If WRITE_EXTERNAL_STORAGE is already granted, it goes
     * straight to setAsWallpaper for the current page. Otherwise it requests the permission with
     * code 2, first showing the rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult resumes the flow.
     */
    private void checkStoragePermission() {

        final int REQUEST_CODE = 2;
        // Kept in a field because the dialog's anonymous listener sends its request later using
        // this value.
        permissionRequestCode = REQUEST_CODE;


        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // we need to ask for write external storage if it's not granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {

                // explain to the user why we need to write to the storage
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive button
                        // requests the permission, so cancelling ends the flow.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1595338436_b2436223c8_Content.this,
                                    new String[]{WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    private int permissionRequestCode;

    private Uri exportPhotoToPictures(int index, boolean asWallpaper) {
        Resources res = getResources();
        String assetPath = getPhotoPath(index);
        String fileUrlPath = "";
        if (assetPath != "") {
            Uri photoUri = Uri.parse(assetPath);
            if (photoUri != null) {

                String fileNameExt = photoUri.getLastPathSegment();
                String fileName = fileNameExt;
                String fileExt = (fileNameExt != null && fileNameExt.contains(".")) ? fileNameExt.substring(fileNameExt.lastIndexOf(".")) : ".jpg";
                if (asWallpaper) {
                    fileName = "wallpaper";
                    if (fileNameExt == null || "".equals(fileNameExt)) {
                        fileExt = ".jpg";
                    }
                } else if (fileNameExt == null || "".equals(fileNameExt)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // use Environment to determine the file path where the media should be exported
                File appPicturesDir;
                // Newer platforms get the public Pictures directory from Environment; older ones
                // build the same location by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appPicturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mivezo Songs and Wallpapers");
                } else {
                    appPicturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mivezo Songs and Wallpapers");
                }
                if (!appPicturesDir.exists()) {
                    appPicturesDir.mkdirs();
                }

                // get final path for the file url by checking to see if the filename is unique against the
                // system Pictures/appname path
                fileUrlPath = appPicturesDir.getAbsolutePath();
                if (fileUrlPath != null) {
                    // If "wallpaper.png" already exists, this yields a numbered name such as
                    // "wallpaper1.png", so earlier exports are never overwritten.
                    fileUrlPath = uniqueFileUri(fileUrlPath, fileName, fileExt);
                }

                File exportFile = null;
                Uri pictureUri = null;
                if (fileUrlPath != null) {
                    pictureUri = Uri.parse(fileUrlPath);
                    if (pictureUri != null) {
                        exportFile = new File(pictureUri.getPath());
                    }
                }

                if (exportFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed. A compressed asset
                        // throws an IOException here; the copy is then skipped and null returned.
                        AssetFileDescriptor assetDescriptor = res.getAssets().openFd(assetPath);
                        copyAssetToFile(assetDescriptor, exportFile);

                        // scan the file so it shows up in the media library
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
                        // Broadcasting the file URI asks the media scanner to index the new image
                        // so it appears in the media library.
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        pictureUri = null;
                    }
                }

                return pictureUri;
            }
        }

        return null;
    }

    /**
     * Streams the asset through 8 KB buffers into the target file, creating or truncating it. Both
     * streams are closed in the finally block, and any IOException is logged and rethrown to
     * exportPhotoToPictures.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File targetFile) throws IOException {
        InputStream istream = null;
        OutputStream ostream = null;
        try
        {
            int size;
            byte[] buffer = new byte[8 * 1024];

            istream = new BufferedInputStream(assetDescriptor.createInputStream());
            ostream = new BufferedOutputStream(new FileOutputStream(targetFile));

            while((size = istream.read(buffer)) != -1)
                ostream.write(buffer, 0, size);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        finally
        {
            try
            {
                if (istream != null) {
                    istream.close();
                }
                if (ostream != null) {
                    ostream.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Both buttons get the same listener, which decides what to do from the button id it receives.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                create().show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 2 is the code checkStoragePermission uses. A denial, or an empty result from a cancelled
        // request, ends the flow without setting anything.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(viewPager.getCurrentItem());
            }
        } else {
            // Not handled
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Finds the MediaStore image row whose _data column equals the file's absolute path and
     * returns its content URI; id 42, for example, gives ".../images/media/42". The media scanner
     * may not have indexed a fresh export yet, so when no row exists and the file is present, it
     * inserts a row holding just the path; otherwise it returns null.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        final String path = file.getAbsolutePath();
        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media._ID
                }, "_data=? ",
                new String[] {
                        path
                }, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            c.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (c != null) {
            c.close();
        }

        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    private static String uniqueFileUri(String path, String filename, String ext) {
        File testFile = new File(path, filename + ext);
        int counter = 0;
        while (testFile.exists()) {
            counter++;
            testFile = new File(path, filename + counter + ext);
        }

        return "file://" + path + File.separator + testFile.getName();
    }

    /**
     * Does nothing when wallpaperEnabled is false. Below Gingerbread, unless
     * WallpaperSupport.isChooserPreferred() is true, the asset is written directly through
     * WallpaperManager; every other case goes through attachToWallpaperChooser.
     */
    private void setAsWallpaper(int index) {
        // permit this code path if wallpaper addition is enabled
        if (wallpaperEnabled) {
            // set the wallpaper directly on old devices unless the chooser is forced
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserPreferred()) {

                Resources res = getResources();
                String assetPath = getPhotoPath(index);
                InputStream istream;
                if (assetPath != "") {
                    try {
                        // NOTE: Requires the SET_WALLPAPER permission
                        wallpaperSetPending = true;
                        istream = res.getAssets().open(assetPath);
                        try {
                            WallpaperManager mgr = WallpaperManager.getInstance(this);
                            mgr.setStream(istream);
                        } finally {
                            istream.close();
                        }
                    } catch (IOException ex) {
                        // reset state
                        wallpaperSetPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                attachToWallpaperChooser(index);
            }
        }
    }
}
