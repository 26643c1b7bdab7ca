package com.mivezo.songs.and.wallpapers;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents the players make replace each other. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Ids count from 1 again each time the process starts.
        return lastId.incrementAndGet();
    }
}
