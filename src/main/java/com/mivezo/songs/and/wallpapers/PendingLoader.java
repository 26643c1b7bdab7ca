package com.mivezo.songs.and.wallpapers;

/**
 * Marks what loads cache files from internal storage for the players (AudioCacheService).
 */
public interface PendingLoader
{
}
