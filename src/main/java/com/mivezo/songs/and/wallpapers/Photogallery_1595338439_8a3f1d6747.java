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

/**
 * Photo index screen that shows the gallery's thumbnails in a grid or list, opens the detail
 * screen on tap, and offers "set as wallpaper" and "share" from a long-press context menu.
 */
public class Photogallery_1595338439_8a3f1d6747 extends AndromoActivity implements ItemClickListener {

    /**
     * Static flag for enabling or disabling wallpaper support on this screen
     */
    private static boolean wallpaperSupported = !AppFlags.isWallpaperDisabled();

    /**
     * Static flag for enabling or disabling share support on this screen
     */
    private static boolean shareSupported = true;

    /**
     * Index of this gallery
     */
    int galleryIndex = -1;

    /**
     * Should provide "Wallpaper Set Successfully" message?
     */
    private boolean wallpaperPending = false;

    /**
     * Gallery index position to load
     */
    private int pendingPosition;

    /**
     * Receiver for monitoring wallpaper status
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Parent resolver for this screen
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Request code for permission requests
     */
    int permissionRequestCode;

    /**
     * Shows a confirmation once a requested wallpaper change has been applied
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The toast appears only for wallpaper changes this screen started, not for changes
            // made elsewhere. Clearing the flag limits it to one toast per change.
            if(wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Adapter for backing the photo grid
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        /**
         * Loader for the thumbnails
         */
        private ImageLoader imageLoader = null;

        /**
         * Photo adapter backing array
         */
        String[] photoFiles;

        /**
         * Android resource handler
         */
        Resources resources;

        /**
         * Photo array resource id
         */
        int photoArrayId = R.array.Photogallery_1595338439_8a3f1d6747_photo_index_files;

        /**
         * Thumbnail size to display in grid
         */
        private int thumbnailSize;

        /**
         * Click listener for photo items
         */
        private ItemClickListener clickListener;

        /**
         * Layout inflater for the given context
         */
        private final LayoutInflater inflater;

