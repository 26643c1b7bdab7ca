/*
 * Checks AudioCacheMap's least-recently-used eviction at a fixed capacity, and its merging of two
 * maps. cachedFile makes a real empty file at the map's own path for a URI and marks the item
 * cached, so eviction and merge act on a file that exists on disk.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    static final String A = "http://localhost:8765/a.wav";
    static final String B = "http://localhost:8765/b.wav";
    static final String C = "http://localhost:8765/c.wav";

    private String cachedFile(AudioCacheMap map, String uri) throws Exception {
        String path = map.createFilePath(uri);
        // The directory may not exist yet; createNewFile must succeed so the later exists check
        // proves a deletion.
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        map.setFilePath(uri, path);
        map.setCached(uri, true);
        return path;
    }

    @Test
    public void pastItsCapacityTheItemUsedLongestAgoGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removal as uri, path and flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, bDeleted) -> deleted.add(uri + " " + path + " " + bDeleted));
        String pathA = cachedFile(map, A);
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        // Reading A makes it the newest, so adding C evicts B, which has no file and raises no
        // callback.
        map.getItem(A);
        map.setStatus(C, CacheItem.CacheState.QUEUED);
        assertFalse(map.contains(B));
        assertTrue(deleted.isEmpty());

        // Now A is older than C, so it goes: its file is deleted and reported with true.
        map.setStatus("http://localhost:8765/d.wav", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains(A));
        assertFalse(new File(pathA).exists());
        assertEquals(List.of(A + " " + pathA + " true"), deleted);
        assertTrue(map.contains(C));
    }

    @Test
    public void mergeAddsTheOtherItemsAndNeverLosesACachedFile() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        String pathA = cachedFile(loaded, A);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setProgressAndStatus(A, 700, CacheItem.CacheState.PLAYING);
        String pathB = cachedFile(current, B);

        // A keeps loaded's file while taking current's state and progress; B, only in current, is
        // added.
        loaded.merge(current);
        CacheItem a = loaded.getItem(A);
        assertTrue(a.cached);
        assertEquals(pathA, a.filePath);
        assertEquals(CacheItem.CacheState.PLAYING, a.state);
        assertEquals(700, a.progress);
        assertEquals(pathB, loaded.getSavedPath(B));
    }
}
