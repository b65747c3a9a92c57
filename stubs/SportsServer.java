/*
 * SportsServer: a small sports data server for runs and tests of the app (a stand-in for the
 * public sports feeds the sports hub reads: the ESPN site API and TheSportsDB). It answers the
 * paths EspnSportsProvider and TheSportsDbProvider call, computing fixtures, scores, standings and
 * teams from a data folder the person running it provides:
 *
 *   DIR/events.json   an array of fixtures, each
 *                     {"id": "1001", "sport": "Soccer", "league": "Premier League",
 *                      "leagueId": "eng.1", "start": "2026-05-01T18:30Z",
 *                      "home": {"id": "359", "name": "Arsenal", "badge": "https://..."},
 *                      "away": {"id": "360", "name": "Chelsea"},
 *                      "state": "pre" | "in" | "post", "homeScore": "2", "awayScore": "1",
 *                      "clock": "67'", "venue": "Emirates Stadium",
 *                      "video": "https://www.youtube.com/watch?v=XXXXXXXXXXX",
 *                      "broadcast": "Sky Sports", "endDate": "2026-05-04T18:00Z",
 *                      "summary": "England trail by 60 runs"}
 *                     (team ids are numbers, as the feeds' are; scores only once "in" or "post")
 *   DIR/teams.json    optional: more teams, [{"id", "name", "sport", "league", "leagueId",
 *                     "country", "badge"}]; the teams of the fixtures are always known
 *
 * Standings are computed from the finished fixtures of a league (3 points a win, 1 a draw).
 *
 * Paths answered (site.api.espn.com, site.web.api.espn.com, www.thesportsdb.com):
 *   /apis/site/v2/sports/<sport>/<league>/scoreboard?dates=yyyyMMdd   (league "all": every league; the fixtures
 *       in play on that UTC day, from the day of their start to that of their endDate, in start-time order)
 *   /apis/site/v2/leagues/dropdown?sport=cricket   (the cricket series: a league of the fixtures each, its season
 *       ending with the endDate, else the start, of its first fixture)
 *   /apis/site/v2/sports/<sport>/<league>/summary?event=<id>
 *   /apis/site/v2/sports/<sport>/<league>/teams[?limit=..], .../teams/<id>, .../teams/<id>/schedule
 *   /apis/v2/sports/<sport>/<league>/standings
 *   /apis/search/v2?query=..&type=team
 *   /api/v1/json/<key>/eventsday.php?d=&s=&l= (the fixtures starting on that UTC day, in start-time order),
 *       eventsround.php, eventslast.php?id=,
 *       eventsnext.php?id=, eventsnextleague.php?id=, lookuptable.php?l=, searchteams.php?t=,
 *       lookupteam.php?id=, search_all_teams.php?l=, all_leagues.php, search_all_leagues.php?s=,
 *       eventshighlights.php?d=&s=, lookup_all_players.php, lookuptv.php, lookupevent.php?id=
 *   /api/v2/json/livescore/all   (the fixtures in play)
 * and the signed-in account's feed bridge (edge.streamapp.example, streamapp.example):
 *   /api/sports/feed?p=1|2&path=OPERATION&<the original query>, with "Authorization: Bearer
 *   <session token>" (401 without one): p=1 is ESPN (site/<path under /apis/site/v2/>,
 *   web/<path under /apis/v2/>, search/sports), p=2 TheSportsDB (v1/<file>, v2/<path>); it
 *   answers the feed the original request asked for.
 * Anything else answers 404.
 *
 * Usage: java stubs/SportsServer.java DIR [--port 7100] [--https-port 443
 *        --truststore FILE --storepass PASS] [--hosts FILE]
 * With --https-port it serves HTTPS with a certificate for the feed and bridge host names, made with
 * keytool when it starts; the certificate goes into the trust store FILE, which the app's JVM is
 * given with -Djavax.net.ssl.trustStore. --hosts writes a hosts file mapping those names to
 * 127.0.0.1, for the app's JVM as -Djdk.net.hosts.file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves JSON shaped like the ESPN and TheSportsDB feeds, rebuilt on each request from events.json
 * and the optional teams.json under root, which main sets before any server starts. main starts a
 * loopback HTTP server and, with --https-port, an HTTPS one whose SSLContext comes from makeTls
 * and its keytool-made key pair; both send every request to handle. handle turns bridge requests
 * into feed paths with bridged, then answer and theSportsDb build maps through the espnEvent,
 * tsdbEvent and team shapers, and json writes them out; a null answer becomes a 404 with "{}". The
 * nested Json reader turns every number into a Double, and str prints a whole one back without a
 * fraction.
 */
