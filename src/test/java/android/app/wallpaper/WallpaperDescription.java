package android.app.wallpaper;

/**
 * Test-classpath stand-in for an SDK 36 class. Robolectric 4.18.1's ShadowWallpaperManager names it
 * in its method signatures, and SDK 35 (the tests' SDK) has none, so WallpaperManager could not
 * even load under test without it. Nothing calls it on SDK 35.
 */
public final class WallpaperDescription {
}
