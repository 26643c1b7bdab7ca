/*
 * Shows the app's bundled photos as a grid or list of thumbnails. A tap opens a detail screen, and
 * a long press opens a menu to set that photo as wallpaper or to share it. onCreate sizes the
 * square cells from the display and hands that size to PhotoAdapter, whose view holders send taps
 * and menu building back to this activity. Setting a wallpaper first checks the storage
 * permission. It then either copies the asset to the public Pictures folder, registers the copy in
 * MediaStore and offers a "set as" chooser, or streams the asset straight to WallpaperManager.
 * pendingPosition carries the chosen item across the asynchronous permission request, and
 * wallpaperPending is shared with the registered broadcast receiver.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1595338436_b2436223c8 extends AndromoActivity implements ItemClickListener {
    /**
     * Set once in the static initializer; they decide which context menu entries are added and
     * whether the wallpaper and share handlers act at all.
     */
    private static boolean canSetWallpaper;
    private static boolean canShare;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver;
    PhotoAdapter photoAdapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Stays at -1 until onCreate asks GalleryIndexResolver for it.
     */
    int galleryIndex;
    /**
     * True only between starting a wallpaper change from this screen and the next
     * wallpaper-changed broadcast, or an IOException, so the success toast does not fire for
     * changes made elsewhere.
     */
    private boolean wallpaperPending;
    private final BroadcastReceiver wallpaperChangedReceiver;
    /**
     * Edge length in pixels of each square thumbnail cell, computed in onCreate and passed to the
     * adapter.
     */
    private int thumbnailSize;
    private int columnCount;
    /**
     * 0 and any value other than 1 fall back to a LinearLayoutManager in onCreate.
     */
    private int layoutMode;
    /**
     * Request code for the storage permission; onRequestPermissionsResult only acts on 2.
     */
    int pendingRequestCode;
    /**
     * Adapter position of the photo waiting for the permission result, read again when the grant
     * arrives.
     */
    private int pendingPosition;

    private Uri exportPhotoUri(int position, boolean isWallpaper) {
        File photoFolder;
        File photoFile = null;
        Uri photoUri;
        String assetPath = getPhotoAssetPath(position);
        Uri photoFileUri = null;
        if (assetPath != "") {
            photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String fileName = photoUri.getLastPathSegment();
                // This first value is always replaced by the branches below, which also choose the
                // base name.
                String extension = (fileName != null && fileName.contains(".")) ? fileName.substring(fileName.lastIndexOf(".")) : ".jpg";
                // The isWallpaper flag only picks the base name: "wallpaper" when true, "image"
                // otherwise. The extension is kept from the asset name whenever there is one.
                if (isWallpaper) {
                    if (fileName != null) {
                        if (fileName.contains(".")) {
                            extension = fileName.substring(fileName.lastIndexOf("."));
                            fileName = "wallpaper";
                        } else {
                            fileName = "wallpaper";
                            extension = ".jpg";
                        }
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName != null) {
                    if (fileName.contains(".")) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                    } else {
                        fileName = "image";
                        extension = ".jpg";
                    }
                } else {
                    fileName = "image";
                    extension = ".jpg";
                }
                // Uses the public Pictures directory API where it exists, and otherwise builds the
                // same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    photoFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mivezo Songs and Wallpapers");
                } else {
                    photoFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Mivezo Songs and Wallpapers");
                }
                // Creates the folder and any missing parents, so the copy below has a place to
                // write.
                if (!photoFolder.exists()) {
                    photoFolder.mkdirs();
                }
                String uniquePath = photoFolder.getAbsolutePath();
                if (uniquePath != null) {
                    uniquePath = uniqueFileUri(uniquePath, fileName, extension);
                }
                if (uniquePath != null) {
                    photoFileUri = Uri.parse(uniquePath);
                    if (photoFileUri != null) {
                        photoFile = new File(photoFileUri.getPath());
                    }
                }
                if (photoFile != null) {
                    try {
                        // openFd throws an IOException for an asset it cannot open as a
                        // descriptor, which lands in the catch below like any failed copy.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), photoFile);
                        // The scan broadcast lets the media store pick up the new file, so later
                        // lookups by path can find it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoFileUri));
                    }
                    catch (IOException exception) {
                        exception.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        // A null return makes openSetAsChooser skip the chooser entirely.
                        photoFileUri = null;
                    }
                }
                return photoFileUri;
            }
        }
        return null;
    }

    /**
     * Returns a MediaStore content Uri for the file. It first looks for an existing image row
     * whose _data column equals the absolute path. If there is none and the file exists, it
     * inserts a row holding only that path. If the file is missing, it returns null. The cursor is
     * closed on every path.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri resultUri;
        String photoFilePath = file.getAbsolutePath();
        Cursor mediaCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { photoFilePath }, null);
        if ((mediaCursor != null) && (mediaCursor.moveToFirst())) {
            int idIndex = mediaCursor.getColumnIndex("_id");
            // With an id of 57, the result is EXTERNAL_CONTENT_URI with "57" appended as the last
            // segment.
            int mediaId = mediaCursor.getInt(idIndex);
            resultUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        } else if (file.exists()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_data", photoFilePath);
            resultUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            resultUri = null;
        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        return resultUri;
    }

    private static String uniqueFileUri(String directoryPath, String fileName, String fileExtension) {
        String filePath = fileName + fileExtension;
        File file = new File(directoryPath, filePath);
        int attempt = 0;
        while (file.exists()) {
            ++attempt;
            filePath = fileName + attempt + fileExtension;
            file = new File(directoryPath, filePath);
        }
        return "file://" + directoryPath + File.separator + filePath;
    }

    /**
     * Streams the asset into outputFile in 8 KB chunks. A read or write IOException is logged and
     * rethrown to the caller after both streams have been closed in finally.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetAFD, File outputFile) throws IOException {
        InputStream bufferedInputStream = null;
        OutputStream bufferedOutputStream = null;
        try {
            byte[] buffer = new byte[8192];
            bufferedInputStream = new BufferedInputStream(assetAFD.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            while (true) {
                int bytesRead = bufferedInputStream.read(buffer);
                // read returns -1 only at end of stream; a return of 0 bytes just loops again.
                if (bytesRead == -1) {
                    break;
                }
                // Writes only the bytes actually read, so the last partial chunk is not padded
                // with old buffer contents.
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
            throw exception;
        }
        finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            }
            catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path under gallery_3, or to "" when that array entry is
     * empty. Positions come from the adapter, which counts the separate photo_index_files array,
     * so this array needs an entry at each of those positions.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFilesArray = getResources().getStringArray(R.array.Photogallery_1595338436_b2436223c8_photo_files);
        if (!"".equals(photoFilesArray[position])) {
            return "Photogallery_1595338436_b2436223c8/gallery_3/" + photoFilesArray[position];
        }
        return "";
    }

    /**
     * On Gingerbread or later, or when WallpaperSupport prefers the chooser, the work goes to
     * openSetAsChooser. Otherwise the asset stream is handed straight to WallpaperManager. Nothing
     * happens when wallpaper setting is disabled.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.isChooserPreferred())) {
                openSetAsChooser(position);
            } else {
                String photoPath = getPhotoAssetPath(position);
                if (photoPath != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast which
                        // follows a successful change finds the flag set and shows the success
                        // toast.
                        wallpaperPending = true;
                        InputStream imageStream = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(imageStream);
                        }
                        finally {
                            // The finally block closes the asset stream even when setStream
                            // throws.
                            imageStream.close();
                        }
                    }
                    catch (IOException exception) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports a copy of the photo, resolves it to a MediaStore content Uri and offers every app
     * that handles ACTION_ATTACH_DATA for images. If export or lookup returns null, nothing is
     * shown. If no app can take the chooser, it falls back to WallpaperSupport, or else to a
     * direct WallpaperManager stream.
     */
    private void openSetAsChooser(int position) {
        if (canSetWallpaper) {
            String photoPath = getPhotoAssetPath(position);
            if (photoPath != "") {
                // canSetWallpaper is always true here because of the check above, so the exported
                // copy is named "wallpaper".
                Uri exportedUri = exportPhotoUri(position, canSetWallpaper);
                Uri contentUri = (exportedUri != null) ? findOrInsertMediaUri(this, new File(exportedUri.getPath())) : null;
                if (contentUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(contentUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // Lets the chosen app open the content Uri.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException exception) {
                        // Fallback used when startActivity finds no activity for the chooser.
                        if (WallpaperSupport.isAvailable()) {
                            WallpaperSupport.open(this);
                        } else {
                            try {
                                if (photoPath != "") {
                                    try {
                                        // Same pending-flag handling as the direct path in
                                        // setAsWallpaper, so the receiver can confirm success.
                                        this.wallpaperPending = true;
                                        InputStream imageStream = getResources().getAssets().open(photoPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(imageStream);
                                        }
                                        finally {
                                            imageStream.close();
                                        }
                                    }
                                    catch (IOException ioException) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException nullPointerException) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * galleryIndex starts at -1 so onCreate resolves it once. layoutMode 1 selects the grid
     * layout.
     */
    public Photogallery_1595338436_b2436223c8() {
        galleryIndex = -1;
        wallpaperPending = false;
        // Created here because the field is final, and the receiver is an inner class that needs
        // this activity to reach wallpaperPending.
        wallpaperChangedReceiver = new WallpaperChangedReceiver();
        thumbnailSize = 0;
        columnCount = 0;
        layoutMode = 1;
    }

    @Override
    public final void onItemClick(int position) {
        try {
            // The detail screen is looked up by name; if the class is absent, the tap does
            // nothing.
            Class galleryClass = Class.forName("com.mivezo.songs.and.wallpapers.Photogallery_1595338436_b2436223c8_Content");
            Intent imageGalleryIntent = new Intent(this, galleryClass);
            // CLEAR_TOP reuses an existing detail activity instead of stacking another one.
            imageGalleryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen receives the tapped adapter position under "index_position".
            imageGalleryIntent.putExtra("index_position", position);
            startActivity(imageGalleryIntent);
        }
        catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1595338436_b2436223c8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static resolver using this activity's
        // NAVIGATION_STYLE.
        return parentResolver.isReachable(this, NAVIGATION_STYLE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item encodes the photo position as its item id and the action as its group id
        // (1 wallpaper, 3 share), as added in onCreateContextMenu. An item id equal to NO_POSITION
        // is passed to super.
        boolean handledMenuEvent = true;
        int itemPosition = item.getItemId();
        if (itemPosition == RecyclerView.NO_POSITION) {
            handledMenuEvent = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    if (canSetWallpaper) {
                        // 2 is the code onRequestPermissionsResult waits for before resuming the
                        // wallpaper flow.
                        pendingRequestCode = 2;
                        // Kept in a field because the permission result arrives later, in a
                        // separate callback that gets no position.
                        pendingPosition = itemPosition;
                        // Exporting the file to Pictures needs WRITE_EXTERNAL_STORAGE.
                        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            // When the system asks for a rationale, a dialog explains why first;
                            // otherwise the permission is requested right away.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String wallpaperPermissionRationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button) {
                                        // Only OK triggers the permission request. Cancel
                                        // leaves the wallpaper unset.
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Photogallery_1595338436_b2436223c8.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        }
                                    }
                                };
                                AlertDialog permissionDialog = new AlertDialog.Builder(this).setMessage(wallpaperPermissionRationale).setPositiveButton(android.R.string.ok, permissionDialogListener).setNegativeButton(android.R.string.cancel, permissionDialogListener).create();
                                permissionDialog.show();
                            } else {
                                // Uses the same code 2 stored in pendingRequestCode above.
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                            }
                        } else {
                            // Permission already granted, so the wallpaper is set at once with no
                            // callback round trip.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;
                }
                // The context menu built here adds only groups 1 and 3, so this group is consumed
                // with no action.
                case 2: {
                    break;
                }
                case 3: {
                    // Shares the asset through a content Uri made of the FileAssetProvider
                    // authority followed by the asset path, wrapped in a chooser titled with
                    // share_using. The Intent is left null when there is no path, so nothing
                    // starts.
                    Intent shareIntent = null;
                    if (canShare) {
                        if (canShare) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String photoPath = getPhotoAssetPath(itemPosition);
                            if (photoPath != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + photoPath));
                                shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        } else {
                            shareIntent = null;
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }
                // Any other group is left to the base class.
                default: {
                    handledMenuEvent = super.onContextItemSelected(item);
                }
            }
        }
        return handledMenuEvent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the lifetime of the activity and unregistered in onDestroy.
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);
        // Only resolved while still -1, so a value already set is kept.
        if (galleryIndex == -1) {
            galleryIndex = GalleryIndexResolver.getListingIndex(this);
        }
        setToolbarTitle(R.string.Photogallery_1595338436_b2436223c8_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // The cell starts at one third of the smaller of the two display dimensions, and the
            // column count is then rounded up to fill the width. For example, 1000x1700 gives
            // min(333, 566)=333 and 1000/333=3 columns. Since 3 < 3.003 this becomes 4, and the
            // final cell is 1000/4=250 pixels.
            thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
            columnCount = defaultDisplay.getWidth() / thumbnailSize;
            double columns = columnCount;
            double displayWidth = defaultDisplay.getWidth();
            double cellSize = thumbnailSize;
            // Round the column count up when the width is not an exact multiple of the cell size
            if (columns < displayWidth / cellSize) {
                columnCount++;
            }
            // Recomputed from the final column count, so columnCount cells of this size span the
            // display width.
            thumbnailSize = defaultDisplay.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    layoutManager = new ColumnGridLayoutManager(this, columnCount);
                    break;
                }
                default: {
                    layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets the final cell size, so each view holder makes its thumbnail a
            // square of that size.
            photoAdapter = new PhotoAdapter(this, this.thumbnailSize, this);
            if (layoutMode == 1) {
                // Spacing between cells is added only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(photoAdapter);
        }
        // Loads an ad into the contentAdLayout view of this layout.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same view when the delayed load fires.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangedReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any request code other than 2 go to the base class and stop here.
        switch (requestCode) {
            case 2: {
                // Handled below
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
        // Handle permission request result
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resumes with the stored position. A denial, or an empty result array from a
            // cancelled request, leaves the wallpaper unchanged.
            setAsWallpaper(pendingPosition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Supplies one thumbnail cell per entry of the photo_index_files array. Each cell is sized by
     * thumbnailSize, and the shared ImageLoader fills it either at once from its result or later
     * through an ImageLoadCallback.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        Resources resources;
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private ItemClickListener clickListener;
        private ImageLoader imageLoader = null;
        String[] photoFiles;
        int photoIndexArrayId = R.array.Photogallery_1595338436_b2436223c8_photo_index_files;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null) {
                if (photoHolder.thumbnail != null) {
                    // Built from the index array with the same gallery_3 prefix used by
                    // getPhotoAssetPath.
                    String photoPath = "Photogallery_1595338436_b2436223c8/gallery_3/" + photoFiles[position];
                    final ImageLoadCallback imageCallback = new ImageLoadCallback(photoHolder.thumbnail, photoPath);
                    // The tag records which path this view is waiting for. It is cleared below
                    // when the drawable is available at once.
                    photoHolder.thumbnail.setTag(photoPath);
                    // A non-null result is shown immediately; otherwise the view keeps its tag and
                    // is left to imageCallback.
                    BitmapDrawable cachedThumbnail = imageLoader.loadDrawable(photoPath, imageCallback);
                    if (cachedThumbnail != null) {
                        photoHolder.thumbnail.setImageDrawable(cachedThumbnail);
                        photoHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View photoItemLayout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(photoItemLayout, thumbnailSize, clickListener);
        }

        public PhotoAdapter(Context photoContext, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(photoContext);
            // The loader is obtained per context with getInstance, not created for this adapter.
            imageLoader = ImageLoader.getInstance(photoContext);
            resources = photoContext.getResources();
            // The file list is read once at construction, so getItemCount reflects the array as it
            // was then.
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        /**
         * Sizes its thumbnail to a square cell. It forwards taps to the ItemClickListener, and it
         * adds context menu entries when wallpaper or share is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail;
            private ItemClickListener clickListener;

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be NO_POSITION while the list is changing, and it is
                    // passed through unchanged.
                    int clickedIndex = getAdapterPosition();
                    clickListener.onItemClick(clickedIndex);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id, and the group id tells onContextItemSelected
                // which action was picked.
                int menuItemPosition = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, menuItemPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, menuItemPosition, 0, R.string.photo_context_menu_share);
                }
            }

            public PhotoViewHolder(View itemView, int cellSize, ItemClickListener clickListener) {
                super(itemView);
                thumbnail = null;
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The long-press menu is only registered when at least one of its entries would be
                // added.
                if ((canSetWallpaper) || (canShare)) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // These are LinearLayout params, which fit a LinearLayout parent in
                    // index_grid_entry, and they give a cellSize by cellSize square.
                    LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(cellSize, cellSize);
                    thumbnail.setLayoutParams(thumbParams);
                }
            }
        }
    }

    /**
     * An inner class, so it reads and clears the activity's wallpaperPending. The success toast
     * appears only for a change this screen started, and only once.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        private WallpaperChangedReceiver() {
        }

        @Override
        public final void onReceive(Context wallpaperContext, Intent wallpaperIntent) {
            if (wallpaperPending) {
                Toast.makeText(wallpaperContext, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    static {
        // Evaluated once when the class loads; canShare is always true, so the share entry always
        // appears.
        canSetWallpaper = !AppFlags.isWallpaperDisabled();
        canShare = true;
        parentResolver = new AndromoActivity.ParentResolver();
    }
}
