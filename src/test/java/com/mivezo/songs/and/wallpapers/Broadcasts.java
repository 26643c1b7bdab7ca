/*
 * Records each local broadcast whose action is one of the given names after the prefix, by
 * registering itself with LocalBroadcastManager in its constructor. Tests then read the recorded
 * intents, and remove them, straight from received.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records the local broadcasts named prefix + name, as a screen would receive them. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Holds intents in the order they were delivered.
     */
    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(Context context, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches a filter only if the filter holds every category the intent has, so
        // this also admits broadcasts marked CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
