package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's data server, which is not here: it serves the files of a folder over
 * HTTP on this machine's port 18080, where the data_manifest_url setting points. HEAD answers with
 * the length, GET with the bytes, or with the range asked for (206) unless ignoreRange is set. It
 * keeps each request as "METHOD path [range]", and cutNextArchive makes it send only the first half
 * of the next .7z it serves.
 */
public final class DataServer implements Closeable {
    public static final int PORT = 18080;

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile boolean ignoreRange;
    public volatile boolean cutNextArchive;
    private final File root;
    private final HttpServer server;

    public DataServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range));
        File file = new File(root, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        int end = data.length;
        int status = 200;
        if (range != null && !ignoreRange) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            end = bounds[1].isEmpty() ? data.length : Integer.parseInt(bounds[1]) + 1;
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + data.length);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }

        int sent = end;
        if (cutNextArchive && path.endsWith(".7z")) {
            cutNextArchive = false;
            sent = start + (end - start) / 2;
        }
        exchange.sendResponseHeaders(status, end - start);
        OutputStream body = exchange.getResponseBody();
        try {
            body.write(data, start, sent - start);
            body.flush();
        } finally {
            // a cut answer ends the connection short of its length
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
