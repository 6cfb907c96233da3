// Stand-in for the audio backend (prod.audio-backend.example): a small working replacement on the
// JDK's HTTP server, bound to loopback, serving purchase.php (token confirmation) and get_file.php
// (track download) from a folder of <product_id>.mp3 files.
package com.galroto.weightlosshypnosis.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioBackendServer {
    /** Its hash opens every track. */
    public static final String ALL_TRACKS_ID = "com.rosberry.galroto.stone.google.all_11";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mTracksDir;
    private final String mSalt;
    // hash given by purchase.php -> the product it was given for
    private final Map<String, String> mHashes = new ConcurrentHashMap<String, String>();

    private AudioBackendServer(int port, File tracksDir) throws IOException {
        mTracksDir = tracksDir;
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        mSalt = hex(salt);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts serving tracksDir on 127.0.0.1; port 0 picks a free port. */
    public static AudioBackendServer start(int port, File tracksDir) throws IOException {
        AudioBackendServer server = new AudioBackendServer(port, tracksDir);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/purchase.php".equals(path)) {
            purchase(exchange, query);
        } else if ("/get_file.php".equals(path)) {
            getFile(exchange, query);
        } else {
            sendText(exchange, 404, "not found");
        }
    }

    /** The raw query, split on '&' and then on the first '='; nothing is URL-decoded. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                values.put(pair, "");
            } else {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return values;
    }

    private void purchase(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("purchase_token");
        if (token == null || !query.containsKey("from")) {
            sendText(exchange, 400, "missing parameter");
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            JSONObject purchase = checkToken(token);
            if (purchase != null) {
                String productId = purchase.getString("productId");
                // Made for that product and this server, and remembered for get_file.php.
                String hash = sha256Hex(productId + purchase.getString("purchaseToken") + mSalt);
                mHashes.put(hash, productId);
                reply.put("status", "ok");
                reply.put("hash", hash);
            } else {
                reply.put("status", "error");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendJson(exchange, reply);
    }

    /**
     * The token is Base64 of {"data": Base64 of the purchase JSON, "signature": S}. Returns the
     * purchase JSON when it has a productId and a purchaseToken and S is not empty; null otherwise.
     */
    private static JSONObject checkToken(String token) {
        try {
            JSONObject outer = new JSONObject(decode(token));
            String signature = outer.optString("signature", "");
            JSONObject purchase = new JSONObject(decode(outer.getString("data")));
            if (signature.isEmpty() || purchase.optString("productId", "").isEmpty()
                    || purchase.optString("purchaseToken", "").isEmpty()) {
                return null;
            }
            return purchase;
        } catch (JSONException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        }
    }

    private void getFile(HttpExchange exchange, Map<String, String> query) throws IOException {
        String productId = query.get("product_id");
        String hash = query.get("hash");
        if (productId == null || hash == null) {
            sendText(exchange, 400, "missing parameter");
            return;
        }
        String hashProduct = mHashes.get(hash);
        if (hashProduct == null || !(hashProduct.equals(productId) || hashProduct.equals(ALL_TRACKS_ID))) {
            sendText(exchange, 403, "forbidden");
            return;
        }
        File track = new File(mTracksDir, productId + ".mp3");
        boolean plainName = productId.indexOf('/') < 0 && productId.indexOf('\\') < 0 && !productId.contains("..");
        if (!plainName || !track.isFile()) {
            sendText(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, track.length());
        InputStream in = new FileInputStream(track);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** MIME decoding skips the line breaks Base64.encode leaves in. */
    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String sha256Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
