/*
 * Shows a swipeable gallery of photos bundled as app assets and listed in string-array resources,
 * with options to toggle captions, set the current photo as wallpaper and share it. A ViewPager is
 * backed by a FragmentStatePagerAdapter that builds one viewer fragment per index and keeps weak
 * references to live fragments, so caption toggles and page scrolls can reach them. Setting a
 * wallpaper first checks write-storage permission with request code 2. It then either copies the
 * asset to the public Pictures folder, registers the copy with the media store and offers an
 * ACTION_ATTACH_DATA chooser, or streams the asset straight to WallpaperManager. A
 * wallpaper-changed receiver shows a success toast only while wallpaperSetPending is set by a
 * direct write. Sharing copies the asset into private storage and exposes it through a
 * FileProvider URI.
 */
package com.mivezo.songs.and.wallpapers;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class Photogallery_1595338439_8a3f1d6747_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one resolver serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under NAVIGATION_STYLE.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * When true, onCreate opens the pager at the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;
    /**
     * Read once when the activity is constructed; gates the options and context menu entries as
     * well as setWallpaper and openSetAsWallpaperChooser.
     */
    private boolean wallpaperEnabled = !AppFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * One receiver per activity, registered in onCreate and unregistered in onDestroy; the two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on an IOException or when the
     * wallpaper-changed broadcast arrives, so the success toast belongs to this activity's own
     * write.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Starts from captionsEnabled, may be replaced from the saved "CaptionState" key, and is
     * handed to each new fragment in getItem.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Set in onCreate before the adapter exists, because getItem passes it to every fragment it
     * builds.
     */
    private ImageLoader imageLoader = null;

    private Uri saveWallpaperImage(int imageIndex, boolean isWallpaper) {
        String assetFilePath = getPhotoPath(imageIndex);
        Uri fileUri = null;
        // getPhotoPath signals an out-of-range or blank entry this way, and then nothing is
        // written.
        if (assetFilePath == "")
            return fileUri;

        Uri path = Uri.parse(assetFilePath);
        if (path == null)
            return fileUri;

        String fileName = path.getLastPathSegment();
        // Takes the text from the last dot onward, so "a.b.png" gives ".png"; a name with no dot
        // falls back to ".jpg".
        String fileExtension = (fileName != null && fileName.contains(".")) ? fileName.substring(fileName.lastIndexOf(".")) : ".jpg";
        String baseFileName;

        if (isWallpaper) {
            if (fileName != null && fileName.contains(".")) {
                fileExtension = fileName.substring(fileName.lastIndexOf("."));
                baseFileName = "wallpaper";
            } else {
                baseFileName = "wallpaper";
                fileExtension = ".jpg";
            }
        }
        else {
            if (fileName != null && !"".equals(fileName)) {
                baseFileName = fileName;
            } else {
                baseFileName = "image";
                fileExtension = ".jpg";
            }
        }

        File directoryFile;
        // From Froyo on, the platform supplies the public Pictures directory; older releases build
        // the same location from the storage root by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            directoryFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mivezo Songs and Wallpapers");
        } else {
            directoryFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mivezo Songs and Wallpapers");
        }

        if (!directoryFile.exists()){
            // Creates the folder and any missing parents on the first save.
            directoryFile.mkdirs();
        }

        String directoryPath = directoryFile.getAbsolutePath();
        if (directoryPath != null) {
            String outPath = uniqueFileUri(directoryPath, baseFileName, fileExtension);
            if (outPath != null) {
                fileUri = Uri.parse(outPath);
                if (fileUri != null) {
                    File outfile = new File(fileUri.getPath());
                    if (outfile != null) {
                        try {
                            // The copy must finish before the scan broadcast, so gallery apps and
                            // the media store see the whole image.
                            copyAssetToFile(getResources().getAssets().openFd(assetFilePath), outfile);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                            sendBroadcast(intent);
                        }
                        catch (IOException exception) {
                            exception.printStackTrace();
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            // A null result makes openSetAsWallpaperChooser skip the media-store
                            // step and the chooser.
                            fileUri = null;
                        }
                    }
                }
            }
        }
        return fileUri;
    }

    /**
     * Finds the media-store image row whose DATA column equals the file's absolute path and
     * returns its content Uri with the row id appended. When no row matches but the file exists,
     * it inserts a row holding only that path and returns what insert gives back; otherwise it
     * returns null. The cursor is closed on each of the three branches.
     */
    private static Uri getMediaStoreUri(Context context, File file)
    {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else if (file.exists()) {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    /**
     * Adds a counter before the extension until the name is free: wallpaper.jpg, then
     * wallpaper1.jpg, wallpaper2.jpg and so on. The check happens only at call time, so the name
     * is free only as of that moment.
     */
    private static String uniqueFileUri(String directory, String baseFileName, String extension) {
        String fileName = baseFileName + extension;
        File file = new File(directory, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseFileName +  i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the asset in 8 KiB chunks until read returns -1. Any IOException is logged and
     * rethrown so that saveWallpaperImage can show its failure toast.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Closing the buffered output flushes its last bytes, so an error here is rethrown as
            // well, just like a failed read or write.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Set to 2 before each check; it matches the literal 2 used in the direct request and the code
     * that onRequestPermissionsResult accepts.
     */
    private int permissionRequestCode;
    /**
     * Sets the current page as wallpaper at once when WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it shows a rationale dialog first when the system asks for one, or requests the
     * permission directly; a grant resumes the work in onRequestPermissionsResult.
     */
    private void checkPermissionThenSetWallpaper() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK and Cancel buttons share this listener, so only OK triggers the
                        // permission request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1595338439_8a3f1d6747_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    private void refreshFragment(int index, boolean captionsVisible, boolean useFadeAnimation) {
        // The bounds check lets onPageScrolled pass index + 1 on the last page without error.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            // The adapter returns the fragment it already holds for this position, or builds one
            // through getItem, and records it in the weak-reference map.
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
            if (fragment != null) {
                fragment.showCaption(captionsVisible, useFadeAnimation);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // A missing key counts as captions shown.
            captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Photogallery_1595338439_8a3f1d6747_activity_title);
        // Restored before the adapter is created, so fragments rebuilt after recreation get the
        // saved caption state.
        captionsVisible = (bundle != null) ? bundle.getBoolean("CaptionState", true) : captionsEnabled;
        imageLoader = ImageLoader.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        pager.setPageMargin(margin);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // An "index_position" of -1, or a missing extra, leaves the pager on its first page; any
        // other value is shown without a scroll animation.
        if (useIntentIndex) {
            Bundle extras = getIntent().getExtras();
            int imageIndex = -1;
            if (extras != null) {
                imageIndex = extras.getInt("index_position", -1);
            }
            if (imageIndex != -1) {
                pager.setCurrentItem(imageIndex, false);
            }
        }
        // init ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats the same load into the same layout.
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, NAVIGATION_STYLE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names that may act as this screen's parent come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart; any other style passes
        // through unchanged.
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Photogallery_1595338439_8a3f1d6747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // The inflated menu contains the captions and wallpaper items, and those for disabled
            // features are removed here.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Share is added in code rather than inflated, and its icon is always shown in the
            // action bar.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean useFadeAnimation = true;
        int currentIndex = -1;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.captions:
                // The flag is flipped before any fragment is touched, so each refresh below shows
                // the new state.
                captionsVisible = !captionsVisible;
                // Update the current fragment first, then every other cached fragment.
                currentIndex = pager.getCurrentItem();
                // The visible page fades its caption, and every other cached page below switches
                // at once.
                refreshFragment(currentIndex, captionsVisible, useFadeAnimation);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    // Map entries can hold cleared or collected references, so get() may return
                    // null; those positions are skipped.
                    PhotoViewerFragment viewerFragment = (PhotoViewerFragment) (pagerAdapter.fragments.get(i) != null ? pagerAdapter.fragments.get(i).get() : null);
                    if ((i != currentIndex) && (viewerFragment != null)) {
                        viewerFragment.showCaption(captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                checkPermissionThenSetWallpaper();
                break;
            case R.id.share:
                Intent shareChooser = createShareChooser(pager.getCurrentItem());
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentIndex = pager.getCurrentItem();
        // Group ids 1 and 3 match the ones added in onCreateContextMenu, and group 2 is accepted
        // but does nothing.
        if (currentIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (wallpaperEnabled) {
                        checkPermissionThenSetWallpaper();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(currentIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            contextMenu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            contextMenu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permission request paths use code 2, and any other code belongs to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result, as after a cancelled request, or a denial leaves the wallpaper
        // unchanged without any message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onPageSelected(int index) {
        // Clears pager.activePage before refreshing the fragment at index without animation.
        pager.activePage = null;
        refreshFragment(index, captionsVisible, false);
    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page leaving (index) and the page entering (index + 1) get the
        // current caption state.
        refreshFragment(index, captionsVisible, false);
        refreshFragment(index + 1, captionsVisible, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Builds one viewer fragment per photo and records the fragment live at each position. The
     * activity reads that record to push caption changes to pages other than the current one.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references keep the map from holding destroyed fragments alive; destroyItem clears
         * them, and entries are replaced on each instantiation.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Reads the resource array on every call, so the page count always equals the number
            // of photo file entries.
            return getResources().getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_files);
                String[] titles = resources.getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_titles);
                String[] captions = resources.getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The three arrays are read at the same position, so titles and captions must
                    // be at least as long as files. The path prefix matches the one in
                    // getPhotoPath.
                    fragment = PhotoViewerFragment.newInstance("Photogallery_1595338439_8a3f1d6747/gallery_4/" + files[position], titles[position], captions[position], captionsVisible, imageLoader);
                }
            }
            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = fragments.get(position);
                // The old reference is cleared before it is replaced, so it no longer points at an
                // earlier fragment.
                if (reference != null) { reference.clear(); }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> reference = fragments.get(position);
            // The entry stays in the map with a cleared reference, so later lookups get null from
            // get().
            if (reference != null) { reference.clear(); }
        }
    }

    /**
     * Returns the asset path for photoIndex, or an empty string when the index is out of range or
     * its entry is blank; with three files, index 5 gives "".
     */
    private String getPhotoPath(int photoIndex) {
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_files);
        String filePath = "";

        if (photoIndex >= 0 && photoIndex < files.length && !"".equals(files[photoIndex])) {
            filePath = "Photogallery_1595338439_8a3f1d6747/gallery_4/" + files[photoIndex];
        }
        return filePath;
    }

    private void setWallpaper(int photoIndex) {
        if (!wallpaperEnabled) return;
        // The chooser route is taken on Gingerbread and later, or whenever WallpaperSupport
        // prefers it; only older releases write the stream directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserPreferred())
        {
            openSetAsWallpaperChooser(photoIndex);
        }
        else
        {
            String assetPath = getPhotoPath(photoIndex);
            if (assetPath != "") {
                try {
                    // Set before the write, so the wallpaper-changed broadcast that follows finds
                    // it and shows the success toast.
                    wallpaperSetPending = true;
                    InputStream inputStream = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                    }
                    finally {
                        // The asset stream is closed even when setStream throws.
                        inputStream.close();
                    }
                }
                catch (IOException ioException) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void openSetAsWallpaperChooser(int photoIndex) {
        if (!wallpaperEnabled) return;
        String assetPath = getPhotoPath(photoIndex);
        if (assetPath == "") return;
        Uri fileUri = saveWallpaperImage(photoIndex, wallpaperEnabled);
        Uri mediaStoreUri = (fileUri != null) ? getMediaStoreUri(this, new File(fileUri.getPath())) : null;
        if (mediaStoreUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mediaStoreUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK lets the chooser start as a separate task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(chooserIntent);
            }
            catch (ActivityNotFoundException x)
            {
                if (WallpaperSupport.isAvailable()) {
                    WallpaperSupport.open(this);
                } else {
                    try {
                        if (assetPath != "") {
                            try {
                                // Same direct write as in setWallpaper, so the receiver's success
                                // toast and the failure toast behave the same way.
                                wallpaperSetPending = true;
                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                try {
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    wallpaperManager.setStream(inputStream);
                                }
                                finally {
                                    inputStream.close();
                                }
                            }
                            catch (IOException ioException) {
                                wallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch (NullPointerException x2) {
                    }
                }
            }
        }
    }

    /**
     * Copies the asset into the app's private files directory under a name made of the current
     * time in milliseconds plus the asset's extension, such as "12345.png". It returns an
     * ACTION_SEND intent that carries a FileProvider Uri and a read grant. It returns null when
     * sharing is off, the index has no file or any step throws.
     */
    private Intent createShareIntent(int photoIndex) {
        if (!shareEnabled) return null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String assetPath = getPhotoPath(photoIndex);
        if (assetPath != "") {
            String fileExtension = assetPath.contains(".") ? assetPath.substring(assetPath.lastIndexOf(".")) : ".jpg";
            String tempFileName = System.currentTimeMillis() + fileExtension;
            File tempFile = new File(getFilesDir(), tempFileName);
            InputStream stream = null;
            FileOutputStream fileOutputStream = null;
            try {
                stream = getAssets().open(assetPath);
                int size;
                byte[] buffer = new byte[1024];
                fileOutputStream = new FileOutputStream(tempFile);
                // The loop stops once read returns 0 or less, which marks the end of the asset.
                while ((size = stream.read(buffer, 0, buffer.length)) > 0) {
                    fileOutputStream.write(buffer, 0, size);
                }
                fileOutputStream.close();
                stream.close();
                // The authority is the package name plus ".provider"; the Uri lets the receiving
                // app read a file kept in private storage.
                Uri fileUri = android.support.v4.content.FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                return shareIntent;
            } catch(Exception x) {
                x.printStackTrace();
                return null;
            }
            finally {
                // Closes what a failed copy left open; a full copy has closed both already.
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (stream != null) stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return null;
        }
    }

    private Intent createShareChooser(int photoIndex) {
        if (!shareEnabled) return null;
        // A null share intent is passed on as null, so callers start nothing.
        Intent shareIntent = createShareIntent(photoIndex);
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        } else {
            return null;
        }
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        // Both buttons use the same listener, so the listener must check which button was pressed.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
        alertDialog.show();
    }

    /**
     * Receives every wallpaper-changed broadcast, whatever its source, while registered.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast appears only for a direct write started here, and the flag is cleared so a
            // later change from elsewhere shows nothing.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
