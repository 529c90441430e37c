/*
 * Stand-in for the club's site, which can't be reached here: a JDK HTTP server on loopback serves android-version.json
 * with the status and body that its caller sets, and https://tileclub.example is routed to it inside this JVM, so the
 * app's own HttpURLConnection reads it and nothing leaves the machine.
 */
package com.lanvivan.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class ClubSite {
    private static HttpServer server;
    private static int status;
    private static byte[] body;

    private ClubSite() {}

    /** From now on android-version.json answers with this status and body. */
    public static synchronized void serve(int code, String json) throws IOException {
        status = code; body = json.getBytes(StandardCharsets.UTF_8);
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android-version.json", exchange -> { exchange.sendResponseHeaders(status, body.length); exchange.getResponseBody().write(body); exchange.close(); });
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!"tileclub.example".equals(url.getHost())) throw new IOException("Only the club's site is served here");
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
        });
    }
}
