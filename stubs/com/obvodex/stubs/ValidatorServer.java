// Stand-in for the validation server at validator.example:6904, which can't be had here: answers the
// native half's requests (/m1 /ca /vu /cm /va) on 127.0.0.1:6904 for the tags of stubs/tags.txt, keeping
// each tag's MB and count of checks in memory. Alone: java stubs/com/obvodex/stubs/ValidatorServer.java stubs/tags.txt
package com.obvodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ValidatorServer {

    private static final String[] COLUMNS = {"tid", "aid", "ca", "pwd", "mb", "batch", "box", "url", "group", "next", "curl", "qr"};

    private final Map<String, Map<String, String>> tags = new LinkedHashMap<>();
    private final HttpServer server;

    public ValidatorServer(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            Map<String, String> tag = new HashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) {
                tag.put(COLUMNS[i], f[i].equals("-") ? "" : f[i]);
            }
            tag.put("checks", "0");
            tags.put(tag.get("tid"), tag);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 6904), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new ValidatorServer(args.length > 0 ? args[0] : "stubs/tags.txt").start();
        System.out.println("Validation server stand-in on 127.0.0.1:6904");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reply = reply(exchange.getRequestURI().getPath(), query);
        byte[] body = (reply != null ? reply : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply body, one key=value a line; null for an unknown request. */
    private synchronized String reply(String path, Map<String, String> query) {
        if (path.equals("/va")) {
            for (Map<String, String> tag : tags.values()) {
                if (!tag.get("qr").isEmpty() && tag.get("qr").equals(query.get("code"))) {
                    return "code=1\n" + fields(tag, "url", "group", "batch", "box");
                }
            }
            return "code=0\n";
        }
        Map<String, String> tag = tags.get(query.get("tid"));
        if (tag == null) {
            return "err=2\n";
        }
        switch (path) {
            case "/m1":
                System.out.println("scan " + fields(query, "tid", "dev", "tel", "ver", "sig", "lat", "lon").replace('\n', ' '));
                return Objects.equals(query.get("aid"), tag.get("aid")) ? "pwd=" + tag.get("pwd") + "\n" : "code=0\n";
            case "/ca":
                return Objects.equals(query.get("ca"), tag.get("ca")) ? "ok=1\n" : "code=0\n";
            case "/vu":
                // An MB other than the stored one is a copy of the tag from before an earlier check.
                if (!Objects.equals(query.get("mb"), tag.get("mb"))) {
                    return "code=0\n";
                }
                byte[] mb = new byte[16];
                new SecureRandom().nextBytes(mb);
                tag.put("pending", HexFormat.of().formatHex(mb));
                return "mb=" + tag.get("pending") + "\n";
            case "/cm":
                if (!Objects.equals(query.get("mb"), tag.get("pending"))) {
                    return "err=207\n";
                }
                tag.put("mb", tag.remove("pending"));
                int checks = Integer.parseInt(tag.get("checks"));
                tag.put("checks", String.valueOf(checks + 1));
                return "code=1\nstate=" + checks + "\n" + fields(tag, "url", "group", "batch", "box", "next", "curl");
            default:
                return null;
        }
    }

    private static String fields(Map<String, String> values, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(key).append('=').append(values.getOrDefault(key, "")).append('\n');
        }
        return text.toString();
    }
}
