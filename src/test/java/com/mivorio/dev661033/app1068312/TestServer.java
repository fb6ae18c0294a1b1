/*
 * Starts loopback HTTP servers that answer with one fixed status and a body chosen per request
 * path, and can route the JVM's plain HTTP traffic through themselves by setting the proxy system
 * properties. The two shorter serve overloads both end in the Function-based one, and proxy pairs
 * that with useAsProxy. Stop clears those properties before shutting the server down, so it should
 * follow proxy or useAsProxy. FEED is a two-item RSS document for such a server to return.
 */
package com.mivorio.dev661033.app1068312;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * An HTTP server on 127.0.0.1 that answers every request with one status and body. Made the HTTP
 * proxy, it also answers for the placeholder addresses of the resource arrays.
 */
final class TestServer {
    private TestServer() {
    }

    static HttpServer serve(int status, String body) throws IOException {
        return serve(status, body, () -> { });
    }

    /** Runs onRequest when a request comes, before answering it. */
    static HttpServer serve(final int status, final String body, final Runnable onRequest) throws IOException {
        return serve(status, path -> {
            onRequest.run();
            return body.getBytes(StandardCharsets.UTF_8);
        });
    }

    /** Answers each request with what pages gives for its path. */
    static HttpServer serve(final int status, final Function<String, byte[]> pages) throws IOException {
        // Port 0 lets the system pick a free port, which url and useAsProxy read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path reaches pages, so a query string is dropped: "/a?b=1" arrives as "/a".
            byte[] bytes = pages.apply(exchange.getRequestURI().getPath());
            // The length is the byte count, not the character count. An empty body gives 0, which
            // HttpServer treats as a chunked body of any length rather than no body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** A server answering 200 with what pages gives for a path, made the HTTP proxy. */
    static HttpServer proxy(Function<String, byte[]> pages) throws IOException {
        HttpServer server = serve(200, pages);
        useAsProxy(server);
        return server;
    }

    static void useAsProxy(HttpServer server) {
        // These properties are JVM-wide, so every later plain-HTTP connection in the process goes
        // through this server, whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static void stop(HttpServer server) {
        // Cleared first so later connections don't aim at a closed port; stop(0) then waits for no
        // open exchange.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Garden Hour</title><link>https://garden.example.com/</link>"
            + "<description>Weekly garden talk</description><itunes:author>Ann Green</itunes:author>"
            + "<image><url>https://garden.example.com/cover.png</url><title>Garden Hour</title></image>"
            + "<item><title>Roses</title><description><![CDATA[All about <b>roses</b>]]></description>"
            + "<pubDate>Mon, 02 Mar 2026 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"https://garden.example.com/roses.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Tulips</title><author>Bob Bulb</author><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"https://garden.example.com/tulips.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
}
