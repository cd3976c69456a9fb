/*
 * Stand-in for the https hosts the launcher calls and these machines cannot reach. One HTTPS
 * server on 127.0.0.1:443 answers them all, told apart by the Host header: runs point the host
 * names here through stubs/hosts (-Djdk.net.hosts.file) and trust its certificate
 * stubs/web/web.p12 (-Djavax.net.ssl.trustStore), as pom.xml sets them. Each answer is worked out
 * from the request and the files in stubs/web:
 * - the licence API (launcher.example activate, novabox.example and license.example status)
 *   always refuses: never ok, never active, never a token;
 * - the update manifest (updates.example) describes stubs/web/aura.apk, with the version aapt
 *   reads from it and its SHA-256; that APK is served at novabox.example;
 * - the geocoder (nominatim.openstreetmap.org) and the forecast (api.met.no) answer from
 *   places.json, by the place's name and by the nearest coordinates;
 * - YouTube search, the Data API (www.googleapis.com) and youtubei (www.youtube.com), answers from
 *   videos.json by the query's words; thumbnails (i.ytimg.com, image.tmdb.org) are the PNGs here.
 * aura.apk was packed by aapt from a bare manifest of aura.tv.launcher with versionCode 2, above
 * the app's. Tests call start() and stop(); by hand, see the README.
 */
