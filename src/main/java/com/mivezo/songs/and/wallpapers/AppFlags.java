package com.mivezo.songs.and.wallpapers;

import android.app.WallpaperManager;
import android.os.Build;

/**
 * What the device lets the app do, asked once by the screens that offer it.
 */
final class AppFlags {
    private AppFlags() {
    }

    /** True where the device has no wallpaper, or does not let apps set one (API 23 and 24 on). */
    static boolean isWallpaperDisabled() {
        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        // Each call is guarded by its own version check through short-circuiting. Below API 23
        // this is always false. It needs AndromoApplication's instance to be set.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported())
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed());
    }
}