public class SportsServer {
    static final String[] HOSTS = {"site.api.espn.com", "site.web.api.espn.com", "www.thesportsdb.com",
        "edge.streamapp.example", "streamapp.example"};
    static Path root;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/SportsServer.java DIR [--port 7100] [--https-port 443 --truststore FILE --storepass PASS] [--hosts FILE]");
            System.exit(2);
        }
        root = Path.of(args[0]).toAbsolutePath().normalize();
        if (!Files.isRegularFile(root.resolve("events.json"))) {
            System.err.println("no events.json in " + root);
            System.exit(2);
        }
        int port = 7100;
        int httpsPort = -1;
        String trustStore = null;
        String storePass = "changeit";
        String hosts = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
                case "--truststore": trustStore = args[i + 1]; break;
                case "--storepass": storePass = args[i + 1]; break;
                case "--hosts": hosts = args[i + 1]; break;
                default: System.err.println("unknown option " + args[i]); System.exit(2);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", SportsServer::handle);
        http.start();
        System.out.println("sports server on http://127.0.0.1:" + port + "/ serving " + root);
        if (hosts != null) {
            StringBuilder lines = new StringBuilder();
            for (String h : HOSTS) lines.append("127.0.0.1 ").append(h).append('\n');
            Files.writeString(Path.of(hosts), lines.toString());
            System.out.println("hosts file: " + hosts);
        }
        if (httpsPort > 0) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(makeTls(trustStore, storePass)));
            https.createContext("/", SportsServer::handle);
            https.start();
            System.out.println("https on port " + httpsPort + " for " + String.join(",", HOSTS));
        }
    }

    /** A fresh key pair and certificate for the feed hosts; its certificate goes to the trust store. */
    static SSLContext makeTls(String trustStore, String storePass) throws Exception {
        Path dir = Files.createTempDirectory("sports-server-tls");
        Path keyStore = dir.resolve("server.p12");
        StringBuilder san = new StringBuilder();
        for (String n : HOSTS) san.append("dns:").append(n).append(',');
        san.append("ip:127.0.0.1");
        run("keytool", "-genkeypair", "-alias", "sports", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=" + HOSTS[0], "-ext", "SAN=" + san,
            "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", storePass, "-keypass", storePass);
        if (trustStore != null) {
            Path cert = dir.resolve("server.crt");
            run("keytool", "-exportcert", "-alias", "sports", "-keystore", keyStore.toString(), "-storepass", storePass,
                "-rfc", "-file", cert.toString());
            Files.deleteIfExists(Path.of(trustStore));
            run("keytool", "-importcert", "-noprompt", "-alias", "sports", "-file", cert.toString(),
                "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", storePass);
            System.out.println("trust store: " + trustStore + " (password " + storePass + ")");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storePass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
    }

    // ── Requests ────────────────────────────────────────────────────────────

    static void handle(HttpExchange ex) throws IOException {
        String body;
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/sports/feed")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    byte[] refused = "{\"error\":\"sign in\"}".getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(401, refused.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(refused);
                    }
                    return;
                }
                path = bridged(q.remove("p"), q.remove("path"));
            }
            body = path == null ? null : answer(path, q);
        } catch (Exception e) {
            body = null;
            System.err.println(ex.getRequestURI() + ": " + e);
        }
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The feed path a bridge request stands for: provider [p] ("1" ESPN, "2" TheSportsDB) and its operation. */
    static String bridged(String p, String op) {
        if (p == null || op == null) return null;
        if (p.equals("1") && op.startsWith("site/")) return "/apis/site/v2/" + op.substring(5);
        if (p.equals("1") && op.startsWith("web/")) return "/apis/v2/" + op.substring(4);
        if (p.equals("1") && op.equals("search/sports")) return "/apis/search/v2";
        if (p.equals("2") && op.startsWith("v1/")) return "/api/v1/json/bridge/" + op.substring(3);
        if (p.equals("2") && op.startsWith("v2/")) return "/api/v2/json/" + op.substring(3);
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String answer(String path, Map<String, String> q) throws IOException {
        List<Map<String, Object>> events = events();
        String[] p = path.split("/");
        if (path.startsWith("/apis/site/v2/sports/") && p.length >= 7) {
            String sport = p[5], league = p[6];
            Predicate<Map<String, Object>> inLeague = e -> espnSport(str(e, "sport")).equals(sport)
                && (league.equals("all") || league.equalsIgnoreCase(str(e, "leagueId")));
            if (p.length == 8 && p[7].equals("scoreboard")) {
                // With no dates parameter the day is empty, so every fixture of the league is
                // listed, while the ESPN scoreboard without dates answers only its current day.
                String day = q.getOrDefault("dates", "");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : byStart(events)) {
                    if (inLeague.test(e) && (day.isEmpty() || inPlay(e, day))) list.add(espnEvent(e));
                }
                Map<String, Object> board = new LinkedHashMap<>();
                if (!league.equals("all")) board.put("leagues", List.of(Map.of("name", leagueName(events, league), "slug", league)));
                board.put("events", list);
                return json(board);
            }
            if (p.length == 8 && p[7].equals("summary")) {
                Map<String, Object> e = byId(events, q.get("event"));
                if (e == null) return null;
                // Only gameInfo.venue is returned; the ESPN summary also carries other sections,
                // such as the header and the box score, which come back absent here.
                return json(Map.of("gameInfo", Map.of("venue", Map.of("fullName", str(e, "venue")))));
            }
            // Any limit parameter is ignored and every matching team is listed, while ESPN caps
            // the team list at the limit it is given.
            if (p.length >= 8 && p[7].equals("teams")) {
                List<Map<String, Object>> teams = teams(events);
                if (p.length == 8) {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> t : teams) {
                        if (espnSport(str(t, "sport")).equals(sport) && (league.equals("all") || league.equalsIgnoreCase(str(t, "leagueId")))) {
                            list.add(Map.of("team", espnTeam(t)));
                        }
                    }
                    return json(Map.of("sports", List.of(Map.of("leagues", List.of(Map.of("teams", list))))));
                }
                Map<String, Object> team = null;
                for (Map<String, Object> t : teams) if (str(t, "id").equals(p[8])) team = t;
                if (team == null) return null;
                if (p.length == 10 && p[9].equals("schedule")) {
                    List<Object> list = new ArrayList<>();
                    for (Map<String, Object> e : events) if (plays(e, p[8])) list.add(espnEvent(e));
                    return json(Map.of("events", list));
                }
                return json(Map.of("team", espnTeam(team)));
            }
        }
        if (path.equals("/apis/site/v2/leagues/dropdown")) {
            Map<String, Object> series = new LinkedHashMap<>();
            for (Map<String, Object> e : events) {
                if (espnSport(str(e, "sport")).equals(q.getOrDefault("sport", "")) && !series.containsKey(str(e, "leagueId"))) {
                    String end = str(e, "endDate").isEmpty() ? str(e, "start") : str(e, "endDate");
                    series.put(str(e, "leagueId"), Map.of("id", str(e, "leagueId"), "name", str(e, "league"), "season", Map.of("endDate", end)));
                }
            }
            return json(Map.of("leagues", new ArrayList<>(series.values())));
        }
        if (path.startsWith("/apis/v2/sports/") && path.endsWith("/standings") && p.length >= 6) {
            String league = p[5];
            List<Object> entries = new ArrayList<>();
            int rank = 1;
            for (Row r : standings(events, league)) {
                entries.add(Map.of(
                    "team", Map.of("id", r.id, "displayName", r.name, "logos", r.badge.isEmpty() ? List.of() : List.of(Map.of("href", r.badge))),
                    "stats", List.of(stat("rank", rank++), stat("gamesPlayed", r.played), stat("wins", r.won),
                        stat("ties", r.drawn), stat("losses", r.lost), stat("points", r.points()))));
            }
            return json(Map.of("season", Map.of("displayName", String.valueOf(java.time.Year.now().getValue())),
                "children", List.of(Map.of("standings", Map.of("entries", entries)))));
        }
        if (path.equals("/apis/search/v2")) {
            String term = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<Object> contents = new ArrayList<>();
            for (Map<String, Object> t : teams(events)) {
                if (!term.isEmpty() && str(t, "name").toLowerCase(Locale.ROOT).contains(term)) {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("uid", "s:1~t:" + str(t, "id"));
                    c.put("sport", espnSport(str(t, "sport")));
                    c.put("displayName", str(t, "name"));
                    c.put("subtitle", str(t, "league"));
                    c.put("image", Map.of("default", str(t, "badge")));
                    c.put("defaultLeagueSlug", str(t, "leagueId"));
                    contents.add(c);
                }
            }
            return json(Map.of("results", List.of(Map.of("contents", contents))));
        }
        if (path.startsWith("/api/v1/json/") && p.length == 6) return theSportsDb(p[5], q, events);
        if (path.equals("/api/v2/json/livescore/all")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> e : events) if (str(e, "state").equals("in")) list.add(tsdbEvent(e));
            return json(Map.of("livescore", list));
        }
        return null;
    }

    static String theSportsDb(String file, Map<String, String> q, List<Map<String, Object>> events) throws IOException {
        String now = Instant.now().toString();
        switch (file) {
            case "eventsday.php":
            case "eventshighlights.php": {
                String day = q.getOrDefault("d", "");
                String sport = q.getOrDefault("s", "");
                String league = q.getOrDefault("l", "");
                boolean highlights = file.equals("eventshighlights.php");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : byStart(events)) {
                    if (!day.isEmpty() && !utcDay(e).equals(day)) continue;
                    if (!sport.isEmpty() && !str(e, "sport").equalsIgnoreCase(sport)) continue;
                    if (!league.isEmpty() && !str(e, "league").equalsIgnoreCase(league) && !str(e, "leagueId").equalsIgnoreCase(league)) continue;
                    if (highlights && str(e, "video").isEmpty()) continue;
                    list.add(tsdbEvent(e));
                }
                return json(Map.of(highlights ? "tvhighlights" : "events", list));
            }
            case "eventsround.php": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    // Only the league id and round are matched and the season parameter s is
                    // ignored, so fixtures of any season in that round are returned, unlike
                    // TheSportsDB, which answers the round of the season given.
                    if (str(e, "leagueId").equals(q.get("id")) && str(e, "round").equals(q.getOrDefault("r", ""))) list.add(tsdbEvent(e));
                }
                return json(Map.of("events", list));
            }
            case "eventslast.php":
            case "eventsnext.php":
            case "eventsnextleague.php":
            case "lookupevent.php": {
                String id = q.getOrDefault("id", "");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    boolean match = switch (file) {
                        // Every finished fixture of the team comes back, in file order and with no
                        // limit, where TheSportsDB gives only the team's most recent few results.
                        case "eventslast.php" -> plays(e, id) && str(e, "state").equals("post");
                        // Every fixture of the team that is not "post" is returned, in file order
                        // and uncapped, where TheSportsDB returns only the next few upcoming
                        // events in date order.
                        case "eventsnext.php" -> plays(e, id) && !str(e, "state").equals("post");
                        case "eventsnextleague.php" -> str(e, "leagueId").equals(id) && !str(e, "state").equals("post");
                        default -> str(e, "id").equals(id);
                    };
                    if (match) list.add(tsdbEvent(e));
                }
                return json(Map.of(file.equals("eventslast.php") ? "results" : "events", list));
            }
            case "lookuptable.php": {
                List<Object> table = new ArrayList<>();
                int rank = 1;
                for (Row r : standings(events, q.getOrDefault("l", ""))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("intRank", String.valueOf(rank++));
                    row.put("idTeam", r.id);
                    row.put("strTeam", r.name);
                    row.put("strBadge", r.badge);
                    row.put("intPlayed", String.valueOf(r.played));
                    row.put("intWin", String.valueOf(r.won));
                    row.put("intDraw", String.valueOf(r.drawn));
                    row.put("intLoss", String.valueOf(r.lost));
                    row.put("intPoints", String.valueOf(r.points()));
                    table.add(row);
                }
                return json(Map.of("table", table));
            }
            case "searchteams.php":
            case "lookupteam.php":
            case "search_all_teams.php": {
                String term = q.getOrDefault(file.equals("searchteams.php") ? "t" : file.equals("lookupteam.php") ? "id" : "l", "").toLowerCase(Locale.ROOT);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> t : teams(events)) {
                    boolean match = switch (file) {
                        case "searchteams.php" -> !term.isEmpty() && str(t, "name").toLowerCase(Locale.ROOT).contains(term);
                        case "lookupteam.php" -> str(t, "id").equals(term);
                        default -> str(t, "league").toLowerCase(Locale.ROOT).equals(term);
                    };
                    if (match) list.add(tsdbTeam(t));
                }
                return json(Map.of("teams", list));
            }
            case "all_leagues.php":
            case "search_all_leagues.php": {
                String sport = q.getOrDefault("s", "");
                Map<String, Map<String, Object>> leagues = new LinkedHashMap<>();
                for (Map<String, Object> e : events) {
                    if (!sport.isEmpty() && !str(e, "sport").equalsIgnoreCase(sport)) continue;
                    leagues.putIfAbsent(str(e, "leagueId"), Map.of("idLeague", str(e, "leagueId"), "strLeague", str(e, "league"), "strSport", str(e, "sport")));
                }
                return json(Map.of(file.equals("all_leagues.php") ? "leagues" : "countries", new ArrayList<>(leagues.values())));
            }
            // Always an empty player list, whatever team id is asked, unlike TheSportsDB, which
            // lists that team's players.
            case "lookup_all_players.php": return json(Map.of("player", List.of()));
            // Always an empty list, unlike TheSportsDB, which gives the TV listings of the event
            // id asked.
            case "lookuptv.php": return json(Map.of("tvevent", List.of()));
            default: return null;
        }
    }

    // ── Data ────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> events() throws IOException {
        return (List<Map<String, Object>>) Json.parse(Files.readString(root.resolve("events.json")));
    }

    /** The teams of teams.json and those of the fixtures, each id once. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> teams(List<Map<String, Object>> events) throws IOException {
        Map<String, Map<String, Object>> teams = new LinkedHashMap<>();
        Path file = root.resolve("teams.json");
        if (Files.isRegularFile(file)) {
            for (Object t : (List<Object>) Json.parse(Files.readString(file))) {
                Map<String, Object> team = (Map<String, Object>) t;
                teams.put(str(team, "id"), team);
            }
        }
        for (Map<String, Object> e : events) {
            for (String side : new String[] {"home", "away"}) {
                Map<String, Object> t = (Map<String, Object>) e.get(side);
                if (t == null || teams.containsKey(str(t, "id"))) continue;
                Map<String, Object> team = new LinkedHashMap<>(t);
                team.put("sport", str(e, "sport"));
                team.put("league", str(e, "league"));
                team.put("leagueId", str(e, "leagueId"));
                teams.put(str(t, "id"), team);
            }
        }
        return new ArrayList<>(teams.values());
    }

    static final class Row {
        String id, name, badge;
        int played, won, drawn, lost, scored, conceded;
        int points() { return won * 3 + drawn; }
    }

    /** The table of [league] (id or name) from its finished fixtures: points, then goal difference, then scored. */
    @SuppressWarnings("unchecked")
    static List<Row> standings(List<Map<String, Object>> events, String league) {
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Map<String, Object> e : events) {
            if (!str(e, "leagueId").equalsIgnoreCase(league) && !str(e, "league").equalsIgnoreCase(league)) continue;
            if (!str(e, "state").equals("post")) continue;
            Map<String, Object> home = (Map<String, Object>) e.get("home");
            Map<String, Object> away = (Map<String, Object>) e.get("away");
            int hs, as;
            try {
                hs = Integer.parseInt(str(e, "homeScore"));
                as = Integer.parseInt(str(e, "awayScore"));
            } catch (NumberFormatException notScored) {
                continue;
            }
            Row h = rows.computeIfAbsent(str(home, "id"), id -> row(home));
            Row a = rows.computeIfAbsent(str(away, "id"), id -> row(away));
            h.played++; a.played++;
            h.scored += hs; h.conceded += as; a.scored += as; a.conceded += hs;
            if (hs > as) { h.won++; a.lost++; } else if (hs < as) { a.won++; h.lost++; } else { h.drawn++; a.drawn++; }
        }
        List<Row> list = new ArrayList<>(rows.values());
        list.sort((x, y) -> x.points() != y.points() ? y.points() - x.points()
            : (y.scored - y.conceded) != (x.scored - x.conceded) ? (y.scored - y.conceded) - (x.scored - x.conceded)
            : y.scored - x.scored);
        return list;
    }

    static Row row(Map<String, Object> team) {
        Row r = new Row();
        r.id = str(team, "id");
        r.name = str(team, "name");
        r.badge = str(team, "badge");
        return r;
    }

    static Map<String, Object> byId(List<Map<String, Object>> events, String id) {
        for (Map<String, Object> e : events) if (str(e, "id").equals(id)) return e;
        return null;
    }

    @SuppressWarnings("unchecked")
    static boolean plays(Map<String, Object> e, String teamId) {
        return str((Map<String, Object>) e.get("home"), "id").equals(teamId) || str((Map<String, Object>) e.get("away"), "id").equals(teamId);
    }

    static String leagueName(List<Map<String, Object>> events, String league) {
        for (Map<String, Object> e : events) if (str(e, "leagueId").equalsIgnoreCase(league)) return str(e, "league");
        return league;
    }

    static String utcDay(Map<String, Object> e) {
        String start = str(e, "start");
        return start.length() >= 10 ? start.substring(0, 10) : start;
    }

    /** Whether [e] is in play on the UTC [day] (yyyyMMdd): from the day of its start to that of its endDate, if it has one. */
    static boolean inPlay(Map<String, Object> e, String day) {
        String end = str(e, "endDate").length() >= 10 ? str(e, "endDate").substring(0, 10) : utcDay(e);
        return utcDay(e).replace("-", "").compareTo(day) <= 0 && end.replace("-", "").compareTo(day) >= 0;
    }

    /** The fixtures in start-time order. */
    static List<Map<String, Object>> byStart(List<Map<String, Object>> events) {
        List<Map<String, Object>> list = new ArrayList<>(events);
        list.sort(java.util.Comparator.comparing(e -> java.time.OffsetDateTime.parse(str(e, "start")).toInstant()));
        return list;
    }

    static String espnSport(String sport) {
        switch (sport.toLowerCase(Locale.ROOT)) {
            case "soccer": case "football": return "soccer";
            case "american football": return "football";
            case "ice hockey": return "hockey";
            case "rugby union": return "rugby";
            case "rugby league": return "rugby-league";
            case "australian football": return "australian-football";
            case "motorsport": return "racing";
            case "fighting": return "mma";
            default: return sport.toLowerCase(Locale.ROOT).replace(' ', '-');
        }
    }

    // ── Feed shapes ─────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    static Map<String, Object> espnEvent(Map<String, Object> e) {
        String state = str(e, "state").isEmpty() ? "pre" : str(e, "state");
        List<Object> competitors = new ArrayList<>();
        for (String side : new String[] {"home", "away"}) {
            Map<String, Object> t = (Map<String, Object>) e.get(side);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("homeAway", side);
            c.put("team", espnTeam(t));
            if (!state.equals("pre")) c.put("score", str(e, side + "Score"));
            competitors.add(c);
        }
        String detail = state.equals("post") ? "FT" : state.equals("in") ? str(e, "clock") : "Scheduled";
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("displayClock", str(e, "clock"));
        status.put("type", Map.of("state", state, "completed", state.equals("post"), "shortDetail", detail, "detail", detail,
            "name", state.equals("post") ? "STATUS_FULL_TIME" : state.equals("in") ? "STATUS_IN_PROGRESS" : "STATUS_SCHEDULED"));
        Map<String, Object> competition = new LinkedHashMap<>();
        competition.put("competitors", competitors);
        competition.put("status", status);
        competition.put("venue", Map.of("fullName", str(e, "venue")));
        if (!str(e, "endDate").isEmpty()) competition.put("endDate", str(e, "endDate"));
        if (!str(e, "broadcast").isEmpty()) competition.put("broadcasts", List.of(Map.of("names", List.of(str(e, "broadcast")))));
        if (!str(e, "summary").isEmpty()) status.put("summary", str(e, "summary"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", str(e, "id"));
        out.put("name", str((Map<String, Object>) e.get("home"), "name") + " v " + str((Map<String, Object>) e.get("away"), "name"));
        out.put("date", str(e, "start"));
        out.put("league", Map.of("name", str(e, "league"), "slug", str(e, "leagueId")));
        out.put("competitions", List.of(competition));
        out.put("status", status);
        if (!str(e, "video").isEmpty()) out.put("links", List.of(Map.of("href", str(e, "video"))));
        return out;
    }

    static Map<String, Object> espnTeam(Map<String, Object> t) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", str(t, "id"));
        out.put("displayName", str(t, "name"));
        out.put("shortDisplayName", str(t, "name"));
        if (!str(t, "badge").isEmpty()) out.put("logo", str(t, "badge"));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> tsdbEvent(Map<String, Object> e) {
        Map<String, Object> home = (Map<String, Object>) e.get("home");
        Map<String, Object> away = (Map<String, Object>) e.get("away");
        String state = str(e, "state");
        Instant start = java.time.OffsetDateTime.parse(str(e, "start")).toInstant();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("idEvent", str(e, "id"));
        out.put("strEvent", str(home, "name") + " vs " + str(away, "name"));
        out.put("strSport", str(e, "sport"));
        out.put("strLeague", str(e, "league"));
        out.put("idLeague", str(e, "leagueId"));
        out.put("dateEvent", utcDay(e));
        out.put("strTime", DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(start));
        out.put("strTimestamp", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(start));
        out.put("strHomeTeam", str(home, "name"));
        out.put("strAwayTeam", str(away, "name"));
        out.put("idHomeTeam", str(home, "id"));
        out.put("idAwayTeam", str(away, "id"));
        out.put("strHomeTeamBadge", str(home, "badge"));
        out.put("strAwayTeamBadge", str(away, "badge"));
        if (!state.equals("pre") && !state.isEmpty()) {
            out.put("intHomeScore", str(e, "homeScore"));
            out.put("intAwayScore", str(e, "awayScore"));
        }
        out.put("strStatus", state.equals("post") ? "Match Finished" : state.equals("in") ? str(e, "clock") : "Not Started");
        out.put("strProgress", state.equals("in") ? str(e, "clock") : "");
        out.put("strVenue", str(e, "venue"));
        out.put("strVideo", str(e, "video"));
        out.put("intRound", str(e, "round"));
        return out;
    }

    static Map<String, Object> tsdbTeam(Map<String, Object> t) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("idTeam", str(t, "id"));
        out.put("strTeam", str(t, "name"));
        out.put("strSport", str(t, "sport"));
        out.put("strLeague", str(t, "league"));
        out.put("idLeague", str(t, "leagueId"));
        out.put("strCountry", str(t, "country"));
        out.put("strBadge", str(t, "badge"));
        return out;
    }

    static Map<String, Object> stat(String name, int value) {
        return Map.of("name", name, "displayValue", String.valueOf(value));
    }

    static String str(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? "" : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString();
    }

    // ── JSON ────────────────────────────────────────────────────────────────

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("trailing text at " + j.i);
            return v;
        }

        void space() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    space();
                    String key = (String) value();
                    space();
                    i++; // ':'
                    map.put(key, value());
                    space();
                    if (s.charAt(i++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i++) == ']') return list;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(e);
                        }
                    } else sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(start, i));
        }
    }
}
