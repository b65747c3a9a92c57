/*
 * PanelServer: a small IPTV panel for runs and tests of the app (a stand-in for the user's own
 * playlist, Xtream-style panel and Stalker-style portal). Every answer is computed from a data
 * folder the person running it provides:
 *
 *   DIR/users.txt        Xtream accounts, one a line: username:password[:expiry unix seconds]
 *   DIR/macs.txt         portal devices, one MAC address a line (00:1A:79:00:00:01)
 *   DIR/live/<category>/<channel>.<ext>            live channels (the file is the stream)
 *   DIR/movie/<category>/<title>.<ext>             movies
 *   DIR/series/<category>/<series>/S01E02 <title>.<ext>   series episodes
 *   DIR/xmltv.xml        the guide (optional)
 *   DIR/files/...        served as is under /files/ (a hand-written .m3u, logos, ...)
 * A channel file named "Name [tvg-id].ts" gets that guide id, and "Name [tvg-id] [archive 7].ts" (or
 * "Name [archive 7].ts") also a catch-up archive of 7 days; a "<title>.txt" next to a movie, or
 * "plot.txt" in a series folder, is its plot. Ids are numbered in sorted file order, from 1.
 *
 * Paths answered:
 *   /get.php?username&password&type=m3u_plus     the live channels as an M3U (x-tvg-url set)
 *   /player_api.php?username&password[&action=...]   account info, get_live_categories,
 *       get_live_streams, get_vod_categories, get_vod_streams, get_vod_info, get_series_categories,
 *       get_series, get_series_info, get_short_epg, get_simple_data_table ([&category_id],
 *       [&stream_id], [&vod_id], [&series_id])
 *   /xmltv.php?username&password                 DIR/xmltv.xml
 *   /live|movie|series/<user>/<pass>/<id>.<ext>  the stream file (Range supported)
 *   /timeshift/<user>/<pass>/<minutes>/<start>/<id>.<ext>   catch-up of an archived channel: its file
 *   /portal.php, /stalker_portal/server/load.php, /server/load.php   the portal:
 *       stb handshake, stb get_profile, itv get_genres, itv get_all_channels, itv create_link,
 *       vod|series get_categories, vod|series get_ordered_list (category, search, p, movie_id,
 *       season_id), vod|series create_link (cmd, series), epg get_simple_data_table (ch_id, date, p)
 *   /portal/stream/<live|movie|episode>/<id>.<ext>?token=...   portal stream files
 *   /files/<path>
 *
 * Usage: java stubs/PanelServer.java DIR [PORT]   (PORT 8080 by default; listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PanelServer {
    static Path root;

    record Category(int id, String name) {}
    record Item(int id, String name, int categoryId, Path file, String tvgId, int archiveDays) {
        Item(int id, String name, int categoryId, Path file, String tvgId) { this(id, name, categoryId, file, tvgId, 0); }
    }
    record Episode(int id, int seriesId, int season, int number, String title, Path file) {}
    record Programme(String channel, long start, long stop, String title, String desc) {}

    /** The catalogue as read from the folder at the time of a request. */
    static final class Catalogue {
        final List<Category> liveCategories = new ArrayList<>();
        final List<Category> movieCategories = new ArrayList<>();
        final List<Category> seriesCategories = new ArrayList<>();
        final List<Item> live = new ArrayList<>();
        final List<Item> movies = new ArrayList<>();
        final List<Item> series = new ArrayList<>();
        final List<Episode> episodes = new ArrayList<>();
    }

    static final Pattern TVG_ID = Pattern.compile("^(.*?)\\s*\\[([^\\]]+)\\]$");
    static final Pattern ARCHIVE = Pattern.compile("^(.*?)\\s*\\[archive (\\d+)\\]$");
    static final Pattern EPISODE = Pattern.compile("(?i)^S(\\d+)E(\\d+)\\s*[-.]?\\s*(.*)$");
    static final Map<String, String> portalTokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/PanelServer.java DIR [PORT]");
            System.exit(2);
        }
        root = Path.of(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PanelServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("PanelServer on http://127.0.0.1:" + port + "/ serving " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/get.php")) m3u(ex, q);
            else if (path.equals("/player_api.php")) playerApi(ex, q);
            else if (path.equals("/xmltv.php")) xmltv(ex, q);
            else if (path.equals("/portal.php") || path.endsWith("/server/load.php")) portal(ex, q);
            else if (path.startsWith("/portal/stream/")) portalStream(ex, path, q);
            else if (path.startsWith("/files/")) files(ex, path);
            else if (path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/")) stream(ex, path);
            else if (path.startsWith("/timeshift/")) timeshift(ex, path);
            else send(ex, 404, "text/plain", "not found");
        } catch (Exception error) {
            error.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(error));
        } finally {
            ex.close();
        }
    }

    // ── catalogue ────────────────────────────────────────────────────────────

    static Catalogue load() throws IOException {
        Catalogue c = new Catalogue();
        int liveId = 1;
        for (Path dir : children(root.resolve("live"), true)) {
            Category cat = new Category(c.liveCategories.size() + 1, dir.getFileName().toString());
            c.liveCategories.add(cat);
            for (Path f : children(dir, false)) {
                String base = baseName(f);
                Matcher a = ARCHIVE.matcher(base);
                int archiveDays = a.matches() ? Integer.parseInt(a.group(2)) : 0;
                if (a.matches()) base = a.group(1);
                Matcher m = TVG_ID.matcher(base);
                String name = m.matches() ? m.group(1) : base;
                String tvg = m.matches() ? m.group(2) : "";
                c.live.add(new Item(liveId++, name, cat.id(), f, tvg, archiveDays));
            }
        }
        int movieId = 1;
        for (Path dir : children(root.resolve("movie"), true)) {
            Category cat = new Category(c.movieCategories.size() + 1, dir.getFileName().toString());
            c.movieCategories.add(cat);
            for (Path f : children(dir, false)) {
                if (f.getFileName().toString().endsWith(".txt")) continue;
                c.movies.add(new Item(movieId++, baseName(f), cat.id(), f, ""));
            }
        }
        int seriesId = 1;
        int episodeId = 1;
        for (Path dir : children(root.resolve("series"), true)) {
            Category cat = new Category(c.seriesCategories.size() + 1, dir.getFileName().toString());
            c.seriesCategories.add(cat);
            for (Path show : children(dir, true)) {
                Item item = new Item(seriesId++, show.getFileName().toString(), cat.id(), show, "");
                c.series.add(item);
                int index = 1;
                for (Path f : children(show, false)) {
                    if (f.getFileName().toString().endsWith(".txt")) continue;
                    Matcher m = EPISODE.matcher(baseName(f));
                    int season = m.matches() ? Integer.parseInt(m.group(1)) : 1;
                    int number = m.matches() ? Integer.parseInt(m.group(2)) : index;
                    String title = m.matches() && !m.group(3).isBlank() ? m.group(3) : "Episode " + number;
                    c.episodes.add(new Episode(episodeId++, item.id(), season, number, title, f));
                    index++;
                }
            }
        }
        return c;
    }

    static List<Path> children(Path dir, boolean directories) throws IOException {
        if (!Files.isDirectory(dir)) return Collections.emptyList();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isDirectory(p) == directories && !p.getFileName().toString().startsWith("."))
                .sorted().collect(Collectors.toList());
        }
    }

    static String baseName(Path f) {
        String n = f.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    static String ext(Path f) {
        String n = f.getFileName().toString();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(dot + 1) : "";
    }

    static String plot(Path f) throws IOException {
        Path side = Files.isDirectory(f) ? f.resolve("plot.txt") : f.resolveSibling(baseName(f) + ".txt");
        return Files.isRegularFile(side) ? Files.readString(side).trim() : "";
    }

    // ── Xtream accounts ──────────────────────────────────────────────────────

    /** The users.txt line of these credentials, or null. */
    static String[] account(Map<String, String> q) throws IOException {
        Path users = root.resolve("users.txt");
        if (!Files.isRegularFile(users)) return null;
        for (String line : Files.readAllLines(users)) {
            String[] parts = line.trim().split(":");
            if (parts.length >= 2 && parts[0].equals(q.get("username")) && parts[1].equals(q.get("password"))) return parts;
        }
        return null;
    }

    static boolean expired(String[] account) {
        return account.length > 2 && !account[2].isBlank() && Long.parseLong(account[2].trim()) * 1000L < System.currentTimeMillis();
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        return "http://" + host;
    }

    static void m3u(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] account = account(q);
        if (account == null || expired(account)) {
            send(ex, 401, "text/plain", "invalid credentials");
            return;
        }
        Catalogue c = load();
        String u = enc(q.get("username")), p = enc(q.get("password"));
        StringBuilder sb = new StringBuilder("#EXTM3U x-tvg-url=\"" + base(ex) + "/xmltv.php?username=" + u + "&password=" + p + "\"\n");
        for (Item item : c.live) {
            sb.append("#EXTINF:-1 tvg-id=\"").append(item.tvgId()).append("\" tvg-name=\"").append(item.name())
                .append("\" group-title=\"").append(c.liveCategories.get(item.categoryId() - 1).name()).append("\",")
                .append(item.name()).append('\n')
                .append(base(ex)).append("/live/").append(u).append('/').append(p).append('/')
                .append(item.id()).append('.').append(ext(item.file())).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", sb.toString());
    }

    static void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] account = account(q);
        String action = q.getOrDefault("action", "");
        if (account == null || expired(account)) {
            if (action.isEmpty()) send(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}");
            else send(ex, 401, "application/json", "[]");
            return;
        }
        Catalogue c = load();
        Json out = new Json();
        switch (action) {
            case "" -> {
                long now = System.currentTimeMillis() / 1000L;
                out.raw("{\"user_info\":{").kv("username", account[0]).raw(",").kv("password", account[1])
                    .raw(",\"auth\":1,").kv("status", expired(account) ? "Expired" : "Active").raw(",")
                    .kv("exp_date", account.length > 2 ? account[2].trim() : null).raw(",")
                    .kv("is_trial", "0").raw(",").kv("active_cons", "0").raw(",").kv("max_connections", "1")
                    .raw(",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},\"server_info\":{")
                    .kv("url", ex.getLocalAddress().getHostString()).raw(",").kv("port", String.valueOf(ex.getLocalAddress().getPort()))
                    .raw(",").kv("server_protocol", "http").raw(",\"timestamp_now\":" + now + "}}");
            }
            case "get_live_categories" -> categories(out, c.liveCategories);
            case "get_vod_categories" -> categories(out, c.movieCategories);
            case "get_series_categories" -> categories(out, c.seriesCategories);
            case "get_live_streams" -> {
                out.raw("[");
                boolean first = true;
                for (Item i : inCategory(c.live, q.get("category_id"))) {
                    if (!first) out.raw(",");
                    first = false;
                    // Every live stream gets an empty stream_icon, whereas a real Xtream-style
                    // panel returns the logo URL set for the channel. The num field here is simply
                    // the stream id rather than a separate channel number.
                    out.raw("{\"num\":" + i.id() + ",").kv("name", i.name()).raw(",\"stream_type\":\"live\",\"stream_id\":" + i.id() + ",")
                        .kv("stream_icon", "").raw(",").kv("epg_channel_id", i.tvgId()).raw(",").kv("category_id", String.valueOf(i.categoryId()))
                        .raw(",\"tv_archive\":" + (i.archiveDays() > 0 ? 1 : 0) + ",\"tv_archive_duration\":" + i.archiveDays() + "}");
                }
                out.raw("]");
            }
            case "get_vod_streams" -> {
                out.raw("[");
                boolean first = true;
                for (Item i : inCategory(c.movies, q.get("category_id"))) {
                    if (!first) out.raw(",");
                    first = false;
                    out.raw("{\"num\":" + i.id() + ",").kv("name", i.name()).raw(",\"stream_type\":\"movie\",\"stream_id\":" + i.id() + ",")
                        .kv("stream_icon", "").raw(",").kv("category_id", String.valueOf(i.categoryId())).raw(",")
                        .kv("container_extension", ext(i.file())).raw("}");
                }
                out.raw("]");
            }
            case "get_vod_info" -> {
                Item i = byId(c.movies, q.get("vod_id"));
                if (i == null) {
                    out.raw("{\"info\":[],\"movie_data\":[]}");
                } else {
                    // duration_secs is always "0" in this stub, whereas a real Xtream-style panel
                    // reports the movie's running time. The info object also carries only name and
                    // plot, with no cover, genre or release data.
                    out.raw("{\"info\":{").kv("name", i.name()).raw(",").kv("plot", plot(i.file())).raw(",")
                        .kv("duration_secs", String.valueOf(0)).raw("},\"movie_data\":{\"stream_id\":" + i.id() + ",")
                        .kv("name", i.name()).raw(",").kv("category_id", String.valueOf(i.categoryId())).raw(",")
                        .kv("container_extension", ext(i.file())).raw("}}");
                }
            }
            case "get_series" -> {
                out.raw("[");
                boolean first = true;
                for (Item i : inCategory(c.series, q.get("category_id"))) {
                    if (!first) out.raw(",");
                    first = false;
                    // Every series gets an empty cover, whereas a real Xtream-style panel returns
                    // the series poster URL.
                    out.raw("{\"num\":" + i.id() + ",").kv("name", i.name()).raw(",\"series_id\":" + i.id() + ",")
                        .kv("cover", "").raw(",").kv("plot", plot(i.file())).raw(",")
                        .kv("category_id", String.valueOf(i.categoryId())).raw("}");
                }
                out.raw("]");
            }
            case "get_series_info" -> seriesInfo(out, c, q.get("series_id"));
            case "get_short_epg", "get_simple_data_table" -> {
                Item i = byId(c.live, q.get("stream_id"));
                out.raw("{\"epg_listings\":[");
                if (i != null) {
                    boolean first = true;
                    // Both get_short_epg and get_simple_data_table return every programme in
                    // xmltv.xml whose channel equals the stream's tvg id, past and future alike.
                    // Any limit parameter is ignored, whereas a real Xtream-style panel's
                    // get_short_epg returns only the current and next few entries. The guide file
                    // is also re-parsed on every call.
                    for (Programme p : guide()) {
                        if (!p.channel().equals(i.tvgId())) continue;
                        if (!first) out.raw(",");
                        first = false;
                        out.raw("{").kv("title", b64(p.title())).raw(",").kv("description", b64(p.desc())).raw(",")
                            .kv("start_timestamp", String.valueOf(p.start())).raw(",").kv("stop_timestamp", String.valueOf(p.stop()))
                            .raw(",").kv("channel_id", p.channel()).raw("}");
                    }
                }
                out.raw("]}");
            }
            default -> out.raw("[]");
        }
        send(ex, 200, "application/json", out.toString());
    }

    static void categories(Json out, List<Category> list) {
        out.raw("[");
        for (int n = 0; n < list.size(); n++) {
            if (n > 0) out.raw(",");
            out.raw("{").kv("category_id", String.valueOf(list.get(n).id())).raw(",").kv("category_name", list.get(n).name()).raw(",\"parent_id\":0}");
        }
        out.raw("]");
    }

    static void seriesInfo(Json out, Catalogue c, String id) throws IOException {
        Item s = byId(c.series, id);
        if (s == null) {
            out.raw("{\"seasons\":[],\"info\":[],\"episodes\":[]}");
            return;
        }
        Map<Integer, List<Episode>> bySeason = new java.util.TreeMap<>();
        for (Episode e : c.episodes) if (e.seriesId() == s.id()) bySeason.computeIfAbsent(e.season(), k -> new ArrayList<>()).add(e);
        out.raw("{\"seasons\":[");
        boolean first = true;
        for (Map.Entry<Integer, List<Episode>> season : bySeason.entrySet()) {
            if (!first) out.raw(",");
            first = false;
            out.raw("{\"season_number\":" + season.getKey() + ",").kv("name", "Season " + season.getKey())
                .raw(",\"episode_count\":" + season.getValue().size() + "}");
        }
        out.raw("],\"info\":{").kv("name", s.name()).raw(",").kv("plot", plot(s.file())).raw(",")
            .kv("category_id", String.valueOf(s.categoryId())).raw("},\"episodes\":{");
        first = true;
        for (Map.Entry<Integer, List<Episode>> season : bySeason.entrySet()) {
            if (!first) out.raw(",");
            first = false;
            out.raw("\"" + season.getKey() + "\":[");
            for (int n = 0; n < season.getValue().size(); n++) {
                Episode e = season.getValue().get(n);
                if (n > 0) out.raw(",");
                out.raw("{").kv("id", String.valueOf(e.id())).raw(",\"episode_num\":" + e.number() + ",").kv("title", e.title())
                    .raw(",").kv("container_extension", ext(e.file())).raw(",\"info\":{},\"season\":" + e.season() + "}");
            }
            out.raw("]");
        }
        out.raw("}}");
    }

    static List<Item> inCategory(List<Item> items, String categoryId) {
        if (categoryId == null || categoryId.isEmpty()) return items;
        return items.stream().filter(i -> String.valueOf(i.categoryId()).equals(categoryId)).collect(Collectors.toList());
    }

    static Item byId(List<Item> items, String id) {
        if (id == null) return null;
        for (Item i : items) if (String.valueOf(i.id()).equals(id.trim())) return i;
        return null;
    }

    static void xmltv(HttpExchange ex, Map<String, String> q) throws IOException {
        String[] account = account(q);
        if (account == null || expired(account)) {
            send(ex, 401, "text/plain", "invalid credentials");
            return;
        }
        Path guide = root.resolve("xmltv.xml");
        if (!Files.isRegularFile(guide)) {
            send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv></tv>\n");
            return;
        }
        sendFile(ex, guide, "application/xml");
    }

    /** The programmes of DIR/xmltv.xml. */
    static List<Programme> guide() {
        Path file = root.resolve("xmltv.xml");
        List<Programme> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
            NodeList list = doc.getElementsByTagName("programme");
            for (int n = 0; n < list.getLength(); n++) {
                Element e = (Element) list.item(n);
                out.add(new Programme(e.getAttribute("channel"), xmltvTime(e.getAttribute("start")), xmltvTime(e.getAttribute("stop")),
                    text(e, "title"), text(e, "desc")));
            }
        } catch (Exception error) {
            System.err.println("xmltv.xml: " + error);
        }
        return out;
    }

    static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() > 0 ? l.item(0).getTextContent() : "";
    }

    /** "20240115103000 +0100" → epoch seconds. */
    static long xmltvTime(String value) throws java.text.ParseException {
        String v = value.trim();
        SimpleDateFormat f = new SimpleDateFormat(v.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
        if (v.length() <= 14) f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(v).getTime() / 1000L;
    }

    // ── streams and files ────────────────────────────────────────────────────

    static void stream(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 5) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> creds = new HashMap<>();
        creds.put("username", URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
        creds.put("password", URLDecoder.decode(parts[3], StandardCharsets.UTF_8));
        String[] account = account(creds);
        if (account == null || expired(account)) {
            send(ex, 401, "text/plain", "invalid credentials");
            return;
        }
        String id = parts[4].contains(".") ? parts[4].substring(0, parts[4].lastIndexOf('.')) : parts[4];
        Path file = streamFile(load(), parts[1], id);
        if (file == null) send(ex, 404, "text/plain", "no such stream");
        else sendFile(ex, file, contentType(file));
    }

    /** /timeshift/<user>/<pass>/<minutes>/<start>/<id>.<ext>: an archived channel's file, while it is within its archive days. */
    static void timeshift(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 7) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> creds = new HashMap<>();
        creds.put("username", URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
        creds.put("password", URLDecoder.decode(parts[3], StandardCharsets.UTF_8));
        String[] account = account(creds);
        if (account == null || expired(account)) {
            send(ex, 401, "text/plain", "invalid credentials");
            return;
        }
        String id = parts[6].contains(".") ? parts[6].substring(0, parts[6].lastIndexOf('.')) : parts[6];
        Item item = byId(load().live, id);
        long start;
        try {
            // The start is local time, yyyy-MM-dd:HH-mm.
            start = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).parse(URLDecoder.decode(parts[5], StandardCharsets.UTF_8)).getTime() / 1000L;
        } catch (java.text.ParseException e) {
            send(ex, 400, "text/plain", "bad start");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (item == null || item.archiveDays() <= 0 || start > now || now - start > item.archiveDays() * 86400L) {
            send(ex, 404, "text/plain", "no archive");
            return;
        }
        // The stub ignores the requested duration and does not seek to the start time. Once the
        // start passes the archive-days check, it serves the channel's whole file from its first
        // byte, or the asked Range. A real catch-up server plays the recording beginning at that
        // start for that many minutes.
        sendFile(ex, item.file(), contentType(item.file()));
    }

    static Path streamFile(Catalogue c, String kind, String id) {
        switch (kind) {
            case "live": { Item i = byId(c.live, id); return i == null ? null : i.file(); }
            case "movie": { Item i = byId(c.movies, id); return i == null ? null : i.file(); }
            default: {
                for (Episode e : c.episodes) if (String.valueOf(e.id()).equals(id)) return e.file();
                return null;
            }
        }
    }

    static void files(HttpExchange ex, String path) throws IOException {
        Path base = root.resolve("files").normalize();
        Path file = base.resolve(URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        sendFile(ex, file, contentType(file));
    }

    static String contentType(Path f) {
        switch (ext(f).toLowerCase(Locale.ROOT)) {
            case "m3u": case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "xml": return "application/xml";
            default: return "application/octet-stream";
        }
    }

    // ── portal ───────────────────────────────────────────────────────────────

    static void portal(HttpExchange ex, Map<String, String> q) throws IOException {
        String type = q.getOrDefault("type", "");
        String action = q.getOrDefault("action", "");
        String mac = cookie(ex, "mac");
        if (mac == null || !knownMac(mac)) {
            send(ex, 401, "application/json", "{\"js\":[]}");
            return;
        }
        if (type.equals("stb") && action.equals("handshake")) {
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            portalTokens.put(token, mac.toUpperCase(Locale.ROOT));
            send(ex, 200, "application/json", "{\"js\":{\"token\":\"" + token + "\"}}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!mac.equalsIgnoreCase(portalTokens.getOrDefault(token, ""))) {
            send(ex, 401, "application/json", "{\"js\":[]}");
            return;
        }
        Catalogue c = load();
        Json out = new Json().raw("{\"js\":");
        switch (type + ":" + action) {
            case "stb:get_profile" -> out.raw("{").kv("id", String.valueOf(Math.abs(mac.hashCode()))).raw(",").kv("name", mac).raw(",")
                .kv("default_timezone", TimeZone.getDefault().getID()).raw("}");
            case "itv:get_all_channels" -> {
                out.raw("{\"data\":[");
                for (int n = 0; n < c.live.size(); n++) {
                    Item i = c.live.get(n);
                    if (n > 0) out.raw(",");
                    out.raw("{").kv("id", String.valueOf(i.id())).raw(",").kv("name", i.name()).raw(",").kv("number", String.valueOf(i.id()))
                        .raw(",").kv("tv_genre_id", String.valueOf(i.categoryId())).raw(",").kv("xmltv_id", i.tvgId()).raw(",")
                        .kv("cmd", "ffrt http://localhost/ch/" + i.id() + "_").raw("}");
                }
                out.raw("]}");
            }
            case "itv:get_genres" -> portalCategories(out, c.liveCategories);
            case "itv:create_link" -> {
                String id = q.getOrDefault("cmd", "").replaceAll(".*/ch/(\\d+)_?.*", "$1");
                Item i = byId(c.live, id);
                // The returned link carries the session token that the stb handshake issued to
                // this MAC. The portal stream path only checks that this token is still in
                // portalTokens, and tokens there are never removed while the process runs.
                out.raw(i == null ? "{\"cmd\":\"\"}" : "{" + new Json().kv("cmd", "ffmpeg " + portalLink(ex, "live", i.id(), ext(i.file()), token)) + "}");
            }
            case "vod:get_categories" -> portalCategories(out, c.movieCategories);
            case "series:get_categories" -> portalCategories(out, c.seriesCategories);
            case "vod:get_ordered_list", "series:get_ordered_list" -> orderedList(out, c, type, q);
            case "vod:create_link", "series:create_link" -> {
                String link = vodLink(ex, c, q.getOrDefault("cmd", ""), q.getOrDefault("series", ""), token);
                out.raw("{").kv("cmd", link == null ? "" : "ffmpeg " + link).raw("}");
            }
            case "epg:get_simple_data_table" -> epgTable(out, c, q);
            default -> out.raw("[]");
        }
        out.raw("}");
        send(ex, 200, "application/json", out.toString());
    }

    static boolean knownMac(String mac) throws IOException {
        Path macs = root.resolve("macs.txt");
        if (!Files.isRegularFile(macs)) return false;
        // macs.txt is re-read on every portal request, so devices added or removed take effect at
        // once without a restart.
        for (String line : Files.readAllLines(macs)) if (line.trim().equalsIgnoreCase(mac.trim())) return true;
        return false;
    }

    static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    static void portalCategories(Json out, List<Category> list) {
        out.raw("[");
        for (int n = 0; n < list.size(); n++) {
            if (n > 0) out.raw(",");
            out.raw("{").kv("id", String.valueOf(list.get(n).id())).raw(",").kv("title", list.get(n).name()).raw("}");
        }
        out.raw("]");
    }

    static final int PAGE = 14;

    /**
     * A page of the library: movies or series of a category (or all), matching search; with
     * movie_id the seasons of that series, with season_id as well the episodes of that season.
     * Commands are "movie:<id>" and "season:<seriesId>:<season>" (the episode goes in "series").
     */
    static void orderedList(Json out, Catalogue c, String module, Map<String, String> q) throws IOException {
        List<String> rows = new ArrayList<>();
        String movieId = q.get("movie_id");
        if (movieId != null && !movieId.isEmpty()) {
            Item s = byId(c.series, movieId);
            Map<Integer, List<Episode>> bySeason = new java.util.TreeMap<>();
            if (s != null) for (Episode e : c.episodes) if (e.seriesId() == s.id()) bySeason.computeIfAbsent(e.season(), k -> new ArrayList<>()).add(e);
            String seasonId = q.get("season_id");
            for (Map.Entry<Integer, List<Episode>> season : bySeason.entrySet()) {
                String id = s.id() + ":" + season.getKey();
                if (seasonId != null && !seasonId.isEmpty()) {
                    if (!seasonId.equals(id)) continue;
                    for (Episode e : season.getValue()) {
                        rows.add("{" + new Json().kv("id", id + ":" + e.number()).raw(",").kv("name", e.title()).raw(",")
                            .kv("series_number", String.valueOf(e.number())).raw(",").kv("cmd", "season:" + id).raw(",")
                            .kv("category_id", String.valueOf(s.categoryId())) + "}");
                    }
                } else {
                    String numbers = season.getValue().stream().map(e -> String.valueOf(e.number())).collect(Collectors.joining(","));
                    rows.add("{" + new Json().kv("id", id).raw(",").kv("name", "Season " + season.getKey()).raw(",")
                        .kv("is_season", "1").raw(",").kv("cmd", "season:" + id).raw(",")
                        .kv("category_id", String.valueOf(s.categoryId())).raw(",\"series\":[" + numbers + "]") + "}");
                }
            }
        } else {
            boolean seriesOnly = module.equals("series") || "1".equals(q.get("is_series"));
            String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
            String category = q.get("category");
            List<Item> items = inCategory(seriesOnly ? c.series : c.movies, category == null || category.equals("*") ? null : category);
            for (Item i : items) {
                if (!search.isEmpty() && !i.name().toLowerCase(Locale.ROOT).contains(search)) continue;
                Json row = new Json().raw("{").kv("id", String.valueOf(i.id())).raw(",").kv("name", i.name()).raw(",")
                    .kv("category_id", String.valueOf(i.categoryId())).raw(",").kv("description", plot(i.file())).raw(",");
                if (seriesOnly) row.kv("is_series", "1").raw(",").kv("cmd", "series:" + i.id());
                else row.kv("cmd", "movie:" + i.id());
                rows.add(row.raw("}").toString());
            }
        }
        int page = Math.max(1, parseInt(q.get("p"), 1));
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        int to = Math.min(rows.size(), from + PAGE);
        out.raw("{\"total_items\":" + rows.size() + ",\"max_page_items\":" + PAGE + ",\"selected_item\":0,\"cur_page\":" + page
            + ",\"data\":[" + String.join(",", rows.subList(from, to)) + "]}");
    }

    static String vodLink(HttpExchange ex, Catalogue c, String cmd, String episode, String token) {
        if (cmd.startsWith("movie:")) {
            Item i = byId(c.movies, cmd.substring(6));
            return i == null ? null : portalLink(ex, "movie", i.id(), ext(i.file()), token);
        }
        if (cmd.startsWith("season:")) {
            String[] parts = cmd.substring(7).split(":");
            if (parts.length != 2) return null;
            for (Episode e : c.episodes) {
                if (String.valueOf(e.seriesId()).equals(parts[0]) && String.valueOf(e.season()).equals(parts[1])
                    && String.valueOf(e.number()).equals(episode)) return portalLink(ex, "episode", e.id(), ext(e.file()), token);
            }
        }
        return null;
    }

    static String portalLink(HttpExchange ex, String kind, int id, String ext, String token) {
        return base(ex) + "/portal/stream/" + kind + "/" + id + "." + ext + "?token=" + token;
    }

    static void portalStream(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!portalTokens.containsKey(q.getOrDefault("token", ""))) {
            send(ex, 403, "text/plain", "invalid token");
            return;
        }
        String[] parts = path.split("/");
        if (parts.length != 5) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String id = parts[4].contains(".") ? parts[4].substring(0, parts[4].lastIndexOf('.')) : parts[4];
        Path file = streamFile(load(), parts[3].equals("episode") ? "series" : parts[3], id);
        if (file == null) send(ex, 404, "text/plain", "no such stream");
        else sendFile(ex, file, contentType(file));
    }

    static void epgTable(Json out, Catalogue c, Map<String, String> q) {
        Item channel = byId(c.live, q.get("ch_id"));
        String date = q.get("date");
        List<String> rows = new ArrayList<>();
        if (channel != null) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (Programme p : guide()) {
                if (!p.channel().equals(channel.tvgId())) continue;
                // The date filter formats each programme start in the server's default time zone.
                // A programme near midnight can therefore fall on a different day than the client
                // expects.
                if (date != null && !date.isEmpty() && !day.format(new java.util.Date(p.start() * 1000L)).equals(date)) continue;
                rows.add("{" + new Json().kv("id", channel.id() + "_" + p.start()).raw(",").kv("name", p.title()).raw(",")
                    .kv("descr", p.desc()).raw(",").kv("start_timestamp", String.valueOf(p.start())).raw(",")
                    .kv("stop_timestamp", String.valueOf(p.stop())).raw(",").kv("ch_id", String.valueOf(channel.id())) + "}");
            }
        }
        int page = Math.max(1, parseInt(q.get("p"), 1));
        int from = Math.min(rows.size(), (page - 1) * PAGE);
        int to = Math.min(rows.size(), from + PAGE);
        out.raw("{\"total_items\":" + rows.size() + ",\"max_page_items\":" + PAGE + ",\"data\":[" + String.join(",", rows.subList(from, to)) + "]}");
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    static int parseInt(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The file, or the byte range the request asks for. */
    static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        long size = Files.size(file);
        long start = 0, end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) start = Math.max(0, size - Long.parseLong(m.group(2)));
            else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        if (length == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                os.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /** A minimal JSON text builder. */
    static final class Json {
        private final StringBuilder sb = new StringBuilder();

        Json raw(String s) { sb.append(s); return this; }

        Json kv(String key, String value) {
            sb.append('"').append(escape(key)).append("\":");
            if (value == null) sb.append("null");
            else sb.append('"').append(escape(value)).append('"');
            return this;
        }

        static String escape(String s) {
            StringBuilder out = new StringBuilder();
            for (char ch : s.toCharArray()) {
                switch (ch) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    case '\r' -> out.append("\\r");
                    case '\t' -> out.append("\\t");
                    default -> {
                        if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                        else out.append(ch);
                    }
                }
            }
            return out.toString();
        }

        @Override public String toString() { return sb.toString(); }
    }
}
