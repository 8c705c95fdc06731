/*
 * Stand-in for the outside servers that can't be had here: the script endpoint URL_JAVASCRIPT,
 * the offers page that the script names (/{lang}/LiveShopping) and the product images. A small
 * HTTP server on 127.0.0.1 that serves the files beside it in stubs/.
 */
package ch.zalvotra.android.digitecdaily.stubs;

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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves fixed files from stubs/ on the loopback address at a port the system picks, so the
 * address is known only after start, and the script path alone can be made to fail, with 503, on
 * demand.
 */
public class OffersServer {

    public static final String SCRIPT_PATH = "/digitecdaily/endpoints/nx-digitecdaily.js";

    private static OffersServer sShared;

    private final HttpServer mServer;
    private final Path mDir = Paths.get(System.getProperty("stubs.dir", "stubs"));
    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, the script endpoint answers 503. */
    public volatile boolean scriptFails = false;

    public OffersServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * One server for the JVM, with the app's script setting pointed at it. It must run before
     * JsProductItemLoader is first loaded, which reads the setting once.
     */
    public static synchronized OffersServer shared() throws IOException {
        if (sShared == null) {
            sShared = new OffersServer();
            System.setProperty("digitecdaily.url.javascript", sShared.url(SCRIPT_PATH));
        }
        return sShared;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        int status = 200;
        String type;
        byte[] body;
        if (path.equals(SCRIPT_PATH) && !scriptFails) {
            type = "application/javascript";
            body = text("nx-digitecdaily.js", exchange);
        } else if (path.matches("/(de|fr|it|en)/LiveShopping")) {
            type = "text/html; charset=utf-8";
            body = text("LiveShopping.html", exchange);
        } else if (path.matches("/img/\\w+\\.png") && Files.exists(mDir.resolve(path.substring(1)))) {
            type = "image/png";
            body = Files.readAllBytes(mDir.resolve(path.substring(1)));
        } else {
            status = path.equals(SCRIPT_PATH) ? 503 : 404;
            type = "text/plain";
            body = ("error " + status).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A text file of stubs/, with $(HOST) replaced by the address the client asked at. */
    private byte[] text(String name, HttpExchange exchange) throws IOException {
        String text = new String(Files.readAllBytes(mDir.resolve(name)), StandardCharsets.UTF_8);
        return text.replace("$(HOST)", exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
    }
}
