/*
 * Tests for Playlist. Each test builds a three-track playlist with PlaylistExpander. The tests
 * check how next and previous move the current index under each repeat mode, how a shuffled order
 * runs, and that build gives null when one entry can't be read. The stub HTTP server is started
 * once for the class so that remote entries have something to answer them.
 */
package com.mivezo.songs.and.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import stubs.StubServer;

/** The rules the playlist managers and the audio service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @BeforeClass
    public static void startServer() {
        // start gives null when the port is taken; that result is ignored, since a server already
        // running on the port answers just the same.
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    private static Playlist threeTracks() {
        // The four arrays run in parallel, with one entry per track: a.wav, b.wav and c.wav, all
        // of the asset kind.
        return new Playlist.PlaylistExpander("test/playlist", null).addTracks(
                new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = threeTracks();
        list.setCurrentIndex(2);
        // With the default repeat mode, both manual and automatic steps past the last index give
        // -1 and leave the current index at 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 only on an automatic advance; a manual next still moves on, so
        // from 1 it goes to 2 and then past the end to -1.
        assertEquals(2, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, list.previous());
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic next goes from 2 to 0, and previous goes from 0
        // back to 2.
        assertEquals(0, list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.previous());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist list = threeTracks();
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        // The loop takes two more steps after the current track, so three distinct indexes prove
        // that no track repeats.
        for (int i = 1; i < 3; i++) {
            played.add(list.next(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(3, played.size());
        assertEquals(-1, list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The wrap returns to the start of the shuffled order, which is track 1, the track that
        // was current when shuffle ran.
        assertEquals(1, list.next(Playlist.AdvanceReason.MANUAL));
        Playlist inListOrder = threeTracks();
        // the same tracks, but the shuffled order starts with track 1
        for (int i = 0; i < 3; i++) {
            assertTrue(list.getItem(i).isSameTrack(inListOrder.getItem(i)));
        }
        // The items match index by index, so hasSameOrder must compare the play order; a shuffled
        // order starting at 1 can never equal 0, 1, 2.
        assertFalse(list.hasSameOrder(inListOrder));
    }

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() {
        // The second entry is a feed URL that the stub server answers with 404.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist", null).addTracks(
                new String[]{"a.wav", "http://localhost:8765/missing.xml"}, new String[]{"A", "Gone"},
                new String[]{"", ""}, new String[]{"asset", "feed"});
        // The expander is not cancelled, so the null from build comes from the unreadable feed and
        // not from a cancellation.
        assertFalse(expander.isCancelled());
        assertNull(expander.build());
    }
}
