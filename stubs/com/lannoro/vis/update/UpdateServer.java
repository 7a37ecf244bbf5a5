package com.lannoro.vis.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the update server (index.php), on loopback; not part of the app. It answers
 * index.php?APPNAME=..&VERSIONCODE=..&VERSIONNAME=.. with {"info": latest version, "http": download address when
 * the latest version code it holds for APPNAME is above VERSIONCODE, else ""}. It holds the versions that whoever
 * starts it gives through release().
 */
public class UpdateServer {

    private static class Release {
        final int code;
        final String name;
        final String url;

        Release(int code, String name, String url) {
            this.code = code;
            this.name = name;
            this.url = url;
        }
    }

    private final HttpServer server;
    private final Map<String, Release> releases = new ConcurrentHashMap<>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/eagvis2/index.php", this::answer);
        server.start();
    }

    /** The address the app is pointed at; the query follows it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/eagvis2/index.php?";
    }

    public void release(String appName, int versionCode, String versionName, String downloadUrl) {
        releases.put(appName, new Release(versionCode, versionName, downloadUrl));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Release latest = releases.get(query.getOrDefault("APPNAME", ""));
        int code = 0;
        try {
            code = Integer.parseInt(query.getOrDefault("VERSIONCODE", "0"));
        } catch (NumberFormatException e) {
            // an unreadable version code counts as 0
        }
        byte[] body;
        try {
            body = new JSONObject()
                    .put("info", latest == null ? "" : latest.name)
                    .put("http", latest != null && latest.code > code ? latest.url : "")
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
