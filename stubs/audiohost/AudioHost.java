/*
 * Stand-in audio host. The publisher's server, where the playlists' tracks live, can't be had
 * here: this small HTTP server on this machine serves the files of one folder in its place, with
 * the headers the app reads (Content-Type from the file's extension, Content-Length,
 * Last-Modified) and 404 for a file it lacks.
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class AudioHost implements HttpHandler, AutoCloseable {

    /** The port of the track URLs in the app's playlist arrays. */
    public static final int PORT = 48211;

    private final File folder;
    private final HttpServer server;

    public AudioHost(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        boolean served = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
        byte[] body = served ? Files.readAllBytes(file.toPath()) : "<html>Not found</html>".getBytes("UTF-8");
        String type = served ? URLConnection.guessContentTypeFromName(file.getName()) : "text/html";
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        if (served) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        }
        exchange.sendResponseHeaders(served ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
