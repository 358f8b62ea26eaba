package com.example.gpsbo.frutandveg.activity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' own item server on this machine. AppUtils reads its address once, so every test class
 * that reaches AppUtils loads this class first.
 */
final class TestServer {

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /** Bodies by normalised request path. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static int port;

    static {
        start();
        System.setProperty("frutandveg.server", "http://localhost:" + port + "/");
    }

    static void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().normalize().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    static void stop() {
        server.stop(0);
    }

    /** {"items":[...]} of the given item objects. */
    static byte[] items(String... items) {
        return ("{\"items\":[" + String.join(",", items) + "]}").getBytes();
    }

    /** An item with every key, its image named name.png. */
    static String item(String name) {
        return item(name, name + ".png");
    }

    static String item(String name, String image) {
        return "{\"itemimage\":\"" + image + "\",\"itemname\":\"" + name
                + "\",\"baseqty\":\"1\",\"itemprice\":\"" + name.length() + "0\",\"baseunit\":\"kg\"}";
    }
}
