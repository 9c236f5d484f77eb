/*
 * STAND-IN: a small local replacement for the share server that core/CloudShare talks to.
 * It is not part of the app and is not the real service; it exists so the sharing jobs and
 * their checks can run on this machine. One file on the JDK's HTTP server and Gson, bound
 * to 127.0.0.1, keeping its accounts and clips in a data folder:
 *
 *   java -cp "target/lib/*" stubs/share-server/ShareServer.java \
 *        --port 8787 --data /tmp/share-data [--admin test-admin] [--quota-mb 50] [--register-secret S]
 *
 * Files in DATA/downloads are listed on its landing page. With --port 0 it picks a free port;
 * it prints the address it listens on as its first line.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class ShareServer {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final int PART_SIZE = 8 * 1024 * 1024;
    static final Map<String, String> REASONS = Map.of(
            "copyright", "copyright infringement",
            "abuse", "harassment or abuse",
            "violence", "violent content",
            "spam", "spam");

    /** Everything but the video bytes, saved as DATA/state.json after each change. */
    static final class State {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, ShareClip> clips = new LinkedHashMap<>();
        List<Map<String, String>> reports = new ArrayList<>();
    }

    static final class Account {
        String key, viewToken;
        List<Map<String, String>> notices = new ArrayList<>();
    }

    static final class ShareClip {
        String id, account, title, game, visibility, origin, uploadId;
        double duration;
        int width, height;
        long size;
        boolean complete;
        String removedReason, removedNote;
    }

    /** Who a request comes from: the owner (Bearer), the phone gallery (Gallery) or nobody. */
    record Caller(String account, boolean gallery) {}

    final Path data, downloads;
    final String adminToken, registerSecret;
    final long quota;
    State state = new State();

    ShareServer(Path data, String adminToken, long quota, String registerSecret) throws IOException {
        this.data = data;
        this.downloads = data.resolve("downloads");
        this.adminToken = adminToken;
        this.quota = quota;
        this.registerSecret = registerSecret;
        Files.createDirectories(data.resolve("files"));
        Files.createDirectories(data.resolve("parts"));
        Files.createDirectories(downloads);
        Path f = data.resolve("state.json");
        if (Files.exists(f)) state = GSON.fromJson(Files.readString(f), State.class);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8787", "--data", "share-data",
                "--admin", "test-admin", "--quota-mb", "50", "--register-secret", ""));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!o.containsKey(args[i])) throw new IllegalArgumentException("Unknown option " + args[i]);
            o.put(args[i], args[i + 1]);
        }
        ShareServer s = new ShareServer(Path.of(o.get("--data")), o.get("--admin"),
                (long) (Double.parseDouble(o.get("--quota-mb")) * 1024 * 1024), o.get("--register-secret"));
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(o.get("--port"))), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Share server stand-in on http://127.0.0.1:" + http.getAddress().getPort());
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            String[] seg = p.substring(1).split("/");
            if (p.startsWith("/api/")) api(ex, m, seg);
            else if (p.equals("/")) home(ex);
            else if (seg.length == 2 && seg[0].equals("downloads")) download(ex, seg[1]);
            else if (seg.length == 2 && seg[0].equals("c")) page(ex, seg[1]);
            else if (seg.length == 2 && seg[0].equals("v") && seg[1].endsWith(".mp4"))
                media(ex, seg[1].substring(0, seg[1].length() - 4), "files", ".mp4", "video/mp4");
            else if (seg.length == 2 && seg[0].equals("t") && seg[1].endsWith(".jpg"))
                media(ex, seg[1].substring(0, seg[1].length() - 4), "thumbs", ".jpg", "image/jpeg");
            else if (seg.length == 2 && seg[0].equals("g")) gallery(ex, seg[1]);
            else html(ex, 404, "Not found", "<p>Nothing here.</p>");
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() < 0) try { json(ex, 500, Map.of("error", "" + e)); } catch (IOException ignored) {}
        } finally {
            ex.close();
        }
    }

    // ---- the API

    void api(HttpExchange ex, String m, String[] seg) throws Exception {
        String route = m + " " + (seg.length > 1 ? seg[1] : "");
        if (route.equals("POST register")) { register(ex); return; }
        if (route.equals("POST report")) { report(ex); return; }
        if (seg.length > 1 && seg[1].equals("admin")) { admin(ex, m, seg); return; }

        Caller who = caller(ex);
        if (who == null) { json(ex, 401, Map.of("error", "Unknown account or key")); return; }
        boolean upload = seg.length > 1 && seg[1].equals("uploads");
        if (who.gallery() && !upload) { json(ex, 401, Map.of("error", "The gallery link may only upload")); return; }

        if (upload && seg.length == 2 && m.equals("POST")) startUpload(ex, who);
        else if (upload && seg.length == 4 && m.equals("PUT")) putPart(ex, who, seg[2], seg[3]);
        else if (upload && seg.length == 4 && seg[3].equals("complete") && m.equals("POST")) complete(ex, who, seg[2]);
        else if (seg.length == 2 && seg[1].equals("clips") && m.equals("GET")) listClips(ex, who);
        else if (seg.length == 2 && seg[1].equals("notices") && m.equals("GET")) notices(ex, who);
        else if (seg.length >= 3 && seg[1].equals("clips")) clipCall(ex, who, m, seg);
        else json(ex, 404, Map.of("error", "No such call"));
    }

    void register(HttpExchange ex) throws IOException {
        if (!registerSecret.isEmpty() && !registerSecret.equals(ex.getRequestHeaders().getFirst("X-Register-Secret"))) {
            json(ex, 403, Map.of("error", "This share server needs a register secret"));
            return;
        }
        String id = token(6);
        Account a = new Account();
        a.key = token(24);
        a.viewToken = token(12);
        synchronized (this) { state.accounts.put(id, a); save(); }
        json(ex, 200, Map.of("account", id, "key", a.key, "viewToken", a.viewToken));
    }

    /** "Bearer acct.key" is the owner, "Gallery acct.viewToken" the phone gallery. */
    synchronized Caller caller(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || h.indexOf(' ') < 0 || h.indexOf('.') < 0) return null;
        String scheme = h.substring(0, h.indexOf(' ')), cred = h.substring(h.indexOf(' ') + 1);
        Account a = state.accounts.get(cred.substring(0, cred.indexOf('.')));
        String secret = cred.substring(cred.indexOf('.') + 1);
        if (a == null) return null;
        if (scheme.equals("Bearer") && a.key.equals(secret)) return new Caller(cred.substring(0, cred.indexOf('.')), false);
        if (scheme.equals("Gallery") && a.viewToken.equals(secret)) return new Caller(cred.substring(0, cred.indexOf('.')), true);
        return null;
    }

    void startUpload(HttpExchange ex, Caller who) throws IOException {
        JsonObject b = body(ex);
        ShareClip c = new ShareClip();
        c.id = token(6);
        c.account = who.account();
        c.title = str(b, "title", "Clip");
        c.game = str(b, "game", "");
        c.visibility = str(b, "visibility", "link");
        c.origin = who.gallery() ? "phone" : "desktop";
        c.duration = b.has("duration") ? b.get("duration").getAsDouble() : 0;
        c.width = b.has("width") ? b.get("width").getAsInt() : 0;
        c.height = b.has("height") ? b.get("height").getAsInt() : 0;
        c.size = b.has("size") ? b.get("size").getAsLong() : 0;
        c.uploadId = token(12);
        synchronized (this) {
            if (used(who.account()) + c.size > quota) {
                json(ex, 413, Map.of("error", "Not enough share storage left (" + quota / (1024 * 1024) + " MB per account)"));
                return;
            }
            state.clips.put(c.id, c);
            save();
        }
        json(ex, 200, Map.of("clip", c.id, "uploadId", c.uploadId, "partSize", PART_SIZE));
    }

    void putPart(HttpExchange ex, Caller who, String id, String n) throws Exception {
        ShareClip c = pending(ex, who, id, query(ex).get("uploadId"));
        if (c == null) return;
        int part = Integer.parseInt(n);
        Path dir = data.resolve("parts").resolve(c.uploadId);
        Files.createDirectories(dir);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = ex.getRequestBody();
             OutputStream out = Files.newOutputStream(dir.resolve(part + ".part"))) {
            byte[] buf = new byte[64 * 1024];
            for (int len; (len = in.read(buf)) > 0; ) { md5.update(buf, 0, len); out.write(buf, 0, len); }
        }
        json(ex, 200, Map.of("partNumber", part, "etag", HexFormat.of().formatHex(md5.digest())));
    }

    /** Joins the listed parts in part-number order into the clip's file. */
    void complete(HttpExchange ex, Caller who, String id) throws Exception {
        JsonObject b = body(ex);
        ShareClip c = pending(ex, who, id, str(b, "uploadId", ""));
        if (c == null) return;
        List<JsonObject> parts = new ArrayList<>();
        b.getAsJsonArray("parts").forEach(e -> parts.add(e.getAsJsonObject()));
        parts.sort((x, y) -> Integer.compare(x.get("partNumber").getAsInt(), y.get("partNumber").getAsInt()));
        Path dir = data.resolve("parts").resolve(c.uploadId), file = data.resolve("files").resolve(c.id + ".mp4");
        try (OutputStream out = Files.newOutputStream(file)) {
            for (JsonObject part : parts) {
                Path f = dir.resolve(part.get("partNumber").getAsInt() + ".part");
                if (!Files.exists(f) || !HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                        .digest(Files.readAllBytes(f))).equals(part.get("etag").getAsString())) {
                    out.close();
                    Files.delete(file);
                    json(ex, 400, Map.of("error", "Part " + part.get("partNumber") + " is missing or differs"));
                    return;
                }
                Files.copy(f, out);
            }
        }
        deleteTree(dir);
        synchronized (this) {
            c.size = Files.size(file);
            c.complete = true;
            c.uploadId = null;
            save();
        }
        json(ex, 200, Map.of("clip", c.id, "size", c.size));
    }

    /** The caller's upload in progress, or null after answering with the error. */
    synchronized ShareClip pending(HttpExchange ex, Caller who, String id, String uploadId) throws IOException {
        ShareClip c = state.clips.get(id);
        if (c == null || !c.account.equals(who.account()) || c.complete || !c.uploadId.equals(uploadId)) {
            json(ex, 404, Map.of("error", "No such upload"));
            return null;
        }
        return c;
    }

    void clipCall(HttpExchange ex, Caller who, String m, String[] seg) throws IOException {
        ShareClip c;
        synchronized (this) { c = state.clips.get(seg[2]); }
        if (c == null || !c.account.equals(who.account()) || !c.complete) {
            json(ex, 404, Map.of("error", "No such clip"));
            return;
        }
        if (seg.length == 4 && seg[3].equals("thumb") && m.equals("PUT")) {
            Files.createDirectories(data.resolve("thumbs"));
            try (InputStream in = ex.getRequestBody()) {
                Files.copy(in, data.resolve("thumbs").resolve(c.id + ".jpg"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (seg.length == 3 && m.equals("PATCH")) {
            String v = str(body(ex), "visibility", "");
            if (!v.equals("private") && !v.equals("link")) {
                json(ex, 400, Map.of("error", "visibility is private or link"));
                return;
            }
            synchronized (this) { c.visibility = v; save(); }
        } else if (seg.length == 3 && m.equals("DELETE")) {
            deleteFiles(c.id);
            synchronized (this) { state.clips.remove(c.id); save(); }
        } else {
            json(ex, 404, Map.of("error", "No such call"));
            return;
        }
        json(ex, 200, Map.of("ok", true));
    }

    synchronized void listClips(HttpExchange ex, Caller who) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ShareClip c : live(who.account())) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id); m.put("title", c.title); m.put("game", c.game);
            m.put("duration", c.duration); m.put("width", c.width); m.put("height", c.height);
            m.put("size", c.size); m.put("visibility", c.visibility); m.put("origin", c.origin);
            out.add(m);
        }
        json(ex, 200, Map.of("clips", out, "used", used(who.account())));
    }

    /** Unread notices; each is handed out once. */
    synchronized void notices(HttpExchange ex, Caller who) throws IOException {
        Account a = state.accounts.get(who.account());
        List<Map<String, String>> out = new ArrayList<>(a.notices);
        a.notices.clear();
        save();
        json(ex, 200, Map.of("notices", out));
    }

    void report(HttpExchange ex) throws IOException {
        JsonObject b = body(ex);
        synchronized (this) {
            ShareClip c = state.clips.get(str(b, "clip", ""));
            if (c == null || !c.complete) { json(ex, 404, Map.of("error", "No such clip")); return; }
            state.reports.add(Map.of("clip", c.id, "title", c.title, "reason", str(b, "reason", "other"),
                    "details", str(b, "details", "")));
            save();
        }
        json(ex, 200, Map.of("ok", true));
    }

    /** The operator's tools: the open reports, and taking a clip down with a notice to its owner. */
    void admin(HttpExchange ex, String m, String[] seg) throws IOException {
        if (!("Admin " + adminToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            json(ex, 401, Map.of("error", "Admin token needed"));
            return;
        }
        String call = m + " " + (seg.length > 2 ? seg[2] : "");
        if (call.equals("GET reports")) {
            synchronized (this) { json(ex, 200, Map.of("reports", state.reports)); }
        } else if (call.equals("POST remove")) {
            JsonObject b = body(ex);
            ShareClip c;
            synchronized (this) { c = state.clips.get(str(b, "clip", "")); }
            if (c == null || !c.complete) { json(ex, 404, Map.of("error", "No such clip")); return; }
            deleteFiles(c.id);
            synchronized (this) {
                c.removedReason = str(b, "reason", "other");
                c.removedNote = str(b, "note", "");
                state.reports.removeIf(r -> r.get("clip").equals(c.id));
                state.accounts.get(c.account).notices.add(Map.of("clip", c.id, "title", c.title,
                        "reason", c.removedReason, "reasonText", reasonText(c.removedReason), "note", c.removedNote));
                save();
            }
            json(ex, 200, Map.of("ok", true));
        } else {
            json(ex, 404, Map.of("error", "No such call"));
        }
    }

    // ---- pages and files

    void page(HttpExchange ex, String id) throws IOException {
        ShareClip c = viewable(ex, id);
        if (c == null) return;
        String base = "http://" + ex.getRequestHeaders().getFirst("Host"), q;
        synchronized (this) { q = c.visibility.equals("private") ? "?t=" + state.accounts.get(c.account).viewToken : ""; }
        String video = base + "/v/" + c.id + ".mp4" + q, thumb = base + "/t/" + c.id + ".jpg" + q;
        String head = meta("og:type", "video.other") + meta("og:title", c.title)
                + meta("og:video", video) + meta("og:video:secure_url", video)
                + meta("og:video:type", "video/mp4")
                + meta("og:video:width", "" + c.width) + meta("og:video:height", "" + c.height)
                + meta("og:image", thumb) + meta("twitter:card", "player")
                + meta("twitter:player:stream", video) + meta("twitter:player:stream:content_type", "video/mp4");
        html(ex, 200, c.title, head,
                "<h1>" + esc(c.title) + "</h1><p>" + esc(c.game) + "</p>"
                        + "<video controls playsinline src=\"" + esc(video) + "\" poster=\"" + esc(thumb)
                        + "\" style=\"max-width:100%\"></video>");
    }

    /** Serves a clip's video or thumbnail, with byte ranges. */
    void media(HttpExchange ex, String id, String folder, String ext, String type) throws IOException {
        if (viewable(ex, id) == null) return;
        Path f = data.resolve(folder).resolve(id + ext);
        if (!Files.exists(f)) { html(ex, 404, "Not found", "<p>Nothing here.</p>"); return; }
        long len = Files.size(f), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
                else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1])); }
            } catch (NumberFormatException e) { from = len; }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        try (var ch = Files.newByteChannel(f, StandardOpenOption.READ); OutputStream out = ex.getResponseBody()) {
            ch.position(from);
            InputStream in = java.nio.channels.Channels.newInputStream(ch);
            byte[] buf = new byte[64 * 1024];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /**
     * The clip if this request may see it; else answers 404 (unknown, or private without
     * the owner's view token) or 410 naming why it was taken down, and gives null.
     */
    ShareClip viewable(HttpExchange ex, String id) throws IOException {
        ShareClip c;
        String token;
        synchronized (this) {
            c = state.clips.get(id);
            token = c == null ? null : state.accounts.get(c.account).viewToken;
        }
        if (c != null && c.removedReason != null) {
            html(ex, 410, "Clip removed", "<h1>This clip was removed</h1><p>Taken down for "
                    + esc(reasonText(c.removedReason)) + " (" + esc(c.removedReason) + ").</p>");
            return null;
        }
        if (c == null || !c.complete
                || (c.visibility.equals("private") && !token.equals(query(ex).get("t")))) {
            html(ex, 404, "Not found", "<p>This clip doesn't exist or is private.</p>");
            return null;
        }
        return c;
    }

    void gallery(HttpExchange ex, String account) throws IOException {
        StringBuilder b = new StringBuilder();
        synchronized (this) {
            Account a = state.accounts.get(account);
            if (a == null || !a.viewToken.equals(query(ex).get("t"))) {
                html(ex, 404, "Not found", "<p>This gallery doesn't exist.</p>");
                return;
            }
            for (ShareClip c : live(account)) {
                String q = "?t=" + a.viewToken;
                b.append("<li><a href=\"/c/").append(c.id).append(esc(q)).append("\"><img src=\"/t/").append(c.id)
                        .append(".jpg").append(esc(q)).append("\" width=\"240\" alt=\"\"> ").append(esc(c.title))
                        .append("</a> ").append(esc(c.game)).append("</li>");
            }
        }
        html(ex, 200, "Your clips", "<h1>Your clips</h1><ul>" + b + "</ul>");
    }

    void home(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder();
        try (Stream<Path> files = Files.list(downloads)) {
            for (Path f : files.sorted().toList()) {
                String name = f.getFileName().toString();
                b.append("<li><a href=\"/downloads/").append(esc(name)).append("\">")
                        .append(name.toLowerCase().endsWith(".exe") ? "Download for Windows" : esc(name))
                        .append("</a></li>");
            }
        }
        html(ex, 200, "Clip sharing", "<h1>Clip sharing</h1><ul>" + b + "</ul>");
    }

    void download(HttpExchange ex, String name) throws IOException {
        Path f = downloads.resolve(URLDecoder.decode(name, StandardCharsets.UTF_8)).normalize();
        if (!f.getParent().equals(downloads.normalize()) || !Files.isRegularFile(f)) {
            html(ex, 404, "Not found", "<p>Nothing here.</p>");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f, out); }
    }

    // ---- plumbing

    /** The account's clips that are uploaded and not taken down. */
    List<ShareClip> live(String account) {
        return state.clips.values().stream()
                .filter(c -> c.account.equals(account) && c.complete && c.removedReason == null).toList();
    }

    long used(String account) { return live(account).stream().mapToLong(c -> c.size).sum(); }

    void deleteFiles(String id) throws IOException {
        Files.deleteIfExists(data.resolve("files").resolve(id + ".mp4"));
        Files.deleteIfExists(data.resolve("thumbs").resolve(id + ".jpg"));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }

    synchronized void save() {
        try {
            Path tmp = data.resolve("state.json.tmp");
            Files.writeString(tmp, GSON.toJson(state));
            Files.move(tmp, data.resolve("state.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static String reasonText(String reason) { return REASONS.getOrDefault(reason, reason); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return s.isBlank() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
        }
    }

    static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + esc(content) + "\">\n";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        html(ex, status, title, "", body);
    }

    static void html(HttpExchange ex, int status, String title, String head, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title>\n" + head + "</head><body>" + body + "</body></html>");
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
