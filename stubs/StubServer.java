/*
 * Stand-in for the remote side of the audio players: a small HTTP server on localhost that serves
 * what the remote entries of the track arrays point at. It is not part of the app.
 *
 *   /song.wav, /episode1.wav, /episode2.wav  track files (generated tones, audio/wav)
 *   /feed.xml                                a podcast feed (RSS) whose items point at the episodes
 *   /live                                    a live stream (an endless tone, audio/wav) with icy headers
 *   /7.html                                  the live stream's SHOUTcast-style status page
 *   /page.html                               an HTML page, for what is not audio
 *
 * Start it with: java stubs/StubServer.java [port]   (the port defaults to 8765)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    static final int SAMPLE_RATE = 8000;
    static final int MAX_LISTENERS = 100;
    static final String STREAM_TITLE = "Stub Radio - Evening Tones";

    private final HttpServer server;
    private final int port;
    private int listeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StubServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server on a port, or returns null when the port is taken (a server already runs). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            return null;
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (start(port) == null) {
            System.err.println("Port " + port + " is taken");
            System.exit(1);
        }
        System.out.println("Stub server on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/song.wav":
                    send(exchange, "audio/wav", tone(440, 2));
                    break;
                case "/episode1.wav":
                    send(exchange, "audio/wav", tone(523, 1));
                    break;
                case "/episode2.wav":
                    send(exchange, "audio/wav", tone(659, 1));
                    break;
                case "/feed.xml":
                    send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/7.html":
                    send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/page.html":
                    send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/live":
                    stream(exchange);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String feed() {
        String base = "http://localhost:" + port + "/";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel>\n"
                + "<title>Stub Tones Podcast</title>\n"
                + item("Episode One: High C", "A one second tone in C.", base + "episode1.wav")
                + item("Episode Two: High E", "A one second tone in E.", base + "episode2.wav")
                + "</channel></rss>\n";
    }

    private static String item(String title, String description, String url) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<enclosure url=\"" + url + "\" type=\"audio/wav\"/></item>\n";
    }

    /** SHOUTcast's seven fields: current listeners, stream status, peak, max, unique, bitrate, title. */
    private synchronized String status() {
        // The last field is always STREAM_TITLE in this stub. A SHOUTcast server puts the current
        // song title there, which changes from track to track.
        return "<html><meta http-equiv=\"Content-Type\" content=\"text/html\"><body>"
                + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
                + "," + (SAMPLE_RATE * 8 / 1000) + "," + STREAM_TITLE + "</body></html>";
    }

    /** Streams a tone, a second at a time, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // The Icy-MetaData request header is ignored. This stub never sends icy-metaint or
            // interleaved titles, while a SHOUTcast server does when the client asks for them.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stub Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(SAMPLE_RATE * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = tone(392, 1);
            out.write(second);
            byte[] samples = new byte[SAMPLE_RATE];
            System.arraycopy(second, 44, samples, 0, samples.length);
            while (true) {
                out.write(samples);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** A WAV file: 8 kHz, 8-bit mono, a sine tone of the given pitch and length. */
    static byte[] tone(int hz, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return b.array();
    }
}
