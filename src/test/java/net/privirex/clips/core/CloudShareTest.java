/*
 * Drives CloudShare and Library against a share server started as a separate Java process, once
 * for the whole class, over a temporary data folder. One test shares an edited clip, then checks
 * the page, the served MP4 and its byte ranges, the gallery, hiding, and unsharing. The other
 * posts a phone upload straight to the server's HTTP API, then checks that pulling it and a
 * takedown notice each come through once. Both tests use the same server, and each library gets
 * its own folder under dir.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Sharing through the share-server stand-in in stubs/share-server, as the app drives it. */
public class CloudShareTest {
    @TempDir static Path dir;
    static Process server;
    static String base;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception {
        server = startStandIn(dir.resolve("server"));
        base = address(server);
    }

    /** Starts the stand-in on a free port over a data folder. */
    public static Process startStandIn(Path data) throws Exception {
        // The server source runs with Gson on its classpath; the jar is located from where the
        // Gson class was loaded.
        String gson = Path.of(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Port 0 lets the server take a free port; stderr is inherited so server errors show in
        // the test output, while stdout stays readable for address.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", gson, "stubs/share-server/ShareServer.java", "--port", "0", "--data", data.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** The address the stand-in prints on its first line. */
    public static String address(Process standIn) throws Exception {
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        return line.substring(line.indexOf("http://"));
    }

    @AfterAll
    static void stopServer() { server.destroy(); }

    static Library library(String name, Settings s) {
        // Each library name gets its own app folder and clips folder under dir, and every library
        // points at the same server.
        Settings.overrideAppDir(dir.resolve(name));
        s.clipsFolder = dir.resolve(name).resolve("clips").toString();
        s.cloudUrl = base;
        Library lib = new Library(s);
        lib.load();
        return lib;
    }

    static HttpResponse<byte[]> get(String url, String range) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (range != null) b.header("Range", range);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Sends one authorized request and parses the reply body as a JSON object, so a reply that
     * isn't JSON makes the call throw.
     */
    static JsonObject send(String method, String path, String auth, HttpRequest.BodyPublisher body) throws Exception {
        return JsonParser.parseString(HTTP.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", auth).method(method, body).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    @Test
    void editedClipSharesAsOnePlayableFileThenGoesPrivatePublicAndStops() throws Exception {
        Settings s = new Settings();
        Library lib = library("desk", s);
        Path src = dir.resolve("two-tracks.mp4");
        // Builds a 3 s clip with one video and two audio tracks, so the probe later can show that
        // the shared file keeps just one audio track.
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "testsrc2=s=320x180:r=30:d=3", "-f", "lavfi", "-i", "sine=f=440:d=3",
                "-f", "lavfi", "-i", "sine=f=220:d=3", "-map", "0", "-map", "1", "-map", "2",
                "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", src.toString()));
        Clip c = lib.importFiles(List.of(src), true).get(0);
        // Waits up to 100 × 100 ms = 10 s for the library to write the thumbnail before sharing.
        for (int i = 0; i < 100 && !Files.exists(lib.thumb(c)); i++) Thread.sleep(100);
        c.edit = EditSpec.whole(c.duration);
        // Ending the single segment at 2 s makes the shared file about 2 s long, which the probe
        // checks to within 0.3 s.
        c.edit.segments.get(0).end = 2;
        CloudShare cloud = new CloudShare(s);
        // A 32 KiB part size forces even this small file into a multipart upload, and lastParts >=
        // 2 confirms it.
        cloud.partSizeOverride = 32 * 1024;

        String url = cloud.share(c, lib, null, null);
        assertTrue(url.startsWith(base + "/c/") && cloud.lastParts >= 2, url);
        String page = new String(get(url, null).body());
        String video = base + "/v/" + c.shareId + ".mp4";
        assertTrue(page.contains("og:video:type\" content=\"video/mp4") && page.contains(video + "\"")
                && page.contains("og:image") && page.contains("twitter:player:stream"), page);
        byte[] full = get(video, null).body();
        Path got = Files.write(dir.resolve("got.mp4"), full);
        Ffmpeg.MediaInfo mi = Ffmpeg.probe(got);
        assertTrue(mi.audioTracks() == 1 && Math.abs(mi.duration() - 2) < 0.3, "" + mi);
        assertEquals("h264", CloudShare.videoCodec(got));
        // "bytes=100-199" is inclusive, so it covers 100 bytes, matching copyOfRange(full, 100,
        // 200); "bytes=-50" asks for the last 50 bytes.
        HttpResponse<byte[]> part = get(video, "bytes=100-199"), tail = get(video, "bytes=-50");
        assertEquals(206, part.statusCode());
        assertEquals("bytes 100-199/" + full.length, part.headers().firstValue("content-range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(full, 100, 200), part.body());
        assertArrayEquals(Arrays.copyOfRange(full, full.length - 50, full.length), tail.body());
        // Sharing the same clip again must return the same URL.
        assertEquals(url, cloud.share(c, lib, null, null));

        String gallery = cloud.galleryUrl();
        assertTrue(new String(get(gallery, null).body()).contains("/c/" + c.shareId));
        // Replacing everything from "t=" with a wrong token must give 404, so the gallery is only
        // served with its token.
        assertEquals(404, get(gallery.replaceAll("t=.*", "t=wrong"), null).statusCode());

        // While hidden, the /c/ page and the video give 404, but c.shareUrl still gives 200;
        // setting it visible again brings the page back.
        cloud.setVisibility(c, lib, true);
        assertEquals(404, get(base + "/c/" + c.shareId, null).statusCode());
        assertEquals(404, get(video, null).statusCode());
        assertEquals(200, get(c.shareUrl, null).statusCode());
        cloud.setVisibility(c, lib, false);
        assertEquals(200, get(base + "/c/" + c.shareId, null).statusCode());

        String id = c.shareId;
        cloud.unshare(c, lib);
        assertEquals(404, get(base + "/c/" + id, null).statusCode());
        // After unsharing, the account lists no clips and reports 0 bytes used.
        assertTrue(cloud.list().getAsJsonArray("clips").isEmpty());
        assertEquals(0, cloud.list().get("used").getAsLong());
        lib.shutdown();
    }

    @Test
    void phoneUploadIsPulledOnceAndATakedownNoticesTheOwnerOnce() throws Exception {
        Settings s = new Settings();
        Library lib = library("phone", s);
        CloudShare cloud = new CloudShare(s);
        cloud.ensureAccount();
        Path src = dir.resolve("phone.mp4");
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "testsrc2=s=320x180:r=30:d=1", "-c:v", "libx264",
                "-preset", "ultrafast", src.toString()));
        byte[] bytes = Files.readAllBytes(src);
        // The credential is "Gallery " followed by the account and view token joined by a dot,
        // both set by ensureAccount.
        String gallery = "Gallery " + s.cloudAccount + "." + s.cloudViewToken;
        // Starting an upload returns the clip id and upload id that the part PUT and the complete
        // call both need.
        JsonObject st = send("POST", "/api/uploads", gallery, HttpRequest.BodyPublishers.ofString(
                "{\"title\":\"PS5 ace\",\"game\":\"Call of Duty\",\"size\":" + bytes.length + "}"));
        String clip = st.get("clip").getAsString(), up = st.get("uploadId").getAsString();
        String etag = send("PUT", "/api/uploads/" + clip + "/1?uploadId=" + up, gallery,
                HttpRequest.BodyPublishers.ofByteArray(bytes)).get("etag").getAsString();
        send("POST", "/api/uploads/" + clip + "/complete", gallery, HttpRequest.BodyPublishers.ofString(
                "{\"uploadId\":\"" + up + "\",\"parts\":[{\"partNumber\":1,\"etag\":\"" + etag + "\"}]}"));
        // The gallery credential may upload but gets 401 when it tries to delete a clip.
        assertEquals(401, HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/clips/" + clip))
                .header("Authorization", gallery).DELETE().build(), HttpResponse.BodyHandlers.discarding()).statusCode());

        List<Clip> pulled = cloud.pullPhoneUploads(lib);
        assertEquals(1, pulled.size());
        assertTrue(pulled.get(0).tags.contains("phone") && pulled.get(0).game.equals("Call of Duty"));
        assertArrayEquals(bytes, Files.readAllBytes(pulled.get(0).path(lib.root())));
        // A second pull returns nothing, so each upload is pulled only once.
        assertTrue(cloud.pullPhoneUploads(lib).isEmpty());

        // The takedown goes through the admin endpoint with an Admin credential; afterwards the
        // clip page answers 410 rather than 404.
        send("POST", "/api/admin/remove", "Admin test-admin", HttpRequest.BodyPublishers.ofString(
                "{\"clip\":\"" + clip + "\",\"reason\":\"copyright\",\"note\":\"Music claim\"}"));
        assertEquals(410, get(base + "/c/" + clip, null).statusCode());
        List<JsonObject> notes = cloud.newNotices();
        assertEquals(1, notes.size());
        assertEquals("PS5 ace", notes.get(0).get("title").getAsString());
        // newNotices reports the takedown once and is empty on the next call.
        assertTrue(cloud.newNotices().isEmpty());
        lib.shutdown();
    }
}
