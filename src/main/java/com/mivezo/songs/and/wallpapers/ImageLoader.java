package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads the galleries' asset images off the main thread and keeps them in a memory cache shared
 * by the index and detail screens.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Resources resources;
    /** One loading thread, which ends when there is nothing left to load. */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Sized in bytes: an eighth of the memory the app may use. */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String path, BitmapDrawable drawable) {
            // Counted in bytes to match the cache's size.
            return drawable.getBitmap().getByteCount();
        }
    };

    private ImageLoader(Context context) {
        resources = context.getResources();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context, so the lasting instance holds no activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the image at the asset path when it is cached. Otherwise returns null and decodes
     * the asset on the loader's thread; the callback then gets the image on the main thread.
     */
    public BitmapDrawable loadDrawable(final String path, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = null;
                try {
                    InputStream stream = resources.getAssets().open(path);
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        // Data that is not an image decodes to null and is not cached, so the next
                        // request tries again.
                        if (bitmap != null) {
                            drawable = new BitmapDrawable(resources, bitmap);
                            cache.put(path, drawable);
                        }
                    } finally {
                        stream.close();
                    }
                } catch (IOException e) {
                    // An unreadable asset leaves the drawable null; the callback still runs with
                    // null.
                    e.printStackTrace();
                }
                final BitmapDrawable loaded = drawable;
                // Posted to the main thread, since only that thread may touch the views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(loaded);
                    }
                });
            }
        });
        return null;
    }
}
