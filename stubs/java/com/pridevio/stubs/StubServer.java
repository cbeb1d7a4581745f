package com.pridevio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls, on 127.0.0.1:443 over TLS (certificate made at
 * build time by keytool; stubs/hosts maps the hosts here). By Host header it serves: the REST
 * backend (an in-memory PostgREST subset seeded from data/backend.json), the match centre page and
 * the news site and global news pages (rendered from data/matches.json and data/news.json),
 * HLS streams with a ClearKey licence endpoint (data/streams.json), and images (one colour each).
 */
public final class StubServer {
    private static final String DATA = System.getProperty("stubs.data", "stubs/data");
    private static HttpsServer server;
    private static JsonObject tables;
    private static JsonObject news;
    private static JsonObject streams;
    private static JsonArray matches;
    /** How many news items the news site lists; tests lower it to show a thin site. */
    public static volatile int newsAvailable = Integer.MAX_VALUE;
    /** Headers of each stream playlist request, as received. */
    public static final List<Map<String, String>> streamRequests = Collections.synchronizedList(new ArrayList<>());

    private StubServer() {
    }

    public static synchronized void start() throws Exception {
        reset();
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** Reloads every data file, so each start begins from the seed data. */
    public static synchronized void reset() throws IOException {
        tables = read("backend.json").getAsJsonObject();
        matches = read("matches.json").getAsJsonArray();
        news = read("news.json").getAsJsonObject();
        streams = read("streams.json").getAsJsonObject();
        newsAvailable = Integer.MAX_VALUE;
        streamRequests.clear();
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA, name)), StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/rest/v1/")) {
                rest(exchange, path.substring("/rest/v1/".length()), query);
            } else if (host.equals("www.yallakora.com") && path.equals("/match-center")) {
                send(exchange, 200, "text/html", matchCentre(query.get("date")));
            } else if (host.equals("www.btolat.com")) {
                newsSite(exchange, path, query);
            } else if (host.matches("www\\.(goal|espn|skysports|foxsports)\\.com")) {
                send(exchange, 200, "text/html", globalNews());
            } else if (host.equals("stream.example")) {
                stream(exchange, path);
            } else if (host.equals("license.example")) {
                licence(exchange);
            } else if (host.equals("img.example") || host.equals("www.yallakora.com") && path.startsWith("/images/")) {
                sendBytes(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    // ---- REST backend: GET, POST, PATCH and DELETE with col=eq.value filters ----

    private static synchronized void rest(HttpExchange exchange, String table, Map<String, String> query) throws IOException {
        JsonArray rows = tables.getAsJsonArray(table);
        if (rows == null) {
            send(exchange, 404, "application/json", "{\"message\":\"no table " + table + "\"}");
            return;
        }
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            JsonElement body = body(exchange);
            for (JsonElement row : body.isJsonArray() ? body.getAsJsonArray() : single(body)) {
                JsonObject object = row.getAsJsonObject();
                if (!object.has("id") || object.get("id").isJsonNull()) {
                    // Ids are made here, as the string of the largest numeric id plus one, whereas
                    // PostgREST leaves them to the database.
                    object.addProperty("id", String.valueOf(nextId(rows)));
                }
                rows.add(object);
            }
            // The answer is always an empty 201, whatever the Prefer header asks. PostgREST
            // returns the inserted rows when asked for return=representation.
            send(exchange, 201, "application/json", null);
            return;
        }
        JsonElement patch = method.equals("PATCH") ? body(exchange) : null;
        JsonArray selected = new JsonArray();
        for (Iterator<JsonElement> it = rows.iterator(); it.hasNext(); ) {
            JsonObject row = it.next().getAsJsonObject();
            if (!matches(row, query)) {
                continue;
            }
            if (method.equals("DELETE")) {
                it.remove();
            } else if (patch != null) {
                patch.getAsJsonObject().entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
            }
            selected.add(row);
        }
        if (method.equals("GET")) {
            send(exchange, 200, "application/json", selected.toString());
        } else {
            // PATCH and DELETE likewise answer 204 without rows, whatever the Prefer header says.
            send(exchange, 204, "application/json", null);
        }
    }

    private static boolean matches(JsonObject row, Map<String, String> query) {
        for (Map.Entry<String, String> filter : query.entrySet()) {
            // Only eq filters are understood, and every query parameter is taken as a filter. So
            // select, order or limit, which PostgREST treats as reserved, make the request fail
            // with 400 here.
            if (!filter.getValue().startsWith("eq.")) {
                throw new IllegalArgumentException("only eq filters: " + filter.getKey());
            }
            JsonElement value = row.get(filter.getKey());
            if (value == null || value.isJsonNull() || !value.getAsString().equals(filter.getValue().substring(3))) {
                return false;
            }
        }
        return true;
    }

    private static long nextId(JsonArray rows) {
        long max = 0;
        for (JsonElement row : rows) {
            try {
                max = Math.max(max, Long.parseLong(row.getAsJsonObject().get("id").getAsString()));
            } catch (RuntimeException notNumeric) {
                // ids that are not numbers take no part
            }
        }
        return max + 1;
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    // ---- match centre: the matches of the requested day, grouped in league cards ----

    private static String matchCentre(String date) {
        LocalDate day = LocalDate.parse(date);
        Map<String, StringBuilder> cards = new LinkedHashMap<>();
        for (JsonElement element : matches) {
            JsonObject m = element.getAsJsonObject();
            if (!LocalDate.now().plusDays(m.get("day").getAsInt()).equals(day)) {
                continue;
            }
            String league = m.get("league").getAsString();
            StringBuilder card = cards.computeIfAbsent(league, l -> new StringBuilder(
                    "<div class=\"matchCard\"><div class=\"tourTitle\"><div class=\"imgCntnr\"><img src=\""
                            + m.get("league_logo").getAsString() + "\"></div><h2>" + l + "</h2></div>"));
            card.append("<div class=\"liItem\"><div class=\"teams teamA\"><img src=\"").append(s(m, "logo1"))
                    .append("\"><p>").append(s(m, "team1")).append("</p></div><div class=\"MResult\"><span class=\"score\">")
                    .append(s(m, "score1")).append("</span><span class=\"time\">").append(s(m, "time"))
                    .append("</span><span class=\"score\">").append(s(m, "score2"))
                    .append("</span></div><div class=\"teams teamB\"><img src=\"").append(s(m, "logo2")).append("\"><p>")
                    .append(s(m, "team2")).append("</p></div><div class=\"matchStatus\"><span>").append(s(m, "status"))
                    .append("</span></div><div class=\"channel\">").append(s(m, "channel"))
                    .append("</div><div class=\"commentators\">").append(s(m, "commentators")).append("</div></div>");
        }
        StringBuilder page = new StringBuilder("<html><body>");
        cards.values().forEach(card -> page.append(card).append("</div>"));
        return page.append("</body></html>").toString();
    }

    private static String s(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    // ---- news site: list pages of ten cards and article pages ----

    private static void newsSite(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        JsonArray items = news.getAsJsonArray("items");
        if (path.equals("/news")) {
            int page = Integer.parseInt(query.getOrDefault("p", "1"));
            int end = Math.min(Math.min(items.size(), newsAvailable), page * 10);
            StringBuilder html = new StringBuilder("<html><body>");
            for (int i = (page - 1) * 10; i < end; i++) {
                JsonObject n = items.get(i).getAsJsonObject();
                html.append("<div class=\"card xrow\"><a href=\"/news/").append(s(n, "id")).append("\"><h3>")
                        .append(s(n, "title")).append("</h3></a><img data-src=\"//img.example/news/").append(s(n, "id"))
                        .append(".jpg\"><a class=\"category\" href=\"/category\">").append(s(n, "category"))
                        .append("</a><div class=\"newsFooter\"><span class=\"time\">").append(s(n, "time"))
                        .append("</span></div></div>");
            }
            send(exchange, 200, "text/html", html.append("</body></html>").toString());
            return;
        }
        for (JsonElement element : items) {
            JsonObject n = element.getAsJsonObject();
            if (path.equals("/news/" + s(n, "id"))) {
                StringBuilder html = new StringBuilder("<html><body><h1>").append(s(n, "title"))
                        .append("</h1><div class=\"article-content\">");
                n.getAsJsonArray("body").forEach(p -> html.append("<p>").append(p.getAsString()).append("</p>"));
                send(exchange, 200, "text/html", html.append("</div></body></html>").toString());
                return;
            }
        }
        send(exchange, 404, "text/html", "<html><body><h1>404</h1></body></html>");
    }

    private static String globalNews() {
        StringBuilder html = new StringBuilder("<html><body>");
        for (JsonElement element : news.getAsJsonArray("global")) {
            JsonObject n = element.getAsJsonObject();
            html.append("<a href=\"/news/").append(s(n, "id")).append("\">").append(s(n, "title")).append("</a>");
        }
        return html.append("</body></html>").toString();
    }

    // ---- images: a small PNG of one solid colour, the colour computed from the path ----

    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Every image is this 64 by 64 PNG, served as image/png even for paths ending in .jpg.
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- streams: HLS master and media playlists, and the ClearKey licence ----

    private static void stream(HttpExchange exchange, String path) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        headers.put(":path", path);
        streamRequests.add(headers);
        JsonArray variants = streams.getAsJsonArray("variants");
        if (path.endsWith("/master.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            for (JsonElement element : streams.getAsJsonArray("audio")) {
                JsonObject a = element.getAsJsonObject();
                playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"").append(s(a, "group")).append("\",LANGUAGE=\"")
                        .append(s(a, "language")).append("\",NAME=\"").append(s(a, "name")).append("\",URI=\"")
                        .append(s(a, "uri")).append(".m3u8\"\n");
            }
            for (JsonElement element : variants) {
                JsonObject v = element.getAsJsonObject();
                playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(s(v, "bandwidth")).append(",RESOLUTION=")
                        .append(s(v, "resolution")).append(",CODECS=\"").append(s(v, "codecs")).append("\",AUDIO=\"")
                        .append(s(v, "audio")).append("\"\n").append(s(v, "name")).append(".m3u8\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
        } else if (path.endsWith(".m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) {
                playlist.append("#EXTINF:6.0,\nsegment").append(i).append(".ts\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString());
        } else {
            // No media segments are served: every request other than a playlist gets 404, so a
            // player can read the playlists but cannot play.
            send(exchange, 404, "text/plain", "no segment");
        }
    }

    private static void licence(HttpExchange exchange) throws IOException {
        JsonObject keys = streams.getAsJsonObject("clearkeys");
        JsonArray answer = new JsonArray();
        for (JsonElement kid : body(exchange).getAsJsonObject().getAsJsonArray("kids")) {
            if (keys.has(kid.getAsString())) {
                JsonObject key = new JsonObject();
                key.addProperty("kty", "oct");
                key.addProperty("kid", kid.getAsString());
                key.addProperty("k", keys.get(kid.getAsString()).getAsString());
                answer.add(key);
            }
        }
        JsonObject response = new JsonObject();
        response.add("keys", answer);
        response.addProperty("type", "temporary");
        send(exchange, answer.size() > 0 ? 200 : 404, "application/json", response.toString());
    }

    // ---- plumbing ----

    private static JsonElement body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        sendBytes(exchange, status, type + "; charset=utf-8", body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
