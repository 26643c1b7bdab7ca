package com.mivezo.songs.and.wallpapers;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page (7.html) of the stream's server:
 * seven comma-separated fields, current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the station's name.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, Track> {
    static final int RESULT_OK = 0;
    /** The status page could not be loaded. */
    static final int RESULT_NOT_LOADED = -1;
    /** The server did not answer in time; it may later. */
    static final int RESULT_TIMED_OUT = -2;
    /** The page is not a status page. */
    static final int RESULT_NOT_PARSED = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final TrackCallback callback;
    private String streamUri;
    private int result;

    ShoutcastInfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Track doInBackground(String... uris) {
        streamUri = uris[0];
        String page;
        try {
            // Keeps scheme, host and port, replaces the path with 7.html and drops query and
            // fragment.
            page = load(Uri.parse(streamUri).buildUpon().path("7.html").clearQuery().fragment(null).build().toString());
        } catch (SocketTimeoutException e) {
            result = RESULT_TIMED_OUT;
            return null;
        } catch (IOException | RuntimeException e) {
            result = RESULT_NOT_LOADED;
            return null;
        }
        Track track = parse(page);
        // Kept for onPostExecute, which reports it.
        result = track != null ? RESULT_OK : RESULT_NOT_PARSED;
        return track;
    }

    @Override
    protected void onPostExecute(Track track) {
        // The result is reported before the track; the track is null for every result but
        // RESULT_OK.
        callback.onParseResult(streamUri, result);
        callback.onTrackLoaded(track);
    }

    private static String load(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // SHOUTcast servers send the status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A connect that times out throws SocketTimeoutException too, so either timeout gives
        // RESULT_TIMED_OUT.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status but 200 counts as not loaded.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status the page's body holds, or null when it holds no seven fields. */
    static Track parse(String page) {
        // Keeps only what lies between the body tags. A page without them is used whole.
        String body = page.replaceAll("(?s).*<body[^>]*>", "").replaceAll("(?s)</body>.*", "").trim();
        // A limit of 7 keeps commas in the station's name: "5,1,10,100,4,128,A, B" gives the name
        // "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Spaces around numbers are allowed; any field that is no integer makes the page
            // unparsed.
            return new Track(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
