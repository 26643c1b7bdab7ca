package com.mivezo.songs.and.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded image on its view, if the view still waits for that image: the view's tag holds
 * the path it waits for, and a recycled view holds another path (or none) by the time the load
 * ends.
 */
public class ImageLoadCallback {
    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /**
     * Called on the main thread with the loaded image, or with null where the asset could not be
     * read; the view is then left as it is.
     */
    public void onImageLoaded(BitmapDrawable drawable) {
        // A null image or another tag leaves the view as it is.
        if (drawable != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag means a later callback for the same path does nothing.
            imageView.setTag(null);
        }
    }
}
