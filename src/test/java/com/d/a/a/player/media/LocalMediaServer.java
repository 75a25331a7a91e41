package com.d.a.a.player.media;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.function.BiPredicate;

/**
 * Serves the files of a test resource folder (under media/) from 127.0.0.1, with byte ranges. A path and range
 * start for which missing answers true get 404.
 */
public class LocalMediaServer implements AutoCloseable {
    private final HttpServer server;

    public LocalMediaServer(String folder, BiPredicate<String, Long> missing) throws IOException {
        File root = new File(LocalMediaServer.class.getResource("/media/" + folder).getFile());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            File file = new File(root, path);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The start is the first number in a Range header, so "bytes=100-199" gives 100;
            // without the header it is 0.
            long start = range == null ? 0 : Long.parseLong(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            if (!file.isFile() || missing.test(path, start)) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                exchange.close();
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            // An open range such as "bytes=100-", or no range, runs to the last byte. Otherwise
            // the end is the inclusive number after the dash, so 100-199 sends 100 bytes.
            long end = range == null || range.endsWith("-") ? data.length - 1 : Long.parseLong(range.replaceAll(".*-(\\d+)$", "$1"));
            exchange.sendResponseHeaders(range == null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_PARTIAL, end + 1 - start);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(data, (int) start, (int) (end + 1 - start));
            } catch (IOException e) {
                // The reader hung up to read elsewhere.
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
