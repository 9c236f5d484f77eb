package net.privirex.clips.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

/**
 * Shares clips through a share server set in Settings.
 *
 * Upload is multipart and streamed part-by-part, so even a long clip never has to
 * fit in memory: each readNBytes() chunk is sent and dropped, then the next one.
 */
public final class CloudShare {

    private static final Gson GSON = new Gson();
    private final Settings settings;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public CloudShare(Settings settings) { this.settings = settings; }

    /** True if a server address has been set in Settings. */
    public boolean configured() { return !base().isEmpty(); }

    String base() {
        String u = settings.cloudUrl == null ? "" : settings.cloudUrl.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** Register this PC with the share server if it isn't already. No-op when it is. */
    public synchronized void ensureAccount() throws IOException {
        if (!configured()) throw new IOException("No share server set. Add one in Settings → Sharing.");
        if (!settings.cloudAccount.isBlank() && settings.cloudBase.equals(base())) return;

        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + "/api/register"))
                .POST(HttpRequest.BodyPublishers.noBody());
        if (!settings.cloudRegisterSecret.isBlank()) b.header("X-Register-Secret", settings.cloudRegisterSecret);
        JsonObject r = send(b.build());
        settings.cloudAccount = r.get("account").getAsString();
        settings.cloudKey = r.get("key").getAsString();
        settings.cloudViewToken = r.get("viewToken").getAsString();
        settings.cloudBase = base();
        settings.save();
    }

    /** Switches a shared clip between private (link needs the view token) and link visibility. */
    public void setVisibility(Clip c, Library lib, boolean priv) throws IOException {
        if (c.shareId == null) return;
        ensureAccount();
        send(authed("/api/clips/" + c.shareId)
                .method("PATCH", json(Map.of("visibility", priv ? "private" : "link")))
                .build());
        c.sharePrivate = priv;
        c.shareUrl = base() + "/c/" + c.shareId + (priv ? "?t=" + settings.cloudViewToken : "");
        lib.update(c);
    }

    /** Unread notices for this account. */
    public List<JsonObject> newNotices() throws IOException {
        if (!configured() || settings.cloudAccount.isBlank()) return List.of();
        JsonObject r = send(authed("/api/notices?unread=1").GET().build());
        List<JsonObject> out = new ArrayList<>();
        r.getAsJsonArray("notices").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    /**
     * Downloads clips uploaded from the phone that aren't in the library yet and adds
     * them as imports tagged "phone", already linked to their share.
     */
    public List<Clip> pullPhoneUploads(Library lib) throws IOException {
        List<Clip> added = new ArrayList<>();
        if (!configured() || settings.cloudAccount.isBlank()) return added;

        Set<String> have = new HashSet<>();
        for (Clip c : lib.all()) if (c.shareId != null) have.add(c.shareId);

        JsonArray clips = list().getAsJsonArray("clips");
        for (JsonElement el : clips) {
            JsonObject m = el.getAsJsonObject();
            String id = m.get("id").getAsString();
            String origin = m.has("origin") ? m.get("origin").getAsString() : "";
            if (!"phone".equals(origin) || have.contains(id)) continue;

            // download the playable copy and keep it
            boolean priv = m.has("visibility") && "private".equals(m.get("visibility").getAsString());
            String q = priv ? "?t=" + settings.cloudViewToken : "";
            Path dir = lib.folder(Clip.Kind.IMPORT).resolve("Phone");
            Files.createDirectories(dir);
            String title = m.has("title") ? m.get("title").getAsString() : "Phone clip";
            Path dest = Library.unique(dir, Library.safe(title) + ".mp4");

            HttpResponse<Path> r;
            try {
                r = http.send(HttpRequest.newBuilder(URI.create(base() + "/v/" + id + ".mp4" + q))
                        .timeout(Duration.ofMinutes(10)).build(), HttpResponse.BodyHandlers.ofFile(dest));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); throw new IOException("Interrupted");
            }
            if (r.statusCode() != 200) { Files.deleteIfExists(dest); continue; }

            Clip c = lib.addNew(dest, Clip.Kind.IMPORT, title,
                    m.has("game") ? m.get("game").getAsString() : "", null, null);
            c.shareId = id;
            // private clips need the view token in the link
            c.shareUrl = base() + "/c/" + id + q;
            c.sharePrivate = priv;
            // record the current edit so share() hands back this link instead of uploading again
            c.shareEditHash = editHash(c);
            if (!c.tags.contains("phone")) c.tags.add("phone");
            lib.update(c);
            added.add(c);
        }
        return added;
    }

    private String bearer() { return "Bearer " + settings.cloudAccount + "." + settings.cloudKey; }

    /** The gallery page for this account, with the view token. */
    public String galleryUrl() throws IOException {
        ensureAccount();
        return base() + "/g/" + settings.cloudAccount + "?t=" + settings.cloudViewToken;
    }

    /**
     * @param progress fraction 0..1
     * @return the public URL
     */
    public String share(Clip c, Library lib, DoubleConsumer progress, Ffmpeg.Job job) throws Exception {
        ensureAccount();

        // already shared and unedited since? hand back the same link
        if (c.shareUrl != null && c.shareUrl.startsWith(base())
                && c.shareEditHash == editHash(c)) {
            return c.shareUrl;
        }

        Path src = c.path(lib.root());
        Path upload = src;
        Path tmp = null;
        EditSpec edit = c.edit != null ? c.edit : EditSpec.whole(c.duration);
        boolean needsRender = !edit.isUntouched(c.duration) || c.audioTracks > 1
                || !"h264".equals(videoCodec(src)) || !Library.ext(src).equals("mp4");
        double renderShare = needsRender ? 0.5 : 0;

        // metadata is captured from the rendered file so it matches what actually goes up
        int w = c.width, h = c.height;
        double dur = c.duration;

        try {
            if (needsRender) {
                tmp = lib.metaDir().resolve("share-" + c.id + ".mp4");
                Exporter.Options o = new Exporter.Options();
                o.preset = Exporter.Preset.SOURCE;   // keep source resolution
                o.gpu = true;
                Exporter.export(src, c, edit, o, tmp,
                        p -> { if (progress != null) progress.accept(p * renderShare); }, job);
                upload = tmp;
                Ffmpeg.MediaInfo mi = Ffmpeg.probe(tmp);
                w = mi.width(); h = mi.height(); dur = mi.duration();
            }

            long size = Files.size(upload);

            // 1. start the multipart upload — the server decides part size unless overridden
            JsonObject start = send(authed("/api/uploads")
                    .POST(json(Map.of(
                            "title", c.title == null ? "Clip" : c.title,
                            "game", c.game == null ? "" : c.game,
                            "duration", dur,
                            "width", w, "height", h,
                            "size", size,
                            "visibility", c.sharePrivate ? "private" : "link")))
                    .build());
            String clip = start.get("clip").getAsString();
            String uploadId = start.get("uploadId").getAsString();
            int partSize = partSizeOverride > 0 ? partSizeOverride : start.get("partSize").getAsInt();
            if (partSize <= 0) throw new IOException("Share server error (bad part size " + partSize + ")");
            // a part never needs to be larger than the file itself
            partSize = (int) Math.min(partSize, Math.max(size, 1));

            // 2. stream the file up in parts
            List<Map<String, Object>> parts = new ArrayList<>();
            byte[] buf = new byte[partSize];
            long sent = 0;
            try (InputStream in = Files.newInputStream(upload)) {
                int n = 1;
                while (true) {
                    if (job != null && job.cancelled()) throw new IOException("Cancelled");
                    int len = in.readNBytes(buf, 0, partSize);
                    if (len <= 0) break;

                    // a short last part sends only the bytes actually read
                    byte[] body = len == partSize ? buf : Arrays.copyOf(buf, len);
                    JsonObject part = send(authed("/api/uploads/" + clip + "/" + n
                                    + "?uploadId=" + enc(uploadId))
                            .timeout(Duration.ofMinutes(5))
                            .PUT(HttpRequest.BodyPublishers.ofByteArray(body))
                            .build());
                    parts.add(Map.of("partNumber", part.get("partNumber").getAsInt(),
                            "etag", part.get("etag").getAsString()));

                    sent += len;
                    if (progress != null)
                        progress.accept(renderShare + (1.0 - renderShare) * sent / size);
                    if (len < partSize) break;
                    n++;
                }
            }

            // 3. assemble on the server
            lastParts = parts.size();
            send(authed("/api/uploads/" + clip + "/complete")
                    .POST(json(Map.of("uploadId", uploadId, "parts", parts)))
                    .build());

            // 4. upload the thumbnail, if there is one
            Path thumb = lib.thumb(c);
            if (Files.exists(thumb)) {
                send(authed("/api/clips/" + clip + "/thumb")
                        .PUT(HttpRequest.BodyPublishers.ofFile(thumb))
                        .build());
            }

            if (c.shareId != null) try { unshare(c, lib); } catch (Exception ignored) {}
            c.shareId = clip;
            c.shareUrl = base() + "/c/" + clip + (c.sharePrivate ? "?t=" + settings.cloudViewToken : "");
            c.shareEditHash = editHash(c);
            lib.update(c);
            return c.shareUrl;
        } finally {
            if (tmp != null) Files.deleteIfExists(tmp);
        }
    }

    /** Remove a share. */
    public void unshare(Clip c, Library lib) throws IOException {
        if (c.shareId == null) return;
        ensureAccount();
        send(authed("/api/clips/" + c.shareId).DELETE().build());
        c.shareId = null;
        c.shareUrl = null;
        lib.update(c);
    }

    /** Everything this account shared. */
    public JsonObject list() throws IOException {
        ensureAccount();
        return send(authed("/api/clips").GET().build());
    }

    /** Hash of the whole edit, so any change to it marks the share as stale. */
    static int editHash(Clip c) {
        return c.edit == null ? 0 : GSON.toJson(c.edit).hashCode();
    }

    static String videoCodec(Path f) {
        return Ffmpeg.capture(List.of(Ffmpeg.ffprobe(), "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=codec_name", "-of", "csv=p=0", f.toString()), 15).trim();
    }

    // ---- plumbing

    /** When above 0, replaces the part size the server chooses. */
    public int partSizeOverride;
    public volatile int lastParts;

    private HttpRequest.Builder authed(String path) {
        return HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", bearer());
    }

    private static HttpRequest.BodyPublisher json(Object o) {
        return HttpRequest.BodyPublishers.ofString(GSON.toJson(o));
    }

    private JsonObject send(HttpRequest r) throws IOException {
        HttpResponse<String> res;
        try {
            res = http.send(r, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
        JsonObject o;
        try {
            o = JsonParser.parseString(res.body()).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Share server error (HTTP " + res.statusCode() + ")");
        }
        if (res.statusCode() == 401)
            throw new IOException("The share server doesn't know this PC any more. Reset sharing in Settings.");
        if (res.statusCode() >= 300)
            throw new IOException(o.has("error") ? o.get("error").getAsString() : "HTTP " + res.statusCode());
        return o;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** Clip ids shared by this account. */
    public static List<String> ids(JsonObject list) {
        List<String> out = new ArrayList<>();
        JsonArray a = list.getAsJsonArray("clips");
        if (a != null) a.forEach(e -> out.add(e.getAsJsonObject().get("id").getAsString()));
        return out;
    }
}
