/*
 * STAND-IN for the policy server and the metrics server (neither can be had here): one small HTTP
 * server on the loopback address.
 *   GET  /policy?country=XX  the policy parameters of policy.json (beside this file), with
 *                            show_on_start true for a country of the EU/EEA
 *   POST /metrics            keeps and prints the posted batch of events, answers 200
 *   GET  /metrics            lists the batches it got, as a JSON array
 * Run: java com.obrinex.stubserver.StubServer PORT
 */
package com.obrinex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static final Set<String> EU_EEA = Set.of("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO");

    /** The batches of events posted to /metrics, in arrival order. */
    public final List<String> batches = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/policy", this::policy);
        server.createContext("/metrics", this::metrics);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void policy(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String country = query != null && query.startsWith("country=") ? query.substring(8) : "";
        try (InputStream in = StubServer.class.getResourceAsStream("policy.json")) {
            JSONObject policy = new JSONObject(read(in));
            policy.put("show_on_start", EU_EEA.contains(country.toUpperCase()));
            answer(exchange, 200, policy.toString());
        } catch (JSONException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    private void metrics(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String batch = read(exchange.getRequestBody());
            batches.add(batch);
            System.out.println("metrics batch: " + batch);
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 200, new JSONArray(batches).toString());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }
}
