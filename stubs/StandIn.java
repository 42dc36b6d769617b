/*
 * Stand-in for the outside services the app talks to, which can't be reached here: the playlist
 * config, the Zion M3U playlists, an Xtream player_api.php, a Stalker portal, the DramaLive API,
 * the match sites (yallshot page, servers API, matches pages by date, match and channel player
 * pages with their servers), the update manifest and APK, the ok.ru video page, and playable media.
 * Every answer is computed from stubs/catalog.json and the request.
 *
 * Run: java -cp <gson.jar> stubs/StandIn.java <catalog.json> <https keystore.p12> <password> <update.apk>
 * It listens on 443 (https, for the host names that a hosts file maps to 127.0.0.1) and on the
 * catalogue's httpPort (plain http on 127.0.0.1, for the playlist sources and the media).
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandIn {
    static JsonObject cat;
    static Path mediaDir;
    static int httpPort;
    static Path apk;
    static final Gson GSON = new Gson();

    public static void main(String[] args) throws Exception {
        Path catalog = Path.of(args[0]);
        cat = GSON.fromJson(Files.readString(catalog), JsonObject.class);
        mediaDir = catalog.getParent().resolve("media");
        httpPort = cat.get("httpPort").getAsInt();
        apk = Path.of(args[3]);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 64);
        http.createContext("/", StandIn::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { ks.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandIn::handle);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
        System.out.println("stand-in ready on 443 and " + httpPort);
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) { file(ex, path.substring(7)); return; }
            if (path.equals("/apk/" + s(cat.getAsJsonObject("update"), "apk"))) { bytes(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk)); return; }
            switch (host) {
                case "config.example": json(ex, configLists()); return;
                case "media-one.example": case "media-two.example": text(ex, 200, "audio/x-mpegurl", zionM3u()); return;
                case "api.dramalive.example": dramaLive(ex, path, q); return;
                case "yallshot.com": matchesPage(ex, path, q); return;
                case "cdn.kora-api.org": matchServers(ex, path); return;
                case "raw.githubusercontent.com": update(ex, path); return;
                case "ok.ru": case "www.ok.ru": okRu(ex, path); return;
                default: break;
            }
            if (path.equals("/player_api.php")) { xtream(ex, q); return; }
            if (path.equals("/portal.php")) { stalker(ex, q); return; }
            if (path.matches("/(live|movie|series)/[^/]+/[^/]+/.+")) { stream(ex, path); return; }
            text(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            text(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static void json(HttpExchange ex, JsonElement body) throws IOException {
        text(ex, 200, "application/json", GSON.toJson(body));
    }

    static void bytes(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static String base() { return "http://127.0.0.1:" + httpPort; }

    static JsonArray arr(String... path) {
        JsonElement e = cat;
        for (String p : path) e = e.getAsJsonObject().get(p);
        return e.getAsJsonArray();
    }

    static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    // ---------------------------------------------------------------- media

    /**
     * An HLS stream (live, but for the ok.ru video): its master playlist, its variants' and
     * subtitles' media playlists under hls/KIND/, and their cues; or a stored file.
     */
    static void file(HttpExchange ex, String name) throws IOException {
        String hlsType = "application/vnd.apple.mpegurl";
        if (name.matches("hls/(live|vod)/(360|720)\\.m3u8")) { text(ex, 200, hlsType, hls(name.startsWith("hls/live/"), "seg", ".ts")); return; }
        if (name.matches("hls/(live|vod)/subs\\.m3u8")) { text(ex, 200, hlsType, hls(name.startsWith("hls/live/"), "hls/cue", ".vtt")); return; }
        if (name.matches("hls/cue\\d+\\.vtt")) { text(ex, 200, "text/vtt", cue(name.replaceAll("\\D", ""))); return; }
        if (name.endsWith(".m3u8")) { text(ex, 200, hlsType, master(!name.startsWith("okru-"))); return; }
        Path p = mediaDir.resolve(name).normalize();
        if (!p.startsWith(mediaDir) || !Files.isRegularFile(p)) { text(ex, 404, "text/plain", "no media"); return; }
        bytes(ex, name.endsWith(".ts") ? "video/mp2t" : "video/mp4", Files.readAllBytes(p));
    }

    /** Two variants (360p and 720p) over the same segments, and one Arabic WebVTT subtitle rendition. */
    static String master(boolean live) {
        String dir = base() + "/media/hls/" + (live ? "live" : "vod") + "/";
        return "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"العربية\",LANGUAGE=\"ar\",AUTOSELECT=YES,URI=\"" + dir + "subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,SUBTITLES=\"subs\",CLOSED-CAPTIONS=NONE\n" + dir + "360.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,SUBTITLES=\"subs\",CLOSED-CAPTIONS=NONE\n" + dir + "720.m3u8\n";
    }

    /**
     * A video plays the two segments (NAME0, NAME1) once. A live stream has no end: its window of
     * four segments slides on by one each second, looping over the two, with a discontinuity where
     * the first comes again.
     */
    static String hls(boolean live, String name, String ext) {
        long first = live ? System.currentTimeMillis() / 1000 : 0;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (live) b.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / 2).append('\n');
        for (long i = first; i < first + (live ? 4 : 2); i++) {
            if (i > first && i % 2 == 0) b.append("#EXT-X-DISCONTINUITY\n");
            b.append("#EXTINF:1.0,\n").append(base()).append("/media/").append(name).append(i % 2).append(ext).append('\n');
        }
        return live ? b.toString() : b.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The subtitle cue of segment N, over that segment's time. */
    static String cue(String n) {
        return "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n00:00:00.000 --> 00:00:05.000\nترجمة المقطع " + n + "\n";
    }

    /** /live/U/P/ID is an HLS stream, /movie/U/P/ID.EXT and /series/U/P/ID.EXT the progressive clip. */
    static void stream(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (account(URLDecoder.decode(parts[2], StandardCharsets.UTF_8), URLDecoder.decode(parts[3], StandardCharsets.UTF_8)) == null) {
            text(ex, 403, "text/plain", "bad account");
            return;
        }
        // Only the credentials are checked. Every live id gets the same master playlist, and every
        // movie or series id the same clip, whereas a real player_api.php server streams the item
        // the id names.
        if (parts[1].equals("live")) text(ex, 200, "application/vnd.apple.mpegurl", master(true));
        else file(ex, "clip.mp4");
    }

    // ---------------------------------------------------------------- playlist config and Zion

    static JsonObject configLists() {
        JsonArray lists = new JsonArray();
        for (JsonElement e : arr("config")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.addProperty("url", s(item, "url").replace("{http}", base()));
            lists.add(item);
        }
        return obj("lists", lists);
    }

    static String zionM3u() {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (JsonElement g : arr("zion")) {
            JsonObject group = g.getAsJsonObject();
            for (JsonElement c : group.getAsJsonArray("channels")) {
                JsonObject ch = c.getAsJsonObject();
                b.append("#EXTINF:-1 tvg-name=\"").append(s(ch, "name")).append("\" tvg-logo=\"").append(base()).append("/media/logo.png\" group-title=\"")
                    .append(s(group, "group")).append("\",").append(s(ch, "name")).append('\n');
                if (ch.has("userAgent")) b.append("#EXTVLCOPT:http-user-agent=").append(s(ch, "userAgent")).append('\n');
                b.append(base()).append("/media/").append(s(ch, "id")).append(".m3u8\n");
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- Xtream

    static JsonObject account(String user, String pass) {
        for (JsonElement e : arr("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (s(a, "username").equals(user) && s(a, "password").equals(pass)) return a;
        }
        return null;
    }

    static void xtream(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject acc = account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (acc == null) { json(ex, obj("user_info", obj("auth", 0))); return; }
        String action = q.getOrDefault("action", "");
        String cat = q.get("category_id");
        switch (action) {
            case "": json(ex, obj(
                    "user_info", obj("auth", 1, "status", "Active", "exp_date", s(acc, "exp_date"), "username", s(acc, "username")),
                    "server_info", obj("server_name", s(acc, "server_name"), "url", "127.0.0.1")));
                return;
            case "get_live_categories": json(ex, categories("live")); return;
            case "get_vod_categories": json(ex, categories("vod")); return;
            case "get_series_categories": json(ex, categories("series")); return;
            case "get_live_streams": json(ex, streams("live", cat)); return;
            case "get_vod_streams": json(ex, streams("vod", cat)); return;
            case "get_series": json(ex, streams("series", cat)); return;
            case "get_vod_info": json(ex, vodInfo(q.getOrDefault("", q.getOrDefault("vod_id", "")))); return;
            case "get_series_info": json(ex, seriesInfo(q.getOrDefault("series_id", ""))); return;
            default: text(ex, 400, "text/plain", "unknown action");
        }
    }

    static JsonArray categories(String type) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(type, "categories")) {
            JsonObject c = e.getAsJsonObject();
            out.add(obj("category_id", s(c, "id"), "category_name", s(c, "name"), "parent_id", 0));
        }
        return out;
    }

    static JsonArray streams(String type, String category) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(type, "items")) {
            JsonObject it = e.getAsJsonObject();
            if (category != null && !category.isEmpty() && !category.equals(s(it, "category"))) continue;
            // Every item gets the same fixed added value here, where a real player_api.php server
            // reports each stream's own.
            JsonObject o = obj(type.equals("series") ? "series_id" : "stream_id", it.get("id").getAsInt(),
                    "name", s(it, "name"), "category_id", s(it, "category"), "rating", s(it, "rating"), "added", "1700000000");
            o.addProperty(type.equals("live") ? "stream_icon" : "cover", base() + "/media/poster.png");
            if (!type.equals("live")) o.addProperty("container_extension", "mp4");
            // Series lists carry their plot; movie details come from get_vod_info, as on real servers.
            if (type.equals("series")) {
                o.addProperty("plot", s(it, "plot"));
                o.addProperty("genre", s(it, "genre"));
                o.addProperty("year", s(it, "year"));
            }
            out.add(o);
        }
        return out;
    }

    static JsonObject item(String type, String id) {
        for (JsonElement e : arr(type, "items")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static JsonElement vodInfo(String id) {
        JsonObject it = item("vod", id);
        if (it == null) return new JsonArray();
        return obj("info", obj("name", s(it, "name"), "plot", s(it, "plot"), "cast", s(it, "cast"), "director", s(it, "director"),
                        "genre", s(it, "genre"), "releasedate", s(it, "year"), "rating", s(it, "rating"), "duration", "00:00:02"),
                "movie_data", obj("stream_id", it.get("id").getAsInt(), "name", s(it, "name"), "container_extension", "mp4"));
    }

    static JsonElement seriesInfo(String id) {
        JsonObject it = item("series", id);
        if (it == null) return new JsonArray();
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        for (JsonElement se : it.getAsJsonArray("seasons")) {
            JsonObject season = se.getAsJsonObject();
            int n = season.get("number").getAsInt();
            JsonArray eps = new JsonArray();
            for (JsonElement ee : season.getAsJsonArray("episodes")) {
                JsonObject ep = ee.getAsJsonObject();
                eps.add(obj("stream_id", s(ep, "id"), "episode_num", ep.get("num").getAsInt(), "title", s(ep, "title"), "container_extension", "mp4",
                        "season", n, "info", obj("duration", "00:00:02", "plot", s(ep, "plot"))));
            }
            seasons.add(obj("season_number", n, "name", "الموسم " + n, "episode_count", eps.size(), "cover", base() + "/media/poster.png"));
            episodes.add(String.valueOf(n), eps);
        }
        return obj("info", obj("name", s(it, "name"), "plot", s(it, "plot"), "genre", s(it, "genre"), "cover", base() + "/media/poster.png"),
                "seasons", seasons, "episodes", episodes);
    }

    // ---------------------------------------------------------------- Stalker portal

    static void stalker(HttpExchange ex, Map<String, String> q) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String mac = URLDecoder.decode(cookie.replaceFirst(".*mac=([^;]*).*", "$1"), StandardCharsets.UTF_8);
        JsonObject portal = cat.getAsJsonObject("stalker");
        if (!mac.equalsIgnoreCase(s(portal, "mac"))) { json(ex, obj("js", new JsonArray())); return; }
        String token = "tok-" + Integer.toHexString(mac.hashCode());
        String type = q.getOrDefault("type", ""), action = q.getOrDefault("action", "");
        if (!action.equals("handshake") && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            text(ex, 401, "text/plain", "Authorization failed.");
            return;
        }
        String kind = type.equals("itv") ? "live" : type;
        switch (action) {
            case "handshake": json(ex, obj("js", obj("token", token))); return;
            case "get_profile": json(ex, obj("js", obj("id", 1, "mac", mac, "status", 0))); return;
            case "get_genres": case "get_categories": {
                JsonArray out = new JsonArray();
                out.add(obj("id", "*", "title", "All"));
                for (JsonElement e : arr(kind, "categories")) out.add(obj("id", s(e.getAsJsonObject(), "id"), "title", s(e.getAsJsonObject(), "name")));
                json(ex, obj("js", out));
                return;
            }
            case "get_all_channels": case "get_ordered_list": {
                JsonArray data = new JsonArray();
                String movieId = q.get("movie_id");
                if (movieId != null) {
                    JsonObject it = item("series", movieId);
                    if (it != null) for (JsonElement se : it.getAsJsonArray("seasons")) {
                        JsonObject season = se.getAsJsonObject();
                        JsonArray nums = new JsonArray();
                        for (JsonElement ee : season.getAsJsonArray("episodes")) nums.add(ee.getAsJsonObject().get("num"));
                        int n = season.get("number").getAsInt();
                        data.add(obj("id", movieId + ":" + n, "name", s(it, "name") + " - الموسم " + n, "season_number", n, "series", nums,
                                "cmd", "/media/series/" + movieId + "/" + n, "screenshot_uri", base() + "/media/poster.png"));
                    }
                } else {
                    String category = q.getOrDefault(type.equals("itv") ? "genre" : "category", "*");
                    for (JsonElement e : arr(kind, "items")) {
                        JsonObject it = e.getAsJsonObject();
                        if (!category.equals("*") && !category.equals(s(it, "category"))) continue;
                        data.add(obj("id", s(it, "id"), "name", s(it, "name"), "tv_genre_id", s(it, "category"), "category_id", s(it, "category"),
                                "logo", base() + "/media/logo.png", "description", s(it, "plot"), "year", s(it, "year"),
                                "cmd", (kind.equals("live") ? "ffrt http://localhost/ch/" : "/media/" + kind + "/") + s(it, "id")));
                    }
                }
                // All matching items come back in one response whatever page is asked for,
                // although real portals split such lists into pages of max_page_items.
                json(ex, obj("js", obj("total_items", data.size(), "max_page_items", 50, "data", data)));
                return;
            }
            case "create_link": {
                String cmd = q.getOrDefault("cmd", "");
                String id = cmd.replaceFirst(".*/", "");
                String link = type.equals("itv") ? base() + "/media/stalker-" + id + ".m3u8" : base() + "/media/clip.mp4";
                json(ex, obj("js", obj("cmd", "ffmpeg " + link, "id", id)));
                return;
            }
            default: text(ex, 400, "text/plain", "unknown action");
        }
    }

    // ---------------------------------------------------------------- DramaLive

    static void dramaLive(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonArray topics = arr("dramalive");
        if (path.equals("/topics")) {
            JsonArray out = new JsonArray();
            for (JsonElement t : topics) out.add(obj("id", s(t.getAsJsonObject(), "id"), "name", s(t.getAsJsonObject(), "name")));
            json(ex, out);
            return;
        }
        for (JsonElement t : topics) {
            JsonObject topic = t.getAsJsonObject();
            if (path.equals("/topics/" + s(topic, "id") + "/channels")) {
                JsonArray out = new JsonArray();
                for (JsonElement c : topic.getAsJsonArray("channels")) {
                    JsonObject ch = c.getAsJsonObject();
                    out.add(obj("id", s(ch, "id"), "name", s(ch, "name"), "logo", base() + "/media/logo.png", "url", ""));
                }
                json(ex, out);
                return;
            }
            for (JsonElement c : topic.getAsJsonArray("channels")) {
                JsonObject ch = c.getAsJsonObject();
                if (path.equals("/channels/" + s(ch, "id") + "/sources")) {
                    JsonArray out = new JsonArray();
                    int i = 1;
                    for (JsonElement m : ch.getAsJsonArray("media")) {
                        String media = m.getAsString();
                        String url = media.equals("embed") ? "https://api.dramalive.example/embed/" + s(ch, "id") : base() + "/media/" + s(ch, "id") + "-" + i + ".m3u8";
                        out.add(obj("id", "src_" + i, "name", "سيرفر " + i, "url", url, "type", "hls", "quality", "HD"));
                        i++;
                    }
                    json(ex, out);
                    return;
                }
            }
        }
        if (path.equals("/resolve")) {
            String url = q.getOrDefault("url", "");
            json(ex, url.contains("/embed/")
                    ? obj("url", base() + "/media/" + url.replaceFirst(".*/embed/", "") + "-resolved.m3u8", "headers", obj("Referer", "https://api.dramalive.example/"))
                    : obj("url", ""));
            return;
        }
        text(ex, 404, "text/plain", "no such topic");
    }

    // ---------------------------------------------------------------- matches

    /** The matches of a day (today on "/", the others on /matches-DAY/) as .AY_Match cards; the player pages. */
    static void matchesPage(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/match/") || path.equals("/frame.php")) { matchPage(ex, path, match(q.getOrDefault("m", "")), q.getOrDefault("serv", "")); return; }
        if (path.startsWith("/albaplayer/")) { matchPage(ex, path, channelMatch(path.replaceAll("^/albaplayer/|/$", "")), q.getOrDefault("serv", "")); return; }
        String day = path.equals("/") ? "today" : path.replaceAll("^/matches-|/$", "");
        JsonObject days = cat.getAsJsonObject("matches");
        if (!days.has(day)) { text(ex, 404, "text/html", "<html></html>"); return; }
        StringBuilder b = new StringBuilder("<html><body><div class=\"matches\">");
        for (JsonElement e : days.getAsJsonArray(day)) {
            JsonObject m = e.getAsJsonObject();
            String status = s(m, "status");
            String badge = status.equals("live") ? "مباشر" : status.equals("finished") ? "انتهت" : "لم تبدأ";
            String[] score = s(m, "score").split("-");
            b.append("<div class=\"AY_Match ").append(status).append("\" data-id=\"").append(s(m, "id"))
             .append("\" data-channel=\"").append(s(m, "channel")).append("\" data-venue=\"").append(s(m, "commentator")).append("\">")
             .append("<a class=\"MT_Mask\" href=\"/match/?m=").append(s(m, "id")).append("\"></a>")
             .append("<div class=\"MT_League\">").append(s(m, "league")).append("</div>");
            for (String team : new String[]{"team1", "team2"})
                b.append("<div class=\"MT_Team\"><div class=\"TM_Logo\"><img src=\"").append(base()).append("/media/logo.png\"></div><div class=\"TM_Name\">")
                 .append(s(m, team)).append("</div></div>");
            b.append("<div class=\"MT_Time\">").append(s(m, "time")).append("</div><div class=\"MT_Result\">");
            if (score.length == 2) b.append("<span class=\"RS-goals\">").append(score[0].trim()).append("</span> - <span class=\"RS-goals\">").append(score[1].trim()).append("</span>");
            b.append("</div><div class=\"MT_Badge\">").append(badge).append("</div></div>");
        }
        text(ex, 200, "text/html", b.append("</div></body></html>").toString());
    }

    static JsonObject match(String id) {
        for (Map.Entry<String, JsonElement> d : cat.getAsJsonObject("matches").entrySet())
            for (JsonElement e : d.getValue().getAsJsonArray()) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Today's match on the channel whose name gives this slug. */
    static JsonObject channelMatch(String slug) {
        for (JsonElement e : arr("matches", "today"))
            if (s(e.getAsJsonObject(), "channel").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "").equals(slug)) return e.getAsJsonObject();
        return null;
    }

    static void matchServers(HttpExchange ex, String path) throws IOException {
        String id = path.replaceFirst(".*/servers/", "");
        JsonObject m = match(id);
        if (m == null) { text(ex, 404, "application/json", "{}"); return; }
        if (m.has("apiDown") && m.get("apiDown").getAsBoolean()) { text(ex, 503, "text/plain", "service unavailable"); return; }
        JsonArray data = new JsonArray();
        int i = 1;
        for (JsonElement srv : m.getAsJsonArray("servers")) {
            data.add(obj("name", srv.getAsString(), "url", base() + "/media/match-" + id + "-" + i + ".m3u8",
                    "headers", obj("Referer", "https://yallshot.com/")));
            i++;
        }
        json(ex, obj("data", data));
    }

    /**
     * A match's page (/match/?m=ID) or its channel's player (/albaplayer/SLUG/): the servers as tabs; a tab
     * (&serv=N): its player frame; the frame (/frame.php): the stream.
     */
    static void matchPage(HttpExchange ex, String path, JsonObject m, String serv) throws IOException {
        int n = serv.matches("\\d{1,4}") ? Integer.parseInt(serv) : 0;
        boolean frame = path.equals("/frame.php");
        JsonArray servers = m == null ? new JsonArray() : m.getAsJsonArray("servers");
        if (m == null || (frame || !serv.isEmpty()) && (n < 1 || n > servers.size())) {
            text(ex, 404, "text/html", "<html></html>");
            return;
        }
        String id = s(m, "id");
        StringBuilder b = new StringBuilder("<html><body>");
        if (frame) b.append("<video><source src=\"").append(base()).append("/media/match-").append(id).append('-').append(n).append(".m3u8\"></video>");
        else if (n > 0) b.append("<iframe src=\"/frame.php?m=").append(id).append("&amp;serv=").append(n).append("\"></iframe>");
        else for (int i = 0; i < servers.size(); i++)
            b.append("<a class=\"aplr-link\" href=\"/match/?m=").append(id).append("&amp;serv=").append(i + 1).append("\">").append(servers.get(i).getAsString()).append("</a>");
        text(ex, 200, "text/html", b.append("</body></html>").toString());
    }

    // ---------------------------------------------------------------- update and ok.ru

    static void update(HttpExchange ex, String path) throws IOException {
        JsonObject up = cat.getAsJsonObject("update");
        if (path.endsWith("/update.json")) {
            JsonObject o = up.deepCopy();
            o.addProperty("apkUrl", base() + "/apk/" + s(up, "apk"));
            json(ex, o);
        } else {
            text(ex, 404, "text/plain", "not found");
        }
    }

    static void okRu(HttpExchange ex, String path) throws IOException {
        String id = path.replaceFirst(".*/video/", "");
        JsonObject video = cat.getAsJsonObject("okru");
        if (!s(video, "id").equals(id)) { text(ex, 404, "text/html", "<html></html>"); return; }
        JsonObject metadata = obj("movie", obj("title", s(video, "title")), "hlsManifestUrl", base() + "/media/okru-" + id + ".m3u8");
        String options = GSON.toJson(obj("flashvars", obj("metadata", GSON.toJson(metadata)))).replace("&", "&amp;").replace("\"", "&quot;");
        text(ex, 200, "text/html", "<html><body><div data-module=\"OKVideo\" data-options=\"" + options + "\"></div></body></html>");
    }
}
