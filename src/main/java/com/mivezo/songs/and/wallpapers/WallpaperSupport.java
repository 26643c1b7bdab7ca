package com.mivezo.songs.and.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * The device's ways of setting a wallpaper besides the gallery's own: the set-as chooser
 * (ACTION_ATTACH_DATA) and the system's set-wallpaper activity (ACTION_SET_WALLPAPER).
 */
final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /** True where an app takes a photo through the set-as chooser, on releases before API 9 too. */
    static boolean isChooserPreferred() {
        // resolveActivity gives null when no installed activity handles the intent.
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** True where the device has a set-wallpaper activity to go to when no app takes the photo. */
    static boolean isAvailable() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    static void open(Activity activity) {
        // startActivity throws ActivityNotFoundException when nothing handles the intent, which
        // isAvailable checks for.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        // The application's package manager is used, so no Activity is needed to ask.
        return intent.resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }
}
