package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An audio player's list of tracks, with the track selected now, the order they play in and what
 * happens at the end of a track. A playlist is made by a PlaylistExpander and saved and read back
 * by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Whether playback goes on by itself to the next track when one ends. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /** Why the playlist moves on: the user asked for the next track, or a track ended. */
    public enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** isExpandable's answers, by track types array; clearCache empties it. */
    private static final Map<Integer, Boolean> expandableCache = new HashMap<Integer, Boolean>();

    public final String id;
    public final String title;
    /** The assets folder that holds the playlist's asset tracks: the playlist's id. */
    public final String folder;
    public String ownerClassName;
    public AdvanceMode advanceMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState state;

    private final List<AudioItem> items;
    /**
     * -1 means no track is selected, so getCurrentItem gives null.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: order[n] is the index of the n-th track to play. */
    private int[] order;

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        title = expander.title;
        // The folder is always the id, so renaming a playlist moves where its asset tracks are
        // looked for.
        folder = expander.id;
        ownerClassName = expander.ownerClassName;
        advanceMode = expander.advanceMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        state = expander.state;
        // A copy, so tracks the expander adds later never reach this playlist. It is unmodifiable,
        // so order can never fall out of step with it.
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(expander.tracks));
    }

    /** True when the track types array names a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        synchronized (expandableCache) {
            // Keyed by the types array alone, so a second call with another files array gets the
            // first answer.
            Boolean expandable = expandableCache.get(typesResId);
            if (expandable == null) {
                Resources res = context.getResources();
                String[] types = res.getStringArray(typesResId);
                String[] files = res.getStringArray(filesResId);
                expandable = false;
                // Walks only as far as the shorter array. A feed entry with an empty file name
                // does not count.
                for (int i = 0; i < types.length && i < files.length; i++) {
                    if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                        expandable = true;
                    }
                }
                expandableCache.put(typesResId, expandable);
            }
            return expandable;
        }
    }

    public static void clearCache() {
        synchronized (expandableCache) {
            expandableCache.clear();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked. An invalid index makes getCurrentItem null, and the next step starts
        // at play position 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when tracks share an address. A null uri argument never
            // matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Shuffles every index, then moves the current one to the front. Example: 4 tracks,
        // current 2, shuffled [3, 0, 2, 1], gives [2, 3, 0, 1].
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            // Removes by value: remove(int) would remove the element at that position instead.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the track after the current one in play order. When a track ended, ONE_TRACK repeats
     * it; past the last track only ALL_TRACKS starts again.
     *
     * @return The new current index, or -1 (current index unchanged) when there is no next track.
     */
    public int next(AdvanceReason reason) {
        // Only a track that ended repeats under ONE_TRACK. A user's next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the track before the current one in play order; see next. */
    public int previous() {
        return step(-1);
    }

    private int step(int delta) {
        final int count = items.size();
        // An empty playlist never has a next or previous track, whatever the repeat mode.
        if (count == 0) {
            return -1;
        }
        // The first step in SHUFFLE without an order builds one. It keeps the current track first,
        // so the step moves past it.
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
        int position = -1;
        // Indexes are unique in play order, so at most one position matches.
        for (int i = 0; i < count; i++) {
            if (indexAt(i) == currentIndex) {
                position = i;
            }
        }
        // With no current track in play order (such as -1), both next and previous go to play
        // position 0.
        position = position == -1 ? 0 : position + delta;
        if (position < 0 || position >= count) {
            // Past either end, only ALL_TRACKS wraps. Otherwise -1 is returned and currentIndex
            // stays as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps both ways: with 5 tracks, -1 becomes 4 and 5 becomes 0.
            position = (position + count) % count;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** The index of the track at this place in play order. */
    private int indexAt(int position) {
        // In SHUFFLE with no order yet, play order is list order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null ? order[position] : position;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares in play order, so the same tracks shuffled differently do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(indexAt(i)).isSameTrack(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: from the four track arrays as they are (fromResources), or with each feed
     * entry replaced by the feed's episodes, read over HTTP (addTracks, on a worker thread; cancel
     * stops it). A feed that cannot be read fails the expansion, and build then gives null.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String ownerClassName;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel on another thread is seen by addTracks' loop between entries.
         */
        private volatile PlaylistLoader.LoaderState work = PlaylistLoader.LoaderState.PENDING;
        /**
         * Volatile so cancel can disconnect the request in progress, which makes its blocked read
         * throw.
         */
        private volatile HttpURLConnection connection;

        /** An expander for the playlist of the given screen. */
        public PlaylistExpander(Context context) {
            this(null, null);
            // Id and title stay null; the owner is the runtime class of the context given.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // Driven by the files array: each other array must be at least as long. It leaves the
            // state PENDING, so build still gives a playlist.
            for (int i = 0; i < files.length; i++) {
                // Artist, album and year stay empty for resource tracks.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "",
                        AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Only PENDING becomes RUNNING. A cancelled or failed expander adds nothing.
            if (work == PlaylistLoader.LoaderState.PENDING) {
                work = PlaylistLoader.LoaderState.RUNNING;
            }
            // The state is checked per entry, so cancel or a failed feed stops the remaining
            // entries.
            for (int i = 0; i < files.length && work == PlaylistLoader.LoaderState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type != AudioItem.Type.FEED) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
                } else if (!addFeed(files[i]) && work == PlaylistLoader.LoaderState.RUNNING) {
                    work = PlaylistLoader.LoaderState.FAILED;
                }
            }
            // DONE only when no feed failed and nothing cancelled.
            if (work == PlaylistLoader.LoaderState.RUNNING) {
                work = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** Adds the enclosures of an RSS feed's items, the feed's title as their album. */
        private boolean addFeed(String url) {
            // Episodes are gathered apart and added only after the whole feed was read, so a
            // failed feed adds no tracks.
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Published so cancel can disconnect it from another thread.
                connection = c;
                try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the feed's XML declaration.
                    parser.setInput(c.getInputStream(), null);
                    String album = "";
                    String itemTitle = null;
                    String itemDescription = null;
                    String enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Null for text events; the constant-first equals calls handle that.
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                // Each item starts blank, so an item without a description never
                                // takes the last one's.
                                itemTitle = itemDescription = enclosure = null;
                            } else if ("title".equals(tag)) {
                                // A title outside any item, such as the channel's, becomes the
                                // album of the items after it.
                                if (inItem) {
                                    itemTitle = parser.nextText();
                                } else {
                                    album = parser.nextText();
                                }
                            } else if (inItem && "description".equals(tag)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            // Items with no enclosure are dropped.
                            if (enclosure != null) {
                                episodes.add(new AudioItem(enclosure, itemTitle, itemDescription, "", album, "",
                                        AudioItem.Type.FILE));
                            }
                        }
                    }
                } finally {
                    // Runs on every path, the non-OK early return included.
                    c.disconnect();
                    connection = null;
                }
            } catch (IOException e) {
                // A disconnect by cancel also ends up here.
                return false;
            } catch (XmlPullParserException e) {
                return false;
            }
            tracks.addAll(episodes);
            return true;
        }

        public void cancel() {
            // The state is set before the disconnect, so addTracks sees CANCELLED when the read
            // fails.
            work = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return work == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return work == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return work == PlaylistLoader.LoaderState.PENDING;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build a playlist.
            if (work == PlaylistLoader.LoaderState.FAILED || work == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }
    }

    /**
     * Writes a playlist as JSON into the app's files, with the time of the save, and reads it back.
     * A file that is no playlist leaves the loader FAILED.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * Volatile so a state set on another thread stops readFile's read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist read or written was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /** A loader that reads a playlist. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readFile(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING: a second readFile after DONE reads nothing and
            // returns.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            // A missing file throws here, leaving the state RUNNING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // The state is checked per buffer, so another thread can stop a long read.
                for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.RUNNING; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Stopped early: json stays as it was and the state is left alone.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                // Decodes the whole file at once, so multibyte characters split across buffers
                // come out whole.
                json = new JSONObject(text.toString("UTF-8"));
                // A file with no timestamp is FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist read by readFile. */
        public Playlist createPlaylist(Context context) {
            // Needs a readFile that ended DONE; before that json is null.
            PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("title", null));
            expander.ownerClassName = json.optString("ownerClassName", null);
            // valueOf throws when a stored name matches no constant.
            expander.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.MANUAL.name()));
            expander.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // A track without a type gives an empty name, which valueOf rejects.
                expander.tracks.add(new AudioItem(track.optString("uri"), track.optString("title", null),
                        track.optString("description", null), track.optString("artist", null),
                        track.optString("album", null), track.optString("year", null),
                        AudioItem.Type.valueOf(track.optString("type"))));
            }
            // Never null here: this expander's state stays PENDING.
            Playlist loaded = expander.build();
            // Restored unchecked. The shuffle order is not saved, so a SHUFFLE playlist gets a new
            // order at its first step.
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        public void writeFile(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Set before writing, so a failed save still changes the timestamp.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // Only a loader made with a playlist can write.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // org.json drops a key put with a null value. Null id, title or owner are left out
                // and read back as null.
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("ownerClassName", playlist.ownerClassName)
                        .put("advanceMode", playlist.advanceMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors reach the caller as IOException, with the state FAILED.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // A write error throws with the state still RUNNING.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
