/*
 * Stand-in (small working replacement) for the program's own server, which cannot be had here.
 *
 * It listens on 127.0.0.1 and answers by the path after "/api/v1/" (whatever comes before it):
 * album search and album tracks from data.json beside this class, cover images it draws itself,
 * lyrics, release information, user sign-up/activation/login, per-user settings, and usage and
 * error reports. What it is sent is kept in memory and printed; nothing is stored on disk.
 * Every reply is computed from the request and the data.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReplacementServer {

    private static final String API = "/api/v1/";
    private static final List<String> SOURCES = List.of("spotify", "deezer", "itunes");

    /** A reply: status and a JSON value, or PNG bytes. */
    private record Reply(int status, Object body) { }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final String version;
    private final List<JSONObject> albums = new ArrayList<>();
    private final List<JSONObject> lyrics = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> users = new HashMap<>();          // by lower-case user name
    private final Map<String, String> activationCodes = new ConcurrentHashMap<>(); // code -> user key
    private final Map<String, JSONObject> settings = new ConcurrentHashMap<>();    // by userId header
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextLyricId = new AtomicInteger(1);
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final Random random = new Random();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private ReplacementServer(int port, String version) throws IOException {
        this.version = version;
        try (InputStream in = ReplacementServer.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("data.json not found beside ReplacementServer");
            }
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            data.getJSONArray("albums").forEach(a -> albums.add((JSONObject) a));
            data.getJSONArray("lyrics").forEach(l -> lyrics.add((JSONObject) l));
        }
        lyrics.forEach(l -> nextLyricId.set(Math.max(nextLyricId.get(), l.getInt("id") + 1)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) that reports the given release version. */
    public static ReplacementServer start(int port, String version) {
        try {
            ReplacementServer replacement = new ReplacementServer(port, version);
            replacement.server.start();
            return replacement;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For tests: the usage and error reports received so far, in order. */
    public List<JSONObject> reports() {
        return List.copyOf(reports);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port, release version (e.g. {@code 8089 3.2.0}). */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String version = args.length > 1 ? args[1] : "3.2.0";
        ReplacementServer replacement = start(port, version);
        System.out.println("Replacement server listening on " + replacement.base());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private String coverUrl(Object albumId) {
        return base() + API + "cover/" + albumId + ".png";
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String raw = ex.getRequestURI().getRawPath();
            int at = raw.indexOf(API);
            reply = at < 0 ? error(404, "not found")
                    : route(ex, ex.getRequestMethod(), Arrays.stream(raw.substring(at + API.length()).split("/"))
                            .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new));
        } catch (JSONException e) {
            reply = error(400, "invalid JSON: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        boolean png = reply.body() instanceof byte[];
        byte[] bytes = png ? (byte[]) reply.body() : reply.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, String[] s) throws IOException {
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        String path = String.join("/", s);
        int n = s.length;
        if (get && n == 3 && s[0].equals("search") && SOURCES.contains(s[1])) {
            return search(ex, s[2]);
        } else if (get && n == 3 && s[0].equals("album")) {
            return album(s[2]);
        } else if (get && n == 2 && s[0].equals("cover") && s[1].endsWith(".png")) {
            return cover(s[1].substring(0, s[1].length() - 4));
        } else if (get && path.equals("lyrics")) {
            return findLyrics(query(ex));
        } else if (get && n == 2 && s[0].equals("lyrics")) {
            return lyric(s[1]);
        } else if (post && path.equals("lyrics")) {
            return addLyric(body(ex));
        } else if (get && path.equals("release/current")) {
            return new Reply(200, new JSONObject().put("version", version));
        } else if (get && n == 3 && path.startsWith("release/notes/")) {
            return releaseNotes(s[2]);
        } else if (post && path.equals("user/signup")) {
            return signup(body(ex));
        } else if (put && n == 3 && path.startsWith("user/activation/")) {
            return activate(s[2]);
        } else if (post && path.equals("user/login")) {
            return login(body(ex));
        } else if (path.equals("app/settings") && (get || post)) {
            String userId = Objects.toString(ex.getRequestHeaders().getFirst("userId"), "").trim();
            if (post) {
                JSONObject stored = body(ex);
                settings.put(userId, stored);
                System.out.println("Settings stored for user " + userId + ": " + stored);
            }
            return new Reply(200, settings.getOrDefault(userId, new JSONObject()));
        } else if (post && (path.equals("user/analyze") || path.equals("error"))) {
            JSONObject report = body(ex);
            reports.add(report);
            System.out.println((path.equals("error") ? "Error" : "Usage") + " report received: " + report);
            return new Reply(200, new JSONObject());
        }
        return error(404, "not found");
    }

    // ---- albums ----

    private Reply search(HttpExchange ex, String query) {
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).split("[\\s+]+"))
                .filter(w -> !w.isEmpty()).toList();
        List<JSONObject> hits = albums.stream().filter(a -> !words.isEmpty() && matches(a, words)).toList();
        Map<String, String> params = query(ex);
        int limit = Math.max(1, intParam(params, "limit", 3));
        int index = Math.max(0, intParam(params, "index", 0));
        JSONArray page = new JSONArray();
        for (int i = index; i < Math.min(hits.size(), index + limit); i++) {
            JSONObject album = hits.get(i);
            JSONObject first = album.getJSONArray("tracks").getJSONObject(0);
            page.put(new JSONObject().put("artist", first.getString("albumArtist"))
                    .put("album", first.getString("album"))
                    .put("tracks", album.getJSONArray("tracks").length())
                    .put("cover", coverUrl(album.get("id")))
                    .put("id", album.get("id")));
        }
        JSONObject reply = new JSONObject().put("albums", page).put("total", hits.size());
        if (index + limit < hits.size()) {
            // Same path and parameters, with the index of the next page.
            String rest = Objects.toString(ex.getRequestURI().getRawQuery(), "")
                    .replaceAll("(^|&)(limit|index)=[^&]*", "").replaceFirst("^&", "");
            reply.put("next", base() + ex.getRequestURI().getRawPath() + "?" + (rest.isEmpty() ? "" : rest + "&")
                    + "limit=" + limit + "&index=" + (index + limit));
        }
        return new Reply(200, reply);
    }

    /** True when one track holds every word in "artist album title". */
    private static boolean matches(JSONObject album, List<String> words) {
        for (Object o : album.getJSONArray("tracks")) {
            JSONObject t = (JSONObject) o;
            String text = (t.getJSONObject("artist").getString("name") + " " + t.getString("album") + " "
                    + t.getString("song")).toLowerCase(Locale.ROOT);
            if (words.stream().allMatch(text::contains)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject findAlbum(String id) {
        return albums.stream().filter(a -> String.valueOf(a.get("id")).equals(id)).findFirst().orElse(null);
    }

    private Reply album(String id) {
        JSONObject album = findAlbum(id);
        if (album == null) {
            return error(404, "unknown album " + id);
        }
        JSONArray tracks = new JSONArray();
        for (Object t : album.getJSONArray("tracks")) {
            tracks.put(new JSONObject(t.toString()).put("albumCover", coverUrl(album.get("id"))));
        }
        return new Reply(200, tracks);
    }

    /** Draws a 300x300 cover: a colour from the album name, a disc, the album and artist names. */
    private Reply cover(String id) throws IOException {
        JSONObject album = findAlbum(id);
        if (album == null) {
            return error(404, "unknown album " + id);
        }
        JSONObject first = album.getJSONArray("tracks").getJSONObject(0);
        String name = first.getString("album");
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor(Math.floorMod(name.hashCode(), 360) / 360f, 0.55f, 0.8f);
        g.setColor(colour);
        g.fillRect(0, 0, 300, 300);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(colour.darker());
        g.fillOval(50, 40, 200, 200);
        g.setColor(Color.WHITE);
        drawCentred(g, name, Font.BOLD, 28, 145);
        drawCentred(g, first.getString("albumArtist"), Font.PLAIN, 18, 275);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, png.toByteArray());
    }

    private static void drawCentred(Graphics2D g, String text, int style, int size, int baseline) {
        FontMetrics metrics;
        do {
            g.setFont(new Font(Font.SANS_SERIF, style, size--));
            metrics = g.getFontMetrics();
        } while (metrics.stringWidth(text) > 280 && size > 8);
        g.drawString(text, (300 - metrics.stringWidth(text)) / 2, baseline);
    }

    // ---- lyrics and releases ----

    private Reply findLyrics(Map<String, String> params) {
        String artist = params.getOrDefault("artist", "").trim().toLowerCase(Locale.ROOT);
        String song = params.getOrDefault("song", "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject l : lyrics) {
            if (!artist.isEmpty() && !song.isEmpty() && related(l.getString("artist"), artist)
                    && related(l.getString("song"), song)) {
                found.put(new JSONObject().put("id", l.getInt("id")).put("artist", l.getString("artist"))
                        .put("song", l.getString("song")).put("source", "b"));
            }
        }
        return new Reply(200, found);
    }

    /** Containment either way, ignoring case and surrounding blanks. */
    private static boolean related(String stored, String asked) {
        String s = stored.trim().toLowerCase(Locale.ROOT);
        return !s.isEmpty() && (s.contains(asked) || asked.contains(s));
    }

    private Reply lyric(String id) {
        return lyrics.stream().filter(l -> String.valueOf(l.getInt("id")).equals(id)).findFirst()
                .map(l -> new Reply(200, new JSONObject().put("id", l.getInt("id")).put("lyric", l.getString("lyric"))))
                .orElseGet(() -> error(404, "unknown lyric " + id));
    }

    private Reply addLyric(JSONObject body) {
        String artist = body.optString("artist").trim(), song = body.optString("song").trim();
        if (artist.isEmpty() || song.isEmpty() || body.optString("lyric").isBlank()) {
            return error(400, "artist, song and lyric are needed");
        }
        int id = nextLyricId.getAndIncrement();
        lyrics.add(new JSONObject().put("id", id).put("artist", artist).put("song", song)
                .put("lyric", body.getString("lyric")).put("source", "b"));
        System.out.println("Lyric received (id " + id + "): " + artist + " - " + song + "\n" + body.getString("lyric"));
        return new Reply(200, new JSONObject().put("id", id));
    }

    private static Reply releaseNotes(String v) {
        return new Reply(200, new JSONArray()
                .put(new JSONObject().put("version", v).put("type", "feature")
                        .put("textEn", "Version " + v + ": tags can be looked up in more sources.")
                        .put("textDe", "Version " + v + ": Tags können in mehr Quellen gesucht werden."))
                .put(new JSONObject().put("version", v).put("type", "fix")
                        .put("textEn", "Version " + v + ": cover images are kept when saving.")
                        .put("textDe", "Version " + v + ": Cover bleiben beim Speichern erhalten.")));
    }

    // ---- users ----

    private Reply signup(JSONObject body) {
        String username = body.optString("username").trim();
        if (username.isEmpty()) {
            return error(400, "username is needed");
        }
        String key = username.toLowerCase(Locale.ROOT);
        String code;
        int id;
        synchronized (users) {
            if (users.containsKey(key)) {
                return error(409, "username " + username + " is taken");
            }
            id = nextUserId.getAndIncrement();
            users.put(key, new JSONObject(body.toString()).put("id", id).put("username", username).put("activated", false));
            do {
                code = String.valueOf(10_000_000 + random.nextInt(90_000_000));
            } while (activationCodes.putIfAbsent(code, key) != null);
        }
        System.out.println("Activation code for " + username + ": " + code);
        return new Reply(201, new JSONObject().put("id", id));
    }

    /** For tests: the pending activation code of that user (what signup printed), or null. */
    public String activationCode(String username) {
        String key = username.trim().toLowerCase(Locale.ROOT);
        return activationCodes.entrySet().stream().filter(e -> e.getValue().equals(key))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private Reply activate(String code) {
        String key = activationCodes.remove(code);
        if (key == null) {
            return error(404, "unknown activation code");
        }
        synchronized (users) {
            users.get(key).put("activated", true);
        }
        System.out.println("User activated: " + key);
        return new Reply(200, new JSONObject().put("activated", true));
    }

    private Reply login(JSONObject body) {
        JSONObject user;
        synchronized (users) {
            user = users.get(body.optString("username").trim().toLowerCase(Locale.ROOT));
            if (user == null || !user.getBoolean("activated")
                    || !user.optString("password").equals(body.optString("password"))) {
                return error(401, "wrong username or password, or account not activated");
            }
        }
        return new Reply(200, new JSONObject().put("id", user.getInt("id")).put("name", user.optString("name"))
                .put("username", user.getString("username")).put("email", user.optString("email")));
    }

    // ---- helpers ----

    private static Reply error(int status, String message) {
        return new Reply(status, new JSONObject().put("error", message));
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        try {
            return Integer.parseInt(params.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
