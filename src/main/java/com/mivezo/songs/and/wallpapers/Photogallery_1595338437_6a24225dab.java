/*
 * Shows a grid of bundled image assets and lets the user open one, set it as wallpaper, or share
 * it from a long-press menu. onCreate sizes square columns from the display and hands them to
 * PhotoIndexAdapter, whose view holders forward taps to onItemClick and build the context menu
 * that onContextItemSelected dispatches on by group id. A wallpaper request first checks storage
 * write permission and stores the item in pendingItemPosition, so onRequestPermissionsResult can
 * resume it later. applyWallpaper either exports the asset to Pictures and offers a "set as"
 * chooser, or streams it straight to WallpaperManager. A receiver registered in onCreate and
 * removed in onDestroy turns the wallpaperPending flag into a success toast.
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

public class Photogallery_1595338437_6a24225dab extends AndromoActivity implements ItemClickListener {
    /**
     * Static flags are shared with the static nested view holder, which reads them to decide which
     * context menu entries exist. wallpaperEnabled is read once from AppFlags when the class
     * loads.
     */
    private static boolean wallpaperEnabled = !AppFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    /**
     * Consulted only by isParentReachable.
     */
    private static ParentResolver parentResolver = new ParentResolver();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoIndexAdapter adapter;
    /**
     * -1 means not yet resolved; onCreate asks GalleryIndexResolver only while it still holds -1.
     */
    int galleryIndex = -1;
    /**
     * Set to 2 before a wallpaper permission request; the rationale dialog's listener reads it
     * when the user confirms.
     */
    int permissionRequestCode;
    /**
     * Adapter position of the item waiting for the permission result, so the asynchronous callback
     * knows which image to apply.
     */
    private int pendingItemPosition;
    /**
     * Set true just before WallpaperManager.setStream and cleared on IOException or when the
     * change broadcast arrives, so only wallpapers set here trigger the success toast.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Column width and count are computed in onCreate; layoutMode 1 gives a spaced grid, any other
     * value gives a linear list.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    private int layoutMode = 1;

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * the base images URI with that row id appended. If no row matches but the file exists, it
     * inserts a row holding only the path and returns the inserted URI; if the file is missing it
     * returns null. Each branch closes the cursor before returning.
     */
    private static Uri getMediaStoreUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else if (file.exists()) {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) cursor.close();
            return null;
        }
    }

    private static String uniqueFileUri(String parentDirPath, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(parentDirPath, fileName);
        int count = 0;
        while (file.exists()) {
            count++;
            fileName = baseName + count + extension;
            file = new File(parentDirPath, fileName);
        }

        return "file://" + parentDirPath + File.separator + fileName;
    }

    /**
     * Copies the asset stream to the destination in 8 KB chunks through buffered streams.
     * IOExceptions are logged and rethrown, so the caller can show its failure toast. The streams
     * are closed in finally, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File destination) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(source.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destination));
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Copies the asset at the given position into the public Pictures subfolder under a unique
     * name, then asks the media scanner to index it. It returns the destination file URI, or null
     * when the asset path is empty or the copy fails (the failure toast is then shown).
     */
    private Uri copyAssetToPictures(int itemPosition, boolean isWallpaper) {
        String assetPath = getAssetPath(itemPosition);
        File file = null;
        Uri uri = null;
        if (assetPath != "") {
            uri = Uri.parse(assetPath);
            if (uri != null) {
                String baseName = uri.getLastPathSegment();
                // Takes the extension from the last dot of the asset's final path segment, so
                // "sunset.png" gives ".png"; a segment without a dot gets ".jpg".
                String extension = (baseName != null && baseName.contains(".")) ? baseName.substring(baseName.lastIndexOf(".")) : ".jpg";
                // The only caller passes wallpaperEnabled, which is true whenever it gets here.
                // Wallpaper exports keep the original extension but are renamed "wallpaper", so
                // repeated exports become wallpaper.png, wallpaper1.png, and so on.
                if (isWallpaper) {
                    if (baseName != null && baseName.contains(".")) {
                        extension = baseName.substring(baseName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (baseName != null && !"".equals(baseName)) {
                    } else {
                        baseName = "image";
                        extension = ".jpg";
                    }
                }
                File dir;
                // From FROYO on, the public Pictures directory API is used. Older versions build
                // the same Pictures path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mivezo Songs and Wallpapers");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Mivezo Songs and Wallpapers");
                }
                // The result of mkdirs is not checked. A directory that could not be created
                // surfaces later as an IOException from the FileOutputStream in the copy.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String destinationPath = dir.getAbsolutePath();
                if (destinationPath != null) {
                    destinationPath = uniqueFileUri(dir.getAbsolutePath(), baseName, extension);
                }
                Uri destinationUri;
                if (destinationPath != null) {
                    destinationUri = Uri.parse(destinationPath);
                    if (destinationUri != null) {
                        file = new File(destinationUri.getPath());
                    }
                } else {
                    destinationUri = null;
                }
                if (file != null) {
                    try {

                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws an IOException, which is handled below.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps; the later MediaStore lookup may also find it this way.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        // A null result tells openSetAsChooser the export failed; the user has
                        // already seen the toast.
                        destinationUri = null;
                    }
                }
                uri = destinationUri;
            }
        }

        return uri;
    }

    /**
     * Maps an adapter position to an asset path under the gallery folder, using the photo_files
     * array. An empty array entry yields "". The position must lie within the array. The adapter
     * shows names from the separate photo_index_files array, so the two arrays must line up
     * position by position.
     */
    private String getAssetPath(int position) {
        String value = "";
        String[] assetEntryNames = getResources().getStringArray(R.array.Photogallery_1595338437_6a24225dab_photo_files);
        if (!"".equals(assetEntryNames[position])) {
            value = "Photogallery_1595338437_6a24225dab/gallery_2/" + assetEntryNames[position];
        }
        return value;
    }

    /**
     * On GINGERBREAD and later, or when WallpaperSupport prefers a chooser, it hands off to
     * openSetAsChooser. Otherwise it streams the asset straight into WallpaperManager.
     * wallpaperPending is raised before setStream, so the resulting change broadcast produces the
     * success toast.
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || WallpaperSupport.isChooserPreferred()) {
                openSetAsChooser(position);
            } else {
                String src = getAssetPath(position);
                if (src != "") {
                    try {
                        wallpaperPending = true;
                        InputStream input = getResources().getAssets().open(src);
                        try {
                            WallpaperManager.getInstance(this).setStream(input);
                        } finally {
                            input.close();
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exports the asset to Pictures, then resolves its MediaStore content URI, because
     * ACTION_ATTACH_DATA handlers are given a content URI with read and write grants rather than a
     * file path. If the export or the lookup returns null, no chooser opens.
     * FLAG_ACTIVITY_NEW_TASK is set on the chooser intent itself.
     */
    private void openSetAsChooser(int itemPosition) {
        if (wallpaperEnabled) {
            String assetPath = getAssetPath(itemPosition);
            if (assetPath != "") {
                Uri exportedUri = copyAssetToPictures(itemPosition, wallpaperEnabled);
                Uri fileMediaStoreUri = (exportedUri != null) ? getMediaStoreUri(this, new File(exportedUri.getPath())) : null;
                if (fileMediaStoreUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(fileMediaStoreUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No activity accepts the image: use the alternative handler or set the wallpaper directly
                        if (WallpaperSupport.isAvailable()) {
                            WallpaperSupport.open(this);
                        } else {
                            try {
                                // Same direct setStream path as applyWallpaper, including raising
                                // wallpaperPending before the call and clearing it on failure.
                                String src = getAssetPath(itemPosition);
                                if (src != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream input = getResources().getAssets().open(src);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(input);
                                        } finally {
                                            input.close();
                                        }
                                    } catch (IOException el) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the detail activity by class name at run time; if the class cannot be found, the
     * tap is silently ignored. The position travels as the "index_position" extra. CLEAR_TOP
     * clears the activities above an existing instance of the target in the task.
     */
    @Override
    public void onItemClick(int position) {
        try {
            Class<?> detailActivityClass = Class.forName("com.mivezo.songs.and.wallpapers.Photogallery_1595338437_6a24225dab_Content");
            Intent contentIntent = new Intent(this, detailActivityClass);
            contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent.putExtra("index_position", position);
            startActivity(contentIntent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate puts in the toolbar.
        return getString(R.string.Photogallery_1595338437_6a24225dab_activity_title);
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
        // Supplies the parent activity class names that the base class uses for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentResolver with the base class's NAVIGATION_STYLE.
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
        // The menu item id carries the adapter position and the group id carries the action, as
        // set in PhotoViewHolder.onCreateContextMenu: group 1 is wallpaper and group 3 is share.
        // NO_POSITION goes to super untouched.
        final int position = item.getItemId();
        final int menuGroup = item.getGroupId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent target = null;
        switch (menuGroup) {
            case 1:
                if (wallpaperEnabled) {
                    // Both values are stored before any permission flow starts, because the grant
                    // arrives later in onRequestPermissionsResult, which reads
                    // pendingItemPosition.
                    permissionRequestCode = 2;
                    pendingItemPosition = position;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Shows the rationale dialog when the system asks for one. Only the
                        // positive button requests the permission; cancelling leaves nothing to
                        // resume.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String alertMessage = getString(R.string.file_save_permission_request);
                            final DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Photogallery_1595338437_6a24225dab.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(alertMessage);
                            builder.setPositiveButton(android.R.string.ok, alertClickListener)
                                    .setNegativeButton(android.R.string.cancel, alertClickListener);
                            builder.create().show();
                        } else {
                            // Uses the literal 2, the same code stored in permissionRequestCode,
                            // so both paths land in the same case of onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        // With the permission already granted, the wallpaper is applied at once,
                        // with no callback round trip.
                        applyWallpaper(pendingItemPosition);
                    }
                }
                return true;
            // No menu entry is added with group 2, so this case only ends with the final return
            // true.
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    if (shareEnabled) {
                        // The share intent points at the FileAssetProvider content URI with the
                        // asset path appended, so receiving apps read the asset through that
                        // provider. The MIME type is fixed to image/jpeg whatever the file's
                        // extension. An empty asset path leaves target null, and no chooser
                        // starts.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String src = getAssetPath(position);
                        if (src != "") {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + src));
                            target = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                    }
                    if (target != null) {
                        startActivity(target);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before anything else and paired with the unregister call in
        // onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangedReceiver, filter);
        if (galleryIndex == -1) {
            galleryIndex = GalleryIndexResolver.getListingIndex(this);
        }
        setToolbarTitle(R.string.Photogallery_1595338437_6a24225dab_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Columns are about a third of the shorter side; a partial column is rounded up, then
            // the width is split evenly. Example: 1080x1920 gives min(360,640)=360 and 3 columns
            // of 360. For 1920x1080: 360 gives 5.33, rounded up to 6 columns of 1920/6=320.
            columnWidth = Math.min(display.getWidth()/3,display.getHeight()/3);
            columnCount = display.getWidth()/columnWidth;
            // Add a column when the width does not divide evenly
            if (columnCount < (double) display.getWidth() / columnWidth) {
                columnCount++;
            }
            columnWidth = display.getWidth()/columnCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new ColumnGridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The final column width becomes the square thumbnail size, and this activity receives
            // item clicks.
            adapter = new PhotoIndexAdapter(this, columnWidth, this);
            if (layoutMode == 1) {
                // The 4.0f spacing decoration is only added in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }
            recyclerView.setAdapter(adapter);
        }
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Fills the ad container now; onDelayedAdLoad repeats the same load when the base class
        // triggers it.
        AdLoader.load(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissionStrings, int[] grantResults) {
        // Code 2 covers both the direct request and the rationale dialog path. The stored item is
        // applied only if the first result is granted; a denial does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(pendingItemPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionStrings, grantResults);
                break;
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
     * The system broadcasts wallpaper changes from any source, so the outer wallpaperPending flag
     * limits the toast to changes this activity started.
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Thumbnail names come from the photo_index_files array, and the item count equals its length.
     * Each name is loaded from the same gallery asset folder that getAssetPath uses.
     */
    public static final class PhotoIndexAdapter extends RecyclerView.Adapter {
        int photoIndexArrayId = R.array.Photogallery_1595338437_6a24225dab_photo_index_files;
        Resources resources;
        String photoFiles[];
        private int imageSize;
        private ItemClickListener itemClickListener;
        private ImageLoader imageLoader = null;
        private final LayoutInflater inflater;

        public PhotoIndexAdapter(Context context, int imageSizePx, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            imageSize = imageSizePx;
            itemClickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            if (photoViewHolder != null) {
                if (photoViewHolder.thumbnail != null) {
                    // The view is tagged with the URL before loading. If the loader returns a
                    // drawable right away, it is shown and the tag cleared. Otherwise the tag
                    // stays while the callback, built with this view and URL, is pending.
                    String fileUrl = "Photogallery_1595338437_6a24225dab/gallery_2/" + photoFiles[position];
                    ImageLoadCallback callback = new ImageLoadCallback(photoViewHolder.thumbnail, fileUrl);
                    photoViewHolder.thumbnail.setTag(fileUrl);
                    final BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(fileUrl, callback);
                    if (bitmapDrawable != null) {
                        photoViewHolder.thumbnail.setImageDrawable(bitmapDrawable);
                        photoViewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, imageSize, itemClickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            /**
             * The thumbnail gets square LinearLayout params of imageSizePx, so its parent in
             * index_grid_entry needs to be a LinearLayout. The context menu listener is attached
             * only if wallpaper or share is enabled.
             */
            public PhotoViewHolder(View itemView, int imageSizePx, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSizePx, imageSizePx);
                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(View v) {
                if (this.clickListener != null) {
                    // getAdapterPosition can be NO_POSITION while the layout is changing, and that
                    // value is passed on to onItemClick unchanged.
                    final int clickPosition = this.getAdapterPosition();
                    this.clickListener.onItemClick(clickPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View contextView, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Each entry's item id is the adapter position and its group id selects the
                // action: 1 for wallpaper, 3 for share. onContextItemSelected relies on both.
                final int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
