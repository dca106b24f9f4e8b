/*
 * Stand-in for the company's notification server, which can't be had here. It takes the app's
 * registrations on 127.0.0.1, keeps the latest device token of each user token (an empty one
 * clears it) and prints each registration. pointSiteAt sends the app's site address to it inside
 * this JVM, so the app keeps its own URL.
 */
package notificationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class NotificationServer {

    private static final String SITE_HOST = "mobile.service.example";
    private static final String PORT_PROPERTY = "notificationserver.port";

    /** The latest device token of each user token. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** Each registration as printed, in the order it came. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public NotificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/Notification/Register")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String token = form.getOrDefault("Token", "");
        String deviceToken = form.getOrDefault("DeviceToken", "");
        if (deviceToken.isEmpty()) {
            deviceTokens.remove(token);
        } else {
            deviceTokens.put(token, deviceToken);
        }
        String line = "registered Token=" + token + " DeviceToken=" + deviceToken;
        System.out.println(line);
        received.add(line);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /**
     * Sends https://mobile.service.example to this JVM's server on the given port. The factory is
     * set once per JVM, and the port is read from a system property, since each Robolectric
     * sandbox loads its own copy of this class.
     */
    public static void pointSiteAt(int port) throws IOException {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        final URL defaultHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!SITE_HOST.equals(url.getHost())) {
                    return new URL(defaultHttps, url.toString()).openConnection();
                }
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
            }
        });
    }
}
