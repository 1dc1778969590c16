/*
 * Test stand-in for the cloud object storage (OSS) that com.talverio.util.OssManager writes to through
 * the OSS Android SDK. It takes the SDK's PUT, HEAD and DELETE of objects and serves GET of them back at
 * the public URLs OssManager returns (a query such as the image rotation is ignored). Objects are kept
 * in memory, keyed by host and path; signatures are not checked.
 *
 * Requests are picked by their Host header: the storage host (OssManager's default endpoint host) and
 * its bucket sub-hosts. Used as a Filter on another server's "/" context it passes every other Host on;
 * used as a handler it answers them 404.
 */
package com.talverio.stubs.oss;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps all objects in one concurrent map that is never cleared, so PUT, GET, HEAD and DELETE on
 * the same host and path see each other's changes across threads for the life of the instance.
 */
public class OssServer extends Filter implements HttpHandler {
    public static final String DEFAULT_HOST = "oss.example";

    private final String host;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    private static class StoredObject {
        final byte[] data;
        final String contentType;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    public OssServer() {
        this(DEFAULT_HOST);
    }

    public OssServer(String host) {
        this.host = host.toLowerCase(Locale.ROOT);
    }

    private String requestHost(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Host");
        if (value == null) {
            return "";
        }
        int colon = value.indexOf(':');
        return (colon < 0 ? value : value.substring(0, colon)).toLowerCase(Locale.ROOT);
    }

    public boolean accepts(HttpExchange exchange) {
        String name = requestHost(exchange);
        return name.equals(host) || name.endsWith("." + host);
    }

    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        if (accepts(exchange)) {
            handle(exchange);
        } else {
            chain.doFilter(exchange);
        }
    }

    @Override
    public String description() {
        return "object storage stand-in for " + host;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!accepts(exchange)) {
                send(exchange, 404, null, "text/plain");
                return;
            }
            // The query is dropped from the key, so a multipart part upload (a PUT with partNumber
            // and uploadId) replaces the whole object here, unlike real OSS, which holds parts
            // until the upload is completed.
            String key = requestHost(exchange) + exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            StoredObject object = objects.get(key);
            if ("PUT".equals(method)) {
                byte[] data = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                objects.put(key, new StoredObject(data, type == null ? "application/octet-stream" : type));
                // This ETag is a hex Java array hash, unlike real OSS, whose ETag for a simple
                // upload is the upper-case hex MD5 of the content.
                exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(data)) + "\"");
                send(exchange, 200, null, null);
            } else if ("DELETE".equals(method)) {
                objects.remove(key);
                send(exchange, 204, null, null);
            } else if (("GET".equals(method) || "HEAD".equals(method)) && object != null) {
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Type", object.contentType);
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, object.data, object.contentType);
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                byte[] error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code></Error>".getBytes("UTF-8");
                send(exchange, 404, "HEAD".equals(method) ? null : error, "application/xml");
            } else {
                // POST gets 405 here, unlike real OSS, which accepts POST for form and append
                // uploads.
                send(exchange, 405, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
