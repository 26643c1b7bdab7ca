package com.mivezo.songs.and.wallpapers;

/**
 * Receives a tap on an entry of a photo index, by the entry's adapter position.
 */
public interface ItemClickListener {
    /**
     * Positions count from 0 in the index's adapter.
     */
    void onItemClick(int position);
}
