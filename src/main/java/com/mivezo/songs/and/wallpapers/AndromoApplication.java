package com.mivezo.songs.and.wallpapers;

import android.app.Application;

/**
 * The application: keeps the one instance so that code without a context (FileAssetProvider's
 * error text) can reach the app's resources.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so getInstance() returns null until the application's onCreate has run.
        instance = this;
    }
}
