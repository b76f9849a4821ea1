// Stand-in for the Shoutcast-style stream server and web host of the app's remote tracks: serves
// the files of one folder (remote audio, playlist file), a live stream that loops one of them, and
// the stream's status page /7.html computed from this server's own state. Listens on localhost only.
// Start from the project root: java stubs/server/StreamServer.java
// Settings (system properties, e.g. java -Dport=9000 stubs/server/StreamServer.java):
// port (8765), folder (stubs/www), max (max listeners, 32), bitrate (kbit/s, 32), song (remote.mp3).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StreamServer {
    private final Path folder;
    private final String song;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int currentListeners;
    private int peakListeners;

    StreamServer(Path folder, String song, int maxListeners, int bitrate) {
        this.folder = folder;
        this.song = song;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8765);
        StreamServer server = new StreamServer(Paths.get(System.getProperty("folder", "stubs/www")),
                System.getProperty("song", "remote.mp3"), Integer.getInteger("max", 32),
                Integer.getInteger("bitrate", 32));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/7.html", server::status);
        http.createContext("/stream", server::stream);
        http.createContext("/", server::file);
        // Each request gets a thread, so open streams do not block the other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("StreamServer on http://localhost:" + port + "/ serving " + server.folder.toAbsolutePath());
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + bitrate + "," + song;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = withoutTag(Files.readAllBytes(folder.resolve(song)));
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent at the bitrate's pace, a tenth of a second at a time, looping until the listener leaves.
            int chunk = bitrate * 1000 / 8 / 10;
            int position = 0;
            while (true) {
                for (int sent = 0; sent < chunk; ) {
                    int n = Math.min(chunk - sent, audio.length - position);
                    out.write(audio, position, n);
                    sent += n;
                    position = (position + n) % audio.length;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener disconnected.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Path path = folder.resolve(name).normalize();
        if (name.isEmpty() || !path.startsWith(folder.normalize()) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(path));
    }

    // The ID3v2 tag is left out of the loop, so the stream is MPEG frames only.
    private static byte[] withoutTag(byte[] audio) {
        if (audio.length < 10 || audio[0] != 'I' || audio[1] != 'D' || audio[2] != '3') return audio;
        int size = 10 + ((audio[6] & 0x7F) << 21 | (audio[7] & 0x7F) << 14 | (audio[8] & 0x7F) << 7 | (audio[9] & 0x7F));
        return java.util.Arrays.copyOfRange(audio, size, audio.length);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
