/*
 * Stand-in for the example app's API server, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers each request with what it received, as
 * {"success", "message", "data": {"method", "path", "query", "headers", "body" or "parts"}}.
 * A path ending in /status/<code> is answered with that status; the query parameters success and
 * message, where given, are the answer's success (as the text given) and message. It also takes Mixpanel's /decide, and
 * its /track, whose events it keeps for trackedEvents().
 */
package com.common.vyom.android.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final Pattern STATUS = Pattern.compile("/status/(\\d{3})$");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(.+)$");
    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private final HttpServer server;
    private final List<JSONObject> trackedEvents = new ArrayList<>();

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<JSONObject> trackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/track")) {
                // Mixpanel posts the events as a form field "data", a JSON array in Base64.
                String data = decodeQuery(new String(body, StandardCharsets.UTF_8)).getString("data");
                JSONArray events = new JSONArray(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
                synchronized (this) {
                    for (int i = 0; i < events.length(); i++) trackedEvents.add(events.getJSONObject(i));
                }
                answer(exchange, 200, "1");
            } else if (path.equals("/decide")) {
                // /decide gets a fixed empty JSON object whatever the request names, unlike
                // Mixpanel's service, which answers according to the project and user it is asked
                // about, so the client here receives no remote settings from it.
                answer(exchange, 200, "{}");
            } else {
                answer(exchange, status(path), echo(exchange, path, body).toString());
            }
        } catch (JSONException e) {
            answer(exchange, 400, e.toString());
        }
    }

    private static int status(String path) {
        Matcher matcher = STATUS.matcher(path);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 200;
    }

    private static JSONObject echo(HttpExchange exchange, String path, byte[] body) throws JSONException, UnsupportedEncodingException {
        JSONObject query = decodeQuery(exchange.getRequestURI().getRawQuery());
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        JSONObject data = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                .put("query", query).put("headers", headers);
        String contentType = headers.optString("content-type");
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (contentType.startsWith("multipart/form-data") && boundary.find()) {
            data.put("parts", parts(body, boundary.group(1)));
        } else if (body.length > 0) {
            data.put("body", new JSONObject(new String(body, StandardCharsets.UTF_8)));
        }
        return new JSONObject().put("success", query.has("success") ? query.get("success") : true)
                .put("message", query.optString("message")).put("data", data);
    }

    /**
     * Each part as {"name", "filename", "type", "content" in Base64}.
     */
    private static JSONArray parts(byte[] body, String boundary) throws JSONException {
        // ISO-8859-1 maps each byte to one char and back, so the content keeps its bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONArray parts = new JSONArray();
        String[] sections = text.split("\r\n--" + Pattern.quote(boundary));
        for (int i = 0; i < sections.length - 1; i++) {
            String section = sections[i].substring(sections[i].indexOf("\r\n") + 2);
            int end = section.indexOf("\r\n\r\n");
            JSONObject part = new JSONObject();
            for (String line : section.substring(0, end).split("\r\n")) {
                Matcher name = PART_NAME.matcher(line);
                if (name.find()) part.put("name", name.group(1)).put("filename", name.group(3));
                if (line.toLowerCase().startsWith("content-type:")) part.put("type", line.substring(13).trim());
            }
            byte[] content = section.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(part.put("content", Base64.getEncoder().encodeToString(content)));
        }
        return parts;
    }

    private static JSONObject decodeQuery(String query) throws JSONException, UnsupportedEncodingException {
        JSONObject values = new JSONObject();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            values.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