        /**
         * Builds the adapter with a fixed thumbnail edge length and the listener that receives
         * taps on items.
         */
        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener itemClickListener)
        {
            inflater = LayoutInflater.from(context);

            // create image loader
            imageLoader = ImageLoader.getInstance(context);

            // Load resources for backing
            resources = context.getResources();
            // Thumbnails come from the photo_index_files array, while getPhotoPath reads
            // photo_files. Both are indexed by the same position, so the two arrays must stay
            // aligned entry for entry.
            photoFiles = resources.getStringArray(photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = itemClickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder viewHolder, int position) {
            // Load the thumbnail if necessary
            if(viewHolder != null && viewHolder.thumbnail != null)
            {
                // The view's tag is set to this file before the load starts. The asynchronous
                // callback can then tell whether a recycled view still wants this image before
                // applying it.
                String file = "Photogallery_1595338439_8a3f1d6747/gallery_4/" + photoFiles[position];

                // Provide the image loader callback for updating the view once load is completed
                // asynchronously
                ImageLoadCallback callback = new ImageLoadCallback(viewHolder.thumbnail, file);

                // keep track of which file this view should have
                viewHolder.thumbnail.setTag(file);

                // load the thumbnail
                BitmapDrawable drawable = imageLoader.loadDrawable(file, callback);

                // if the image was cached
                if(drawable != null)
                {
                    // apply it !
                    viewHolder.thumbnail.setImageDrawable(drawable);

                    // update the tag to reflect that the thumbnail is now loaded and valid
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Individual view holder for a single grid/list item
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            /**
             * Item click listener
             */
            private ItemClickListener clickListener;

            /**
             * Actual thumbnail view
             */
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int thumbSize, ItemClickListener itemClickListener)
            {
                super(itemView);
                clickListener = itemClickListener;
                itemView.setOnClickListener(this);
                // The context menu is attached only when at least one of the two actions is
                // enabled, which avoids a menu with a title and no items.
                if(wallpaperSupported || shareSupported)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }

                // setup the thumbnail view
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if(thumbnail != null)
                {
                    // Every thumbnail is a square of the computed size, which keeps the grid cells
                    // uniform.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize ));
                }
            }

            @Override
            public final void onClick(View v) {
                if(clickListener != null)
                {
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if(wallpaperSupported)
                {
                    // Group id 1 marks the wallpaper item and group id 3 marks the share item;
                    // onContextItemSelected switches on these values. The adapter position is
                    // stored as the item id so the handler knows which photo was long-pressed.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if(shareSupported)
                {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Adapter for backing the photo grid
     */
    PhotoAdapter adapter;

    /**
     * Current layout manager
     */
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Recycler view for presenting contents
     */
    protected RecyclerView recyclerView;

    /**
     * Dynamic size of thumbnails
     */
    private int thumbnailSize = 0;

    private int columnCount = 0;

    /**
     * The layout style being used: 0 for linear, 1 for grid
     */
    private int layoutType = 1;

    /**
     * Prepare the selected wallpaper image
     *
     * @param position Selected wallpaper gallery position
     * @return URI of the saved file, or null if no image is set for the position or the copy failed
     */
    private Uri prepareWallpaperFile(int position, boolean isWallpaper)
    {
        String selectedImage = getPhotoPath(position);

        // An empty path means the position has no image, and the method then returns null.
        if(selectedImage != "")
        {
            // parse into uri
            Uri imageUri = Uri.parse(selectedImage);

            // extract filename from it
            String filename = null;
            String extension = null;
            if(imageUri != null)
            {
                filename = imageUri.getLastPathSegment();
                extension = (filename != null && filename.contains(".")) ? filename.substring(filename.lastIndexOf(".")) : ".jpg";

                // calculate our new filename
                if(isWallpaper)
                {
                    if(filename != null && filename.contains("."))
                    {
                        // use wallpaper prefix and proper extension
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                    else
                    {
                        // set default
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else if (filename == null || "".equals(filename))
                {
                    // Ensure we have a valid name
                    filename = "image";
                    extension = ".jpg";
                }

                // Formulate the save path
                File path = null ;
                // From Froyo on, the file is saved under the public Pictures directory. Older
                // releases build the same Pictures path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Mivezo Songs and Wallpapers");
                else
                    path = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +  "Mivezo Songs and Wallpapers");

                // Creates the app's picture folder on first use, before a unique name is chosen
                // inside it.
                if(!path.exists()) path.mkdirs();

                // Get the absolute path for this location
                String absolutePath = path.getAbsolutePath();

                // Calculate an unused filename
                File imageFile = null;
                if(absolutePath != null)
                {
                    absolutePath = buildUniqueFileUri(absolutePath, filename, extension);
                }

                // if the file path is valid, fix up the URI and formulate the file object
                if(absolutePath != null)
                {
                    // Fix up the imageUri to point to the filepath in the storage media store
                    imageUri = Uri.parse(absolutePath);
                    if(imageUri != null)
                    {
                        imageFile = new File(imageUri.getPath());
                    }
                }
                else
                {
                    imageUri = null;
                }

                // Copy the file if possible
                if(imageFile != null)
                {
                    try
                    {
                        // Copy the file
                        copyAsset(getResources().getAssets().openFd(selectedImage), imageFile);

                        // Notify the media scanner to scan the file
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        // Asks the media scanner to index the copied file so it shows up in
                        // galleries and in the media store lookup.
                        sendBroadcast(intent);
                    }

                    catch (IOException e) {
                        e.printStackTrace();

                        // Tell the user it failed, and return no URI for a missing or partial file
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        imageUri = null;
                    }
                }

                // Return the file URI
                return imageUri;
            }
        }

        return null;
    }

    /**
     * Get a URI that refers to the specified file on the media store
     *
     * @param context Context
     * @param imageFile Image file object
     * @return URI of the file in the Media store
     */
    private static Uri getMediaStoreUri(Context context, File imageFile)
    {
        // First try looking up the file in the media store
        String imagePath = imageFile.getAbsolutePath();

        // Looks up an existing media store row whose data column equals this absolute path. A file
        // saved earlier is then reused instead of being inserted again.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID}, "_data=? ", new String[]{imagePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Builds a content URI of the form EXTERNAL_CONTENT_URI/<id> for the row that was
            // found.
            return Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            if (cursor != null) cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, imagePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            if (cursor != null) cursor.close();
            // Neither a media store row nor a file exists, so no URI can be offered.
            return null;
        }
    }

    /**
     * Find an unused filename and return the full URI to it
     *
     * @param absolutePath Absolute path of the parent/directory
     * @param filename Suitable filename to increment from
     * @param extension Extension of the file, e.g. .jpg
     * @return URI of the new file
     */
    private static String buildUniqueFileUri(String absolutePath, String filename, String extension)
    {
        // The extension is expected to include its leading dot, for example ".jpg", because it is
        // appended directly after the name or counter.
        String name = filename + extension;
        File file = new File(absolutePath, name);
        int c = 0;
        while(file.exists())
        {
            // Tries "name + extension" first, then appends 1, 2, 3 ... until no file with that
            // name exists. For example, wallpaper.jpg, then wallpaper1.jpg, then wallpaper2.jpg.
            // Earlier saved copies are therefore never overwritten.
            name = filename + ++c + extension;
            file = new File(absolutePath, name);
        }

        // build the new URI for this file
        return "file://" + absolutePath + File.separator + name;
    }

    /**
     * Copy an asset into the given file on disk
     *
     * @param fd Asset file descriptor
     * @param imageFile File where the file should be saved
     * @throws IOException
     */
    private static void copyAsset(AssetFileDescriptor fd, File imageFile) throws IOException
    {
        InputStream is = null;
        OutputStream os = null;
        try{
            byte[] buffer = new byte[8192];
            int count;
            is = new BufferedInputStream(fd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(imageFile));
            // Copies the asset in 8192-byte chunks until read returns -1 at end of stream.
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Both streams are closed even when the copy fails. A close failure is rethrown, so
            // the caller sees it as an IOException.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Get the photo path for a given gallery index
     *
     * @param position Index of the photo whose path is needed
     * @return Photo path as String
     */
    private String getPhotoPath(int position)
    {
        // The position must be a valid index into photo_files; an empty entry yields an empty
        // path.
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1595338439_8a3f1d6747_photo_files);
        String photo = "";
        if(!"".equals(photoFiles[position]))
        {
            photo = "Photogallery_1595338439_8a3f1d6747/gallery_4/" + photoFiles[position];
        }
        return photo;
    }

    /**
     * Set the specified gallery image as wallpaper
     *
     * @param position Index of the wallpaper to be set
     */
    private void setAsWallpaper(int position)
    {
        if(wallpaperSupported)
        {
            // Set the wallpaper directly on old releases, otherwise go through the chooser
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserPreferred())
            {
                String selectedImage = getPhotoPath(position);
                if (selectedImage != "")
                {
                    try
                    {
                        // Flag that we're pending an activity intent
                        // This is used to show the wallpaper set successfully message to
                        // the user upon processing the wallpaper change event receiver
                        wallpaperPending = true;

                        InputStream is = getResources().getAssets().open(selectedImage);
                        try
                        {
                            WallpaperManager.getInstance(this).setStream(is);
                        }
                        finally
                        {
                            is.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // Remove the wallpaper set pending flag since we've failed to set the wallpaper
                        wallpaperPending = false;

                        // Tell the user it failed
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                // Apply the wallpaper using wallpaper chooser
                openSetWallpaperChooser(position);
            }
        }
    }

    /**
     * Open the wallpaper chooser
     *
     * @param position Gallery index
     */
    private void openSetWallpaperChooser(int position)
    {
        if(wallpaperSupported)
        {
            String selectedImage = getPhotoPath(position);
            if (selectedImage != "")
            {
                // Get a suitable filename and save this file to a valid location if possible
                Uri outputUri = prepareWallpaperFile(position, wallpaperSupported);

                // Get a media store uri
                outputUri = (outputUri != null) ? getMediaStoreUri( this, new File( outputUri.getPath() ) ) : null;

                // Prompt the user for wallpaper
                if(outputUri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                    // Set the data
                    intent.setDataAndType(outputUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets the app picked in the chooser read the media store URI passed to it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The chooser is started in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Fire the intent if possible
                    try {
                        startActivity(chooser);
                    }
                    catch (ActivityNotFoundException e) {
                        // Check if we should fallback to in-built wallpaper mechanism
                        if(WallpaperSupport.isAvailable())
                        {
                            WallpaperSupport.open(this);
                        }
                        else
                        {
                            try {
                                if (selectedImage != "")
                                {
                                    try
                                    {
                                        // Flag that this is a wallpaper succes so feedback will be provided
                                        wallpaperPending = true;

                                        // Perform the fallback and save to wallpaper manager
                                        InputStream is = getResources().getAssets().open(selectedImage);
                                        try
                                        {
                                            WallpaperManager.getInstance(this).setStream(is);
                                        }
                                        finally
                                        {
                                            is.close();
                                        }
                                    }
                                    catch (IOException ex)
                                    {
                                        // Remove the pending status since wallpaper set was unsuccessful
                                        wallpaperPending = false;

                                        // Tell the user it failed
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch (NullPointerException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ensure the item is valid
        int itemId = item.getItemId();
        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder is not bound.
        // Such a menu item does not refer to any photo.
        if (itemId != RecyclerView.NO_POSITION) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1: // selected gallery wallpaper
                    if (wallpaperSupported)
                    {
                        // Request permission to write to external storage
                        permissionRequestCode = 2;
                        // The position is kept in a field because the permission result arrives
                        // later, in onRequestPermissionsResult, which then calls
                        // setAsWallpaper(pendingPosition).
                        pendingPosition = itemId;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // The OK and Cancel buttons share this listener, and only
                                        // OK goes on to request the permission.
                                        if(which == DialogInterface.BUTTON_POSITIVE)
                                        {
                                            // Request the permission
                                            ActivityCompat.requestPermissions(Photogallery_1595338439_8a3f1d6747.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        }
                                    }
                                };

                                // The explanation dialog is shown only when the system says a
                                // rationale is needed. Otherwise the permission is requested
                                // straight away.
                                AlertDialog dialog = new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .create();
                                dialog.show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        }
                        else
                        {
                            // The permission is already granted, so the wallpaper is applied
                            // without a request.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3: // share picture
                    if (shareSupported) {
                        intent = null;
                        if (shareSupported) {
                            intent = new Intent(Intent.ACTION_SEND);

                            // Set the mime type
                            intent.setType("image/jpeg");

                            String photoPath = getPhotoPath(itemId);
                            if (photoPath != "") {

                                // Set the data
                                Uri shareUri = Uri.parse("content://com.mivezo.songs.and.wallpapers.provider.FileAssetProvider/" + photoPath);
                                intent.putExtra(Intent.EXTRA_STREAM, shareUri);

                                // Create the chooser
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                            else {
                                // A position with no image path produces no intent, so nothing is
                                // started.
                                intent = null;
                            }
                        }

                        if (intent != null) {
                            startActivity(intent);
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1595338439_8a3f1d6747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup the wallpaper event receiver
        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver registered here is unregistered in onDestroy. The two must stay paired for
        // the lifetime of the activity.
        registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

        // Init the gallery index if necessary
        if(galleryIndex == -1)
        {
            // The gallery index is resolved only once, while the field still holds its initial
            // value of -1.
            galleryIndex = GalleryIndexResolver.getListingIndex(this);
        }

        // Set activity title
        setToolbarTitle(R.string.Photogallery_1595338439_8a3f1d6747_activity_title);

        // Setup the recycler view
        recyclerView = findViewById(R.id.recycler);
        if(recyclerView != null)
        {
            // Get the default display for use display
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Compute the thumbnail size
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);

            // Update the thumbnail size to make best use of the screen
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the screen width is not an exact multiple of the
            // thumbnail size. For example, width 1000 and height 1600 give a thumbnail of min(333,
            // 533) = 333, so 1000/333 = 3 columns. Because 3.003 > 3, this becomes 4 columns, and
            // the next statement then makes each thumbnail 1000/4 = 250.
            if(columnCount < (display.getWidth()/(double)thumbnailSize)) columnCount++;
            // Shrinks the thumbnails so that columnCount of them exactly fill the width. With a
            // 1080-wide screen and a 360 thumbnail the division is exact, so it stays 3 columns of
            // 360.
            thumbnailSize = display.getWidth() / columnCount;

            // Apply fixed size for performance
            recyclerView.setHasFixedSize(true);

            // Pick the layout manager for the chosen style
            switch (layoutType)
            {
                case 0: // linear
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case 1: // grid
                    // The grid's span count must be the same columnCount used to size the
                    // thumbnails, or the rows will not fill the width.
                    layoutManager = new ColumnGridLayoutManager(this, columnCount);
                    break;

                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            // set decorator for layout
            if(layoutType == 1) recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));

            // finally set the adapter
            recyclerView.setAdapter(adapter);
        }

        // Load the ad if one is available
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(wallpaperReceiver);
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
    protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable only when the parent resolver accepts it under
        // the "material" style.
        return parentResolver.isReachable(this, NAVIGATION_STYLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Handle the read/write external storage request
        if(requestCode == 2)
        {
            // An empty grantResults array, as on a cancelled request, counts as not granted, and
            // nothing happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission was granted
                setAsWallpaper(pendingPosition);
            }
        }

        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        try
        {
            // Use reflection to get the detail class
            Class detailClass = Class.forName("com.mivezo.songs.and.wallpapers.Photogallery_1595338439_8a3f1d6747_Content");
            Intent intent = new Intent(this, detailClass);

            // Reuse an existing detail screen instead of stacking another one
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pass the index to open to the activity intent
            intent.putExtra("index_position", position);

            // Fire the activity
            startActivity(intent);
        }

        catch (ClassNotFoundException e)
        {
        }
    }
}