package aura.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class WebStandIn implements HttpHandler {
    // Data, APK and keystore, relative to the project folder where tests and the README run.
    public static final File DIR = new File("stubs/web");
    public static final char[] PASSWORD = "standin".toCharArray();

    public final HttpsServer server;
    public final JSONArray places;
    public final JSONArray videos;
    public final byte[] apk;
    // The update manifest, made from the APK at start.
    public final JSONObject manifest;

    private WebStandIn() throws Exception {
        places = new JSONArray(new String(Files.readAllBytes(new File(DIR, "places.json").toPath()), UTF_8));
        videos = new JSONArray(new String(Files.readAllBytes(new File(DIR, "videos.json").toPath()), UTF_8));
        File apkFile = new File(DIR, "aura.apk");
        apk = Files.readAllBytes(apkFile.toPath());
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apkFile.getPath()).redirectErrorStream(true).start();
        Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'")
                .matcher(new String(aapt.getInputStream().readAllBytes(), UTF_8));
        if (!version.find()) throw new IOException("aapt cannot read " + apkFile);
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
        manifest = obj("code", Integer.parseInt(version.group(1)), "name", version.group(2),
                "url", "https://novabox.example/updates/" + apkFile.getName(), "sha256", sha256.toString());

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "web.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
    }

    public static WebStandIn start() throws Exception {
        WebStandIn web = new WebStandIn();
        web.server.start();
        return web;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Web stand-in on https://127.0.0.1:443 for the hosts in stubs/hosts");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        try {
            switch (exchange.getRequestMethod() + " " + host + path) {
                case "POST launcher.example/api/license/activate":
                    send(exchange, 403, obj("ok", false, "error", "Код не найден"));
                    return;
                case "GET novabox.example/api/license/status":
                case "GET license.example/api/license/status":
                    send(exchange, 200, obj("active", false, "revoked", false));
                    return;
                case "GET updates.example/updates/stable.json":
                    send(exchange, 200, manifest);
                    return;
                case "GET nominatim.openstreetmap.org/search":
                    send(exchange, 200, geocode(q));
                    return;
                case "GET api.met.no/weatherapi/locationforecast/2.0/compact":
                    send(exchange, 200, forecast(Double.parseDouble(q.getOrDefault("lat", "")),
                            Double.parseDouble(q.getOrDefault("lon", ""))));
                    return;
                case "GET www.googleapis.com/youtube/v3/search":
                    if (q.getOrDefault("key", "").isEmpty()) {
                        send(exchange, 403, obj("error", obj("code", 403, "message", "The request is missing a valid API key.")));
                    } else {
                        send(exchange, 200, dataApi(q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("maxResults", "5"))));
                    }
                    return;
                case "POST www.youtube.com/youtubei/v1/search":
                    send(exchange, 200, youtubei(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getString("query")));
                    return;
            }
            if (exchange.getRequestMethod().equals("GET") && (host + path).equals(manifest.getString("url").substring(8))) {
                send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if (host.equals("i.ytimg.com") && path.matches("/vi/[\\w-]+/\\w+\\.jpg")) {
                String id = path.split("/")[2];
                String image = null;
                for (int i = 0; i < videos.length(); i++) {
                    if (videos.getJSONObject(i).getString("id").equals(id)) image = videos.getJSONObject(i).getString("image");
                }
                image(exchange, image);
            } else if (host.equals("image.tmdb.org") && path.startsWith("/t/p/")) {
                image(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    // Nominatim's search: the places whose name, in any language, stands as whole words in q,
    // named in the first language of accept-language that the place has, else in English.
    JSONArray geocode(Map<String, String> q) throws JSONException {
        String text = " " + words(q.getOrDefault("q", "")) + " ";
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JSONArray hits = new JSONArray();
        for (int i = 0; i < places.length() && hits.length() < limit; i++) {
            JSONObject place = places.getJSONObject(i);
            JSONObject name = place.getJSONObject("name");
            boolean found = false;
            for (Iterator<String> it = name.keys(); it.hasNext(); ) {
                found |= text.contains(" " + words(name.getString(it.next())) + " ");
            }
            if (!found) continue;
            String lang = "en";
            for (String tag : q.getOrDefault("accept-language", "").split(",")) {
                tag = tag.split(";")[0].trim();
                if (name.has(tag)) {
                    lang = tag;
                    break;
                }
            }
            hits.put(obj("lat", String.valueOf(place.getDouble("lat")), "lon", String.valueOf(place.getDouble("lon")),
                    "display_name", name.getString(lang) + ", " + place.getJSONObject("country").getString(lang)));
        }
        return hits;
    }

    // met.no's compact forecast for the place nearest to lat, lon: its hours, one a step from the
    // current hour on, each with the temperature and the next hour's symbol.
    JSONObject forecast(double lat, double lon) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double dy = place.getDouble("lat") - lat;
            double dx = (place.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = place;
            }
        }
        JSONArray hours = nearest.getJSONArray("hours");
        JSONArray series = new JSONArray();
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < hours.length(); i++) {
            JSONArray step = hours.getJSONArray(i);
            series.put(obj("time", hour.plus(i, ChronoUnit.HOURS).toString(), "data", obj(
                    "instant", obj("details", obj("air_temperature", step.getDouble(0))),
                    "next_1_hours", obj("summary", obj("symbol_code", step.getString(1))))));
        }
        return obj("type", "Feature", "geometry", obj("type", "Point", "coordinates", new JSONArray().put(lon).put(lat)),
                "properties", obj("timeseries", series));
    }

    // The Data API's search list: at most max videos, titles HTML-escaped as the API sends them.
    JSONObject dataApi(String query, int max) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject video : search(query)) {
            if (items.length() >= max) break;
            String id = video.getString("id");
            items.put(obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#video", "videoId", id),
                    "snippet", obj("title", html(video.getString("title")), "channelTitle", html(video.getString("channel")),
                            "thumbnails", obj("default", obj("url", "https://i.ytimg.com/vi/" + id + "/default.jpg"),
                                    "high", obj("url", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg")))));
        }
        return obj("kind", "youtube#searchListResponse", "items", items);
    }

    // youtubei's search: one section of video renderers.
    JSONObject youtubei(String query) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject video : search(query)) {
            String id = video.getString("id");
            items.put(obj("videoRenderer", obj("videoId", id,
                    "title", obj("runs", new JSONArray().put(obj("text", video.getString("title")))),
                    "ownerText", obj("runs", new JSONArray().put(obj("text", video.getString("channel")))),
                    "lengthText", obj("simpleText", video.getString("length")),
                    "thumbnail", obj("thumbnails", new JSONArray().put(obj("url", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg"))))));
        }
        return obj("contents", obj("twoColumnSearchResultsRenderer", obj("primaryContents", obj("sectionListRenderer",
                obj("contents", new JSONArray().put(obj("itemSectionRenderer", obj("contents", items))))))));
    }

    // The videos holding any of the query's words in their title or channel, most words first.
    List<JSONObject> search(String query) throws JSONException {
        List<String> asked = Arrays.asList(words(query).split(" "));
        List<JSONObject> found = new ArrayList<>();
        for (int want = asked.size(); want > 0; want--) {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                List<String> has = Arrays.asList(words(video.getString("title") + " " + video.getString("channel")).split(" "));
                int score = 0;
                for (String word : asked) if (!word.isEmpty() && has.contains(word)) score++;
                if (score == want) found.add(video);
            }
        }
        return found;
    }

    // Sends the named PNG of stubs/web, or 404 when there is none.
    static void image(HttpExchange exchange, String name) throws IOException {
        if (name == null || !name.matches("[\\w-]+\\.png") || !new File(DIR, name).isFile()) {
            send(exchange, 404, "text/plain", "no image".getBytes(UTF_8));
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(new File(DIR, name).toPath()));
        }
    }

    static void send(HttpExchange exchange, int code, Object json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The query string's parameters, decoded.
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    // Lower-case letters and digits, one space between words.
    static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    // Escaped as the Data API sends titles.
    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // A JSON object from name, value pairs.
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }
}
