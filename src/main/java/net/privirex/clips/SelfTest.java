/*
 * Runs an end-to-end self check of the clip app against real ffmpeg processes and returns 0 when
 * every check passed and 1 otherwise. go wipes and recreates a scratch directory and starts a
 * CaptureEngine on a synthetic source. It then drives replays, markers, post-roll, the local
 * control API, a recording, thumbnails and a library reload, and feeds the same clips through
 * every export preset, crop, caption and effect render, highlight detection and a montage.
 * eventTests, voiceTests, upgradeTests and shareTests all report through check into one pass
 * counter and one failure list; the voice and share groups print SKIP when their tools or server
 * are absent. finish prints the tally and turns it into the return value.
 */
package net.privirex.clips;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import net.privirex.clips.core.CaptureEngine;
import net.privirex.clips.core.Clip;
import net.privirex.clips.core.CloudShare;
import net.privirex.clips.core.ControlServer;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Exporter;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.GameDetector;
import net.privirex.clips.core.Highlights;
import net.privirex.clips.core.Library;
import net.privirex.clips.core.Settings;
import net.privirex.clips.core.VoiceCommands;
import net.privirex.clips.core.WatchFolders;
import net.privirex.clips.events.AutoClipper;
import net.privirex.clips.events.Cs2Integration;
import net.privirex.clips.events.LeagueIntegration;
import net.privirex.clips.events.LiveHighlights;

/**
 * End-to-end check of the clip pipeline: capture engine (instant replay
 * timing), thumbnails, library, and the full export ladder — including the
 * edit pipeline (trim, speed ramp, text, fades, crop) whose output duration
 * must match the edit timeline within a small tolerance.
 */
final class SelfTest {
    /**
     * Labels of failed checks, in the order they ran; finish picks the exit code from whether this
     * list stayed empty.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Count of passed checks, printed next to the failure count in the final summary.
     */
    private int passed;

    /**
     * Each call builds a fresh instance, so counts never carry over between runs. An exception
     * from setup or from an export outside the preset loop propagates without a summary being
     * printed.
     */
    static int run(Path dir) throws Exception {
        return new SelfTest().go(dir);
    }

    /**
     * Records one outcome. It prints a PASS or FAIL line with the label, then either bumps passed
     * or keeps the label; a failed check never stops the run, so later checks still execute.
     */
    private void check(boolean ok, String what) {
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
        if (ok) passed++; else failures.add(what);
    }

    /**
     * Steps run in a fixed order because later ones reuse earlier results: the first replay feeds
     * the thumbnail and montage checks, the capped replay is the source for every export, and the
     * recording joins the montage.
     */
    private int go(Path dir) throws Exception {
        // Sorting paths in reverse puts every child before its parent, because a parent path
        // compares lower than its own children, so each directory is already empty when its turn
        // to be deleted comes.
        if (Files.exists(dir)) {
            try (var s0 = Files.walk(dir)) {
                s0.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        // The app-data override is set before the first Settings is built. The settings then
        // choose the "test" source, 30 fps, 720 rows, a 10 s buffer and all three audio sources,
        // which later duration, height and track checks assume.
        Settings.overrideAppDir(dir.resolve("appdata"));
        Settings s = new Settings();
        s.clipsFolder = dir.resolve("clips").toString();
        s.source = "test";
        s.fps = 30;
        s.resolution = 720;
        s.replaySeconds = 10;
        s.recordSystemAudio = true;
        s.recordMic = true;
        s.recordVoice = true;
        Ffmpeg.configure(s.ffmpegPath);
        // Without ffmpeg and ffprobe nothing below can run, so the run ends here with this single
        // failure and exit code 1.
        check(Ffmpeg.available(), "ffmpeg + ffprobe found (" + Ffmpeg.ffmpeg() + ")");
        if (!Ffmpeg.available()) return finish();
        System.out.println("  encoders: " + Ffmpeg.workingEncoders());

        Library lib = new Library(s);
        lib.load();
        CaptureEngine engine = new CaptureEngine(s, lib);
        engine.start();

        // Wait for the buffer to fill; a capture that never goes live fails the save below.
        long t0 = System.currentTimeMillis();
        // Loops while the engine is not live or fewer than 7 s have passed, capped at 60 s. A
        // capture that goes live after 3 s still waits until 7 s so the buffer holds data; one
        // that never goes live gives up at 60 s.
        while ((!engine.isLive() || System.currentTimeMillis() - t0 < 7000) && System.currentTimeMillis() - t0 < 60_000) {
            Thread.sleep(200);
        }
        engine.addMarker();
        Thread.sleep(2000);
        Clip replay = engine.saveReplay(5, "Test replay", "Minecraft");
        // With a 1.6 s tolerance, a 5 s request passes for any duration from 3.4 to 6.6 s.
        check(replay != null && Math.abs(replay.duration - 5) < 1.6,
                "instant replay saved, ~5 s (got " + (replay == null ? "-" : String.format("%.2f", replay.duration)) + ")");
        check(replay != null && replay.hasAudio && replay.height == 720, "replay has audio and is 720p");
        // Expects exactly three tracks named Game, Mic and Voice chat in that order, matching the
        // three audio switches turned on above; the actual names are printed when it fails.
        check(replay != null && replay.audioTracks == 3
                && replay.trackNames.equals(List.of("Game", "Mic", "Voice chat")),
                "game, mic and voice chat are separate, named audio tracks ("
                + (replay == null ? "-" : replay.trackNames) + ")");
        // The marker was added 2 s before the save, so it is expected about 2.5 s before the
        // clip's end. The ±1.2 s window accepts 1.3 to 3.7 s before the end, for example 1.3 to
        // 3.7 s into a 5.0 s clip.
        check(replay != null && replay.markers.size() == 1
                && Math.abs(replay.markers.get(0) - (replay.duration - 2.5)) < 1.2,
                "marker pressed 2 s before saving lands ~2 s from the end ("
                + (replay == null ? "-" : replay.markers) + ")");

        // Named markers keep their text through save, render and reload.
        engine.addMarker("Kill Steve");
        Clip named = engine.saveReplay(3, null, null);
        // The save follows the named marker at once, so the marker falls inside the 3 s window;
        // label(t) maps a marker time back to its text.
        check(named.markers.stream().anyMatch(t -> "Kill Steve".equals(named.label(t))),
                "event marker keeps its name in the saved replay (" + named.markerLabels + ")");

        // Buffer cap: asking for more than the buffer length clips to the window.
        Clip longer = engine.saveReplay(60, null, null);
        // With replaySeconds = 10, a 60 s request must come back between 9.0 and 12.5 s. This clip
        // later serves as the source for every export because it carries audio and the full buffer
        // length.
        check(longer.duration >= 9.0 && longer.duration <= 12.5,
                "replay is capped at the buffer length (" + String.format("%.2f", longer.duration) + " s)");

        // Post-roll: the tail must not be written until the extra seconds pass.
        long tp = System.currentTimeMillis();
        // saveReplay(4, 2, ...) asks for 4 s before and 2 s after the press. The call must block
        // at least 2000 ms, and the clip must fall between 4.4 and 7.6 s (6 ± 1.6).
        Clip post = engine.saveReplay(4, 2, "Post-roll", null);
        check(Math.abs(post.duration - 6) < 1.6 && System.currentTimeMillis() - tp >= 2000,
                "post-roll: 4 s before + 2 s after the key = ~6 s (got " + String.format("%.2f", post.duration) + ")");

        // Control API: clip, tag and local-call protection.
        var api = new ControlServer();
        // Picks a port from 47000 to 47899 at random to lower the chance of hitting a port that is
        // already in use.
        int port = 47000 + (int) (Math.random() * 900);
        // Only clip does real work here: it saves through the engine and adds the tag. status,
        // record and marker return fixed values because only /clip is exercised.
        api.start(port, new ControlServer.Handler() {
            public java.util.Map<String, Object> status() { return java.util.Map.of("state", "live"); }
            public java.util.Map<String, Object> clip(int sec, int after, String title, String game, String tag) throws Exception {
                Clip c = engine.saveReplay(sec, after, title, game);
                if (tag != null) c.tags.add(tag);
                return java.util.Map.of("ok", true, "id", c.id);
            }
            public java.util.Map<String, Object> record(String action, String title) { return java.util.Map.of(); }
            public void marker() {}
        });
        var http = java.net.http.HttpClient.newHttpClient();
        var res = http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + port + "/clip?seconds=3&title=Kill%20Steve&tag=kill"))
                .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // The POST carries seconds=3, a URL-encoded title and a tag. It passes on HTTP 200 with
        // "ok":true in the body, which comes from the map the handler returns.
        check(res.statusCode() == 200 && res.body().contains("\"ok\":true"), "API /clip saves a titled clip (" + res.statusCode() + ")");
        var blocked = http.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + port + "/clip"))
                .header("Origin", "https://evil.example")
                .POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // The same endpoint, sent with an Origin header from another site, must answer 403, so a
        // web page open in a browser cannot trigger clips.
        check(blocked.statusCode() == 403, "API refuses requests from web pages");
        api.stop();

        // AutoClipper and integrations: offline, so they are driven with the
        // payloads the games themselves send.
        eventTests();

        // Voice commands: speak real commands with espeak-ng and feed the
        // audio through the same recognizer the live path uses, over clean
        // speech and over noise, in two voices; casual talk must not fire.
        voiceTests(dir);

        // A recording is a real MP4 from press to press, with its markers.
        engine.startRecording("Minecraft");
        // About 4 s are recorded (1.5 s plus 2.5 s of sleeps) with the named marker 1.5 s in. The
        // check accepts 3.8 to 6.3 s and requires exactly one marker labelled ACE.
        Thread.sleep(1500);
        engine.addMarker("ACE");
        Thread.sleep(2500);
        Clip rec = engine.stopRecording();
        check(rec != null && rec.kind == Clip.Kind.RECORDING && rec.duration >= 3.8 && rec.duration <= 6.3,
                "recording saved as MP4, 4 s pressed → 4-6 s on 1 s boundaries (got "
                + (rec == null ? "-" : String.format("%.2f", rec.duration)) + ")");
        check(rec != null && rec.markers.size() == 1 && "ACE".equals(rec.label(rec.markers.get(0))),
                "recording kept its named marker (" + (rec == null ? "-" : rec.markerLabels) + ")");
        // The replay buffer must keep running, independently of the recording.
        Clip afterRec = engine.saveReplay(3, null, null);
        // A replay saved after stopRecording shows the buffer survived the recording; only a
        // non-null clip is required.
        check(afterRec != null, "replay buffer kept running during and after the recording");

        engine.shutdown();

        // Poster and hover strip are generated after the clip exists.
        long tw = System.currentTimeMillis();
        // Polls every 200 ms for up to 20 s until both the poster image and the hover strip exist
        // for the first replay.
        while (System.currentTimeMillis() - tw < 20_000 &&
                (!Files.exists(lib.thumb(replay)) || !Files.exists(lib.strip(replay)))) {
            Thread.sleep(200);
        }
        check(Files.exists(lib.thumb(replay)) && Files.exists(lib.strip(replay)), "thumbnail + hover strip generated");

        // Library index survives a reload.
        Library again = new Library(s);
        // A second Library over the same settings loads the index from disk; it must hold the same
        // clip count and find the first replay by id.
        again.load();
        check(again.all().size() == lib.all().size() && again.get(replay.id) != null,
                "library index reloads (" + again.all().size() + " clips)");

        // --- Exports ---------------------------------------------------------
        Clip src = longer; // test clip with real audio
        // This edit is used by every preset except QUICK_TRIM. After the splits at 3 and 5, the
        // middle segment is removed, the segment now at index 1 (5 s to the end) plays at half
        // speed, and a title and fades are added. expected is read from outputDuration rather than
        // computed here.
        EditSpec e = EditSpec.whole(src.duration);
        e.splitAt(3);
        e.splitAt(5);
        e.segments.remove(1);                  // cut out 3..5
        e.segments.get(1).speed = 0.5;         // double-length slow motion
        e.titleText = "Clutch 1v3";
        e.fadeIn = 0.3;
        e.fadeOut = 0.5;
        double expected = e.outputDuration();

        // Each preset gets its own output path. Failures are caught per preset, so one failed
        // export still lets the others run and report.
        for (var preset : Exporter.Preset.values()) {
            // QUICK_TRIM gets the plain 2 to 6 s trim, so it wants 4 s with a 1.2 s tolerance (2.8
            // to 5.2 s). Full renders must land within 0.4 s of the edit timeline.
            EditSpec spec = preset == Exporter.Preset.QUICK_TRIM ? simpleTrim(src) : e;
            var o = new Exporter.Options();
            o.preset = preset;
            Path out = Exporter.outputFor(lib, src, preset);
            long t = System.currentTimeMillis();
            try {
                Exporter.export(src.path(lib.root()), src, spec, o, out, null, null);
                var info = Ffmpeg.probe(out);
                double want = spec.outputDuration();
                // GIF has no audio; quick trim keeps mid-frame cut tolerance.
                String sz = String.format("%dx%d %.2fs %.1f MB in %.1fs",
                        info.width(), info.height(), info.duration(),
                        Files.size(out) / 1e6, (System.currentTimeMillis() - t) / 1000.0);
                boolean ok = Math.abs(info.duration() - want) < (preset == Exporter.Preset.QUICK_TRIM ? 1.2 : 0.4);
                // Extra per-preset rules: SHORTS must be 1080x1920, one preset must stay at or
                // under 10,000,000 bytes, and GIF must be 480 wide. Every preset except GIF must
                // also carry audio.
                if (preset == Exporter.Preset.SHORTS) ok &= info.width() == 1080 && info.height() == 1920;
                if (preset == Exporter.Preset.DISCORD) ok &= Files.size(out) <= 10_000_000;
                if (preset == Exporter.Preset.GIF) ok &= info.width() == 480;
                if (preset != Exporter.Preset.GIF) ok &= info.hasAudio();
                check(ok, "export " + preset.label + ": " + sz + " (want " + String.format("%.2f", want) + " s)");

                // The SOURCE output is registered as an EXPORT clip pointing back to the source
                // clip's id. This runs after the reload check, so it does not affect that count.
                if (preset == Exporter.Preset.SOURCE) {
                    // Save as a copy creates a real library clip.
                    lib.addNew(out, Clip.Kind.EXPORT, null, null, null, src.id);
                }
            } catch (Exception ex) {
                check(false, "export " + preset.label + ": " + ex.getMessage());
            }
        }

        // 9:16 crop keeps the requested aspect exactly.
        EditSpec v = EditSpec.whole(src.duration);
        // A 9:16 crop of a 720-row source gives 720 × 9 / 16 = 405, and the check expects 404, the
        // even width just below it. cropX 0.0 places the crop at that coordinate.
        v.aspect = "9:16";
        v.fitMode = "crop";
        v.cropX = 0.0;
        var vo = new Exporter.Options();
        vo.preset = Exporter.Preset.YOUTUBE;
        Path vout = Library.unique(lib.folder(Clip.Kind.EXPORT), "vertical-crop.mp4");
        Exporter.export(src.path(lib.root()), src, v, vo, vout, null, null);
        var vi = Ffmpeg.probe(vout);
        check(vi.width() == 404 && vi.height() == 720,
                "9:16 crop of a 720p clip is 404x720 (got " + vi.width() + "x" + vi.height() + ")");

        // Printed only for reading the log; each preset was already compared against its own
        // spec.outputDuration().
        System.out.println("  expected edited duration " + String.format("%.2f", expected));

        // Muting the mic still yields a single mixed audio track.
        EditSpec quiet = EditSpec.whole(src.duration);
        // Uses micVolume 0 on the SOURCE preset. The result must still have exactly one mixed
        // audio track and keep the source length within 0.4 s.
        quiet.micVolume = 0;
        var so = new Exporter.Options();
        so.preset = Exporter.Preset.SOURCE;
        Path qout = Library.unique(lib.folder(Clip.Kind.EXPORT), "mic-muted.mp4");
        Exporter.export(src.path(lib.root()), src, quiet, so, qout, null, null);
        var qi = Ffmpeg.probe(qout);
        check(qi.audioTracks() == 1 && Math.abs(qi.duration() - src.duration) < 0.4,
                "export mixes game + mic + voice chat (mic muted) into one track");

        // --- Captions, black & white -----------------------------------------
        EditSpec plain = EditSpec.whole(src.duration);
        // plain keeps only the first 6 s. styled copies plain and adds black and white, muted
        // voice chat, a top meme caption for 1 to 3 s and a bottom subtitle for 4 to 5.5 s, so any
        // frame difference comes from these edits.
        plain.segments.get(0).end = 6.0;
        EditSpec styled = plain.copy();
        styled.effect = "bw";
        styled.voiceVolume = 0.0;
        styled.captions.add(new EditSpec.Caption("when the clutch hits", 1.0, 3.0, "top", "meme"));
        styled.captions.add(new EditSpec.Caption("subtitle text", 4.0, 5.5, "bottom", "subtitle"));
        Path pa = Library.unique(lib.folder(Clip.Kind.EXPORT), "plain.mp4");
        Path pb = Library.unique(lib.folder(Clip.Kind.EXPORT), "styled.mp4");
        Exporter.export(src.path(lib.root()), src, plain, so, pa, null, null);
        Exporter.export(src.path(lib.root()), src, styled, so, pb, null, null);

        // Frames are taken at 2.0 s (meme caption showing) and 3.5 s (between the two captions),
        // plus the plain render at 2.0 s as a baseline.
        var fa = frame(pa, 2.0, dir);
        var fb = frame(pb, 2.0, dir);
        var fb2 = frame(pb, 3.5, dir);
        int h = fa.getHeight(), w = fa.getWidth();
        // Measures the top 20 % of rows, rows 0 to 143 on a 720-row frame. The caption must add
        // more than 3 points of near-white over the plain frame at 2 s and lose more than 3 points
        // by 3.5 s.
        double capNow = whiteShare(fb, 0, (int) (h * 0.20));
        double capOff = whiteShare(fb2, 0, (int) (h * 0.20));
        double capPlain = whiteShare(fa, 0, (int) (h * 0.20));
        check(capNow > capPlain + 0.03 && capOff < capNow - 0.03, String.format(
                "meme caption is on screen from 1-3 s only (white in top band: %.0f%% at 2 s vs %.0f%% at 3.5 s)",
                capNow * 100, capOff * 100));

        // Black & white: almost no sampled pixel in the middle band keeps colour.
        int colored = 0, total = 0;
        // Samples every 4th pixel of the rows from 30 % to 70 % of the height, which is rows 216
        // to 500 (72 rows) on a 720-row frame. A sample counts as coloured when any two channels
        // differ by more than 12, and under 2 % may be coloured.
        for (int y = (int) (h * 0.3); y < h * 0.7; y += 4) {
            for (int x = 0; x < w; x += 4) {
                int rgb = fb.getRGB(x, y), r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                total++;
                if (Math.max(Math.abs(r - g), Math.max(Math.abs(g - b), Math.abs(r - b))) > 12) colored++;
            }
        }
        check(colored < total * 0.02, "black & white effect removes color (" + colored + "/" + total + " colored samples)");

        // --- Highlight reel ----------------------------------------------------
        // Synthetic clip: grey picture, background noise, and 3 loud bursts.
        // Detection must find each burst and the reel must keep ±margin
        // around it.
        Path noisy = dir.resolve("noisy.mp4");
        // Builds a 60 s grey 320x180 clip over quiet noise whose volume is multiplied by 25 during
        // 10 to 10.8 s, 30 to 31 s and 47 to 47.6 s. The expected times 10.4, 30.5 and 47.3 are
        // the midpoints of those bursts, each allowed ±1.2 s.
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "color=c=gray:s=320x180:r=15:d=60",
                "-f", "lavfi", "-i", "anoisesrc=a=0.02:d=60:r=48000",
                "-af", "volume='if(between(t,10,10.8)+between(t,30,31)+between(t,47,47.6),25,1)':eval=frame",
                "-shortest", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", noisy.toString()));
        var moments = Highlights.detect(noisy, 60.0, 0, null);
        var times = moments.stream().map(Highlights.Moment::time).toList();
        boolean hl = moments.size() == 3
                && Math.abs(times.get(0) - 10.4) < 1.2 && Math.abs(times.get(1) - 30.5) < 1.2
                && Math.abs(times.get(2) - 47.3) < 1.2;
        check(hl, "highlight detection finds the 3 loud moments at ~10, ~30, ~47 s (got " + times + ")");
        // Margins of 5.0 and 3.0 keep 8 s around each moment, so three moments give 24 s of
        // output, checked within 1 s.
        EditSpec reel = Highlights.cut(moments, 60.0, 5.0, 3.0);
        check(reel.segments.size() == 3 && Math.abs(reel.outputDuration() - 24.0) < 1.0,
                "highlight reel keeps 8 s around each (" + String.format("%.1f", reel.outputDuration()) + " s)");

        // --- Montage -----------------------------------------------------------
        // A replay (mixed audio), a 9:16 crop, and a recording off the same
        // session — joined into one 1280x720 file.
        Clip vert = lib.addNew(vout, Clip.Kind.EXPORT, "vertical", null, null, null);
        // Joins three kinds of clip: the first replay with three tracks, the vertical crop
        // registered as a clip, and the recording. want sums each clip's saved edit length, or its
        // whole duration when it has no edit; the output must be 1280x720, within 0.6 s of that
        // sum, and carry audio.
        var mclips = List.of(replay, vert, rec);
        double want = 0;
        for (var c : mclips) want += (c.edit != null ? c.edit : EditSpec.whole(c.duration)).outputDuration();
        Path mout = Library.unique(lib.folder(Clip.Kind.EXPORT), "montage.mp4");
        var mo = new Exporter.Options();
        mo.preset = Exporter.Preset.YOUTUBE;
        Exporter.montage(mclips, lib.root(), mo, mout, null, null);
        var mi = Ffmpeg.probe(mout);
        check(mi.width() == 1280 && mi.height() == 720 && Math.abs(mi.duration() - want) < 0.6 && mi.hasAudio(),
                "montage of 3 clips: " + mi.width() + "x" + mi.height() + " "
                        + String.format("%.2f", mi.duration()) + " s (want " + String.format("%.2f", want) + ")");

        // Both groups reuse the main library and the export source clip; shareTests returns at
        // once when no server URL is set.
        upgradeTests(lib, dir, src);
        shareTests(lib, dir);

        // The library is shut down only after the extra groups, which still add clips to it.
        lib.shutdown();
        return finish();
    }

    private void eventTests() throws Exception {
        // Each save reaches saved through the callback. A CopyOnWriteArrayList lets the callback
        // add entries from another thread while the test reads the list.
        var saved = new java.util.concurrent.CopyOnWriteArrayList<String>(); // game|title|tags|sec
        // after=0 so moments are cut right away.
        var clipper = new AutoClipper((sec, title, game, tags) -> saved.add(game + "|" + title + "|" + tags + "|" + sec));
        var marks = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // Marker labels from the clipper collect here; the death case expects entries in this list
        // and none in saved.
        clipper.onMarker = marks::add;
        // after is the post-roll in seconds and changes between cases (0, 2, 0, 1, 0). Each sleep
        // below runs a little longer than the post-roll in force, so the save has happened before
        // the check reads the list.
        clipper.after = 0;

        // CS2 rounds: a headshot kill, then a second and a third — one "3K" clip.
        var cs2 = new Cs2Integration(clipper, "tok");
        final String me = "76561198000000001";
        // st(k, hs) builds a round 4 live update for the player whose id matches the provider id,
        // with k kills and hs headshot kills this round; later cases edit this text with replace.
        java.util.function.BiFunction<Integer, Integer, String> st = (k, hs) ->
                "{\"auth\":{\"token\":\"tok\"},\"provider\":{\"steamid\":\"" + me + "\"},"
                        + "\"map\":{\"round\":4,\"phase\":\"live\"},"
                        + "\"player\":{\"steamid\":\"" + me + "\",\"team\":\"CT\","
                        + "\"state\":{\"round_kills\":" + k + ",\"round_killhs\":" + hs + "},\"match_stats\":{\"mvps\":0}}}";
        // Swapping in a wrong token must make handle return false; no other return value of handle
        // is checked.
        check(!cs2.handle(st.apply(0, 0).replace("tok", "bad")), "CS2: updates with the wrong token are rejected");
        cs2.handle(st.apply(0, 0)); // round starts, opens the window
        clipper.after = 2; // 2 s post-roll
        // Three kill updates, the first a headshot, arrive under a 2 s post-roll; the expected
        // result is one clip titled 3K with a headshot tag, not three clips.
        cs2.handle(st.apply(1, 1));
        cs2.handle(st.apply(2, 1));
        cs2.handle(st.apply(3, 1));
        // A kill by another player (spectator mode) must not count.
        cs2.handle(st.apply(3, 1).replace("\"steamid\":\"" + me + "\",\"team", "\"steamid\":\"76561198000000002\",\"team")
                .replace("round_kills\":3", "round_kills\":5"));
        Thread.sleep(2600);
        check(saved.size() == 1 && saved.get(0).startsWith("Counter-Strike 2|3K|") && saved.get(0).contains("headshot"),
                "CS2: 3 kills in a round become one \"3K\" clip, spectated kills ignored (" + saved + ")");

        // Match win.
        saved.clear();
        clipper.after = 0;
        // A gameover update with CT at 13, T at 10 and the player on CT must yield one clip whose
        // title field is Match win.
        String win = "{\"auth\":{\"token\":\"tok\"},\"provider\":{\"steamid\":\"" + me + "\"},"
                + "\"map\":{\"round\":24,\"phase\":\"gameover\",\"team_ct\":{\"score\":13},\"team_t\":{\"score\":10}},"
                + "\"player\":{\"steamid\":\"" + me + "\",\"team\":\"CT\",\"state\":{\"round_kills\":0,\"round_killhs\":0},\"match_stats\":{\"mvps\":0}}}";
        cs2.handle(win);
        Thread.sleep(300);
        check(saved.size() == 1 && saved.get(0).contains("|Match win|"), "CS2: match win (13-10 on CT) is clipped (" + saved + ")");

        // League: one window covers the kill and the multikill; events before
        // the window never clip.
        saved.clear();
        var lol = new LeagueIntegration(clipper);
        String head = "{\"activePlayer\":{\"riotIdGameName\":\"Faker\",\"riotId\":\"Faker#KR1\"},"
                + "\"events\":{\"Events\":[";
        String old = "{\"EventID\":0,\"EventName\":\"GameStart\"},"
                + "{\"EventID\":1,\"EventName\":\"ChampionKill\",\"KillerName\":\"Faker\",\"VictimName\":\"Old\"}";
        // head is the shared prefix naming the active player. The first payload carries only
        // events 0 and 1 under post-roll 0 and must produce nothing. The second repeats them and
        // adds a kill, a death and a KillStreak 3 multikill under a 1 s post-roll, and must
        // produce one Triple kill clip.
        lol.handle(head + old + "]}}");
        clipper.after = 1;
        lol.handle(head + old
                + ",{\"EventID\":2,\"EventName\":\"ChampionKill\",\"KillerName\":\"Faker\",\"VictimName\":\"Zed\"}"
                + ",{\"EventID\":3,\"EventName\":\"ChampionKill\",\"KillerName\":\"Someone\",\"VictimName\":\"Faker\"}"
                + ",{\"EventID\":4,\"EventName\":\"Multikill\",\"KillerName\":\"Faker\",\"KillStreak\":3}]}}");
        Thread.sleep(1500);
        check(saved.size() == 1 && saved.get(0).startsWith("League of Legends|Triple kill|"),
                "League: kill + triple kill = one \"Triple kill\" clip (" + saved + ")");

        // Baron steal.
        saved.clear();
        clipper.after = 0;
        // Stolen arrives as the string "True"; exactly one clip titled Baron steal is expected.
        lol.handle(head + "{\"EventID\":9,\"EventName\":\"BaronKill\",\"KillerName\":\"Faker\",\"Stolen\":\"True\"}]}}");
        Thread.sleep(300);
        check(saved.size() == 1 && saved.get(0).contains("|Baron steal|"), "League: baron steal is clipped (" + saved + ")");

        // Deaths are markers only: a kill by the enemy, then dying in CS2.
        saved.clear();
        marks.clear();
        // Two deaths: a LeagueIntegration kill whose victim is the active player, and a
        // Cs2Integration round 5 update whose health drops from 100 to 0. Each must add one Death
        // marker and no clip.
        lol.handle(head + "{\"EventID\":10,\"EventName\":\"ChampionKill\",\"KillerName\":\"Zed\",\"VictimName\":\"Faker\"}]}}");
        String alive = st.apply(0, 0).replace("\"round_kills\"", "\"health\":100,\"round_kills\"").replace("\"round\":4", "\"round\":5");
        cs2.handle(alive);
        cs2.handle(alive.replace("\"health\":100", "\"health\":0"));
        Thread.sleep(300);
        check(saved.isEmpty() && marks.equals(List.of("Death", "Death")),
                "deaths in League and CS2 become timeline markers, not clips, by default (" + marks + ")");
        // Shutdown follows the last event case; the game detection checks below do not use the
        // clipper.
        clipper.shutdown();

        // Game detection: recognizes games across library layouts, ignores
        // launchers, crash handlers and other programs.
        String[][] detectCases = {
                {"C:\\Program Files (x86)\\Steam\\steamapps\\common\\Counter-Strike Global Offensive\\game\\bin\\win64\\cs2.exe", "", "Counter-Strike 2"},
                {"D:\\SteamLibrary\\steamapps\\common\\Hades II\\Ship\\Hades2.exe", "", "Hades II"},
                {"C:\\Program Files\\Epic Games\\Some Indie Game\\Binaries\\Win64\\Game-Win64-Shipping.exe", "", "Some Indie Game"},
                {"C:\\Riot Games\\VALORANT\\live\\ShooterGame\\Binaries\\Win64\\VALORANT-Win64-Shipping.exe", "", "Valorant"},
                {"C:\\Program Files\\Java\\bin\\javaw.exe", "-cp x net.fabricmc.loader.impl.launch.knot.KnotClient", "Minecraft"},
                {"C:\\Program Files (x86)\\Steam\\steam.exe", "", null},
                {"C:\\Program Files (x86)\\Steam\\steamapps\\common\\Hades II\\UnityCrashHandler64.exe", "", null},
                {"C:\\Program Files\\Java\\bin\\java.exe", "-jar idea.jar", null},
                {"/usr/bin/firefox", "", null},
        };
        // Each case is [executable path, command line, expected name or null]. Objects.equals lets
        // a null case pass only when identify also returns null, so launchers, crash handlers and
        // unrelated programs must be rejected.
        int ok = 0;
        for (var c : detectCases) if (java.util.Objects.equals(GameDetector.identify(c[0], c[1]), c[2])) ok++;
        check(ok == detectCases.length, "game detection: " + ok + "/" + detectCases.length + " paths identified correctly "
                + "(libraries, known games, Minecraft, launchers ignored)");
        // End to end: a real process running from a Steam library folder gets found.
        Path fake = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "evadeclips-detect",
                "steamapps", "common", "Test Arena"));
        // Copies /bin/sleep into a game-library-shaped folder named Test Arena and runs it with
        // argument 20, so a real process with that path is alive during detect(); this needs a
        // host with /bin/sleep.
        Path bin = fake.resolve("TestArena");
        Files.copy(Path.of("/bin/sleep"), bin, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        bin.toFile().setExecutable(true);
        var p = new ProcessBuilder(bin.toString(), "20").start();
        // Half a second lets the process start before the scan. It is killed right after detect()
        // returns, found or not.
        Thread.sleep(500);
        var found = GameDetector.detect();
        p.destroyForcibly();
        check(found.isPresent() && found.get().name().equals("Test Arena"),
                "game detection finds a running game (" + found.map(Object::toString).orElse("none") + ")");
    }

    /**
     * Runs only when the speech model and /usr/bin/espeak-ng are both present; otherwise it prints
     * SKIP and records no check.
     */
    private void voiceTests(Path dir) throws Exception {
        // Fetch the speech engine when the model and espeak-ng are there but
        // the engine is not.
        boolean espeak = new java.io.File("/usr/bin/espeak-ng").canExecute();
        // The engine libraries are downloaded only when the model and espeak-ng exist but the
        // libraries do not. A download error records one failure and ends the voice tests.
        if (VoiceCommands.modelInstalled() && espeak && !VoiceCommands.libsInstalled()) {
            try {
                VoiceCommands.downloadLibs(null);
            } catch (Exception ex) {
                check(false, "speech engine download: " + ex.getMessage());
                return;
            }
            check(VoiceCommands.libsInstalled(), "speech engine downloads from Maven Central and passes its checksum");
        }
        if (!VoiceCommands.modelInstalled() || !espeak) {
            System.out.println("  SKIP  voice commands (needs the speech model via -Dclips.voskModel and espeak-ng)");
            return;
        }
        // [phrase, engine voice, noise, expected command name ("" = ignored)]
        String[][] cases = {
                {"clip that", "en-us", "", "CLIP"},
                {"save clip", "en-us", "", "CLIP"},
                {"start recording", "en-us", "", "RECORD_START"},
                {"stop recording", "en-us", "", "RECORD_STOP"},
                {"mark that", "en-us", "", "MARKER"},
                {"clip that", "en-gb", "", "CLIP"},             // UK voice
                {"clip that", "en-us", "noise", "CLIP"},         // background noise behind it
                {"save clip", "en-us", "noise", "CLIP"},
                // Casual talk, even with trigger words in it, must not fire.
                {"I went to the store to buy some bread", "en-us", "", ""},
                {"nice shot, he is one HP, push B", "en-us", "", ""},
                {"can you clip my nails later", "en-us", "", ""},
                {"", "en-us", "noise", ""},                      // noise alone
        };
        // One recognizer instance handles every case. Wrong cases are collected together with what
        // was heard, so a single check reports all of them.
        int ok = 0;
        List<String> bad = new ArrayList<>();
        try (var vc = new VoiceCommands(VoiceCommands.modelDir())) {
            for (String[] c : cases) {
                Path raw = dir.resolve("voice.wav"), pcm = dir.resolve("voice.pcm");
                // An empty phrase means 3 s of pink noise written directly as 16 kHz mono signed
                // 16-bit little-endian PCM, the raw form passed to recognize.
                if (c[0].isEmpty()) {
                    // Pure noise.
                    Ffmpeg.run(List.of("-f", "lavfi", "-i", "anoisesrc=a=0.3:d=3:c=pink",
                            "-ar", "16000", "-ac", "1", "-f", "s16le", pcm.toString()));
                } else {
                    // espeak-ng speaks the phrase at speed 150 in the case's voice into a WAV
                    // file; waitFor ensures the file is finished before ffmpeg reads it.
                    new ProcessBuilder("espeak-ng", "-v", c[1], "-s", "150", "-w", raw.toString(), c[0])
                            .start().waitFor();
                    // Trailing silence so the final word closes its utterance;
                    // for the noisy cases brown noise is mixed under the phrase.
                    String af = c[2].equals("noise")
                            ? "[0:a]aresample=16000,apad=pad_dur=1[s];"
                              + "anoisesrc=a=0.06:c=brown:r=16000:d=6[n];[s][n]amix=inputs=2:duration=first:normalize=0"
                            : "[0:a]aresample=16000,apad=pad_dur=1";
                    // The filter resamples to 16 kHz and pads 1 s of silence. For noisy cases,
                    // brown noise is mixed under the speech with amix duration=first, so the mix
                    // ends with the speech, and normalize=0, so the speech is not scaled down.
                    Ffmpeg.run(List.of("-i", raw.toString(), "-filter_complex", af,
                            "-ac", "1", "-f", "s16le", pcm.toString()));
                }
                var got = new ArrayList<VoiceCommands.Command>();
                try (var in = Files.newInputStream(pcm)) { vc.recognize(in, got::add); }
                var want = c[3];
                // An ignored case passes only with zero commands. A command case needs exactly one
                // command with the expected name, so a double trigger also fails.
                boolean pass = want.isEmpty() ? got.isEmpty()
                        : got.size() == 1 && got.get(0).name().equals(want);
                if (pass) ok++; else bad.add("\"" + c[0] + "\"" + (c[2].isEmpty() ? "" : "+noise") + " → " + got);
            }
        }
        check(ok == cases.length, "voice commands: " + ok + "/" + cases.length
                + " right (commands heard, also over noise and in a UK voice; normal talking and noise ignored)"
                + (bad.isEmpty() ? "" : " wrong: " + bad));
    }

    /**
     * Groups checks that share the main library and the export source: bulk delete, overlay plus
     * watermark, per-kind bitrates, live highlights, full-round clips and watch-folder import.
     * Cases that need their own engine build their own Settings and Library.
     */
    private void upgradeTests(Library lib, Path dir, Clip src) throws Exception {
        var s = new Settings();
        s.clipsFolder = lib.root().toString();

        // Bulk-delete helper: locked favorites are skipped, files go away.
        Files.createDirectories(lib.folder(Clip.Kind.IMPORT));
        Path a = Library.unique(lib.folder(Clip.Kind.IMPORT), "fav-a.mp4");
        Path b = Library.unique(lib.folder(Clip.Kind.IMPORT), "fav-b.mp4");
        Files.copy(src.path(lib.root()), a);
        Files.copy(src.path(lib.root()), b);
        Clip ca = lib.addExisting(a, Clip.Kind.IMPORT, "keep me", null);
        Clip cb = lib.addExisting(b, Clip.Kind.IMPORT, "delete me", null);
        ca.favorite = true;
        int removed = lib.delete(List.of(ca, cb));
        check(removed == 1 && Files.exists(a) && !Files.exists(b) && lib.get(ca.id) != null,
                "bulk delete keeps a locked favorite and deletes the rest");

        // Video overlay + watermark in one export: a red square appears top-right
        // for seconds 1-3 of the output only, and the watermark goes bottom-right.
        Path red = dir.resolve("red.mp4");
        // A 2 s solid red 640x360 clip serves as the overlay here and later as the console capture
        // file.
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "color=c=red:s=640x360:r=30:d=2",
                "-c:v", "libx264", "-preset", "ultrafast", red.toString()));
        // A 5 s edit places the red clip from 1 s for 2 s at position 0.8/0.2 and scale 0.3. The
        // box at 70 to 90 % width and 12 to 28 % height should be red at 2 s and not at 4 s.
        EditSpec e = EditSpec.whole(src.duration);
        e.segments.get(0).end = 5.0;
        var ov = new EditSpec.Overlay();
        ov.file = red.toString();
        ov.start = 1.0;
        ov.length = 2.0;
        ov.x = 0.8;
        ov.y = 0.2;
        ov.scale = 0.3;
        e.overlays.add(ov);
        var o = new Exporter.Options();
        o.preset = Exporter.Preset.SOURCE;
        o.watermark = new Exporter.Watermark("@evadeclips", "", "bottom-right", 8, 1.0, 3.0);
        Path out = Library.unique(lib.folder(Clip.Kind.EXPORT), "overlay-watermark.mp4");
        Exporter.export(src.path(lib.root()), src, e, o, out, null, null);

        var f2 = frame(out, 2.0, dir);
        var f4 = frame(out, 4.0, dir);
        int w = f2.getWidth(), h = f2.getHeight();
        double redIn = colorShare(f2, (int) (w * 0.7), (int) (h * 0.12), (int) (w * 0.9), (int) (h * 0.28), 0xFF0000);
        double redOut = colorShare(f4, (int) (w * 0.7), (int) (h * 0.12), (int) (w * 0.9), (int) (h * 0.28), 0xFF0000);
        // redIn must exceed 80 % and redOut stay under 20 % of samples within 40 per channel of
        // pure red.
        check(redIn > 0.8 && redOut < 0.2, String.format(
                "video overlay shows top-right only during 1-3 s (red: %.0f%% at 2 s, %.0f%% at 4 s)",
                redIn * 100, redOut * 100));
        // The watermark is white text; measure the corner it is supposed to
        // be in, against the opposite corner.
        double wmBR = whiteShareBox(f4, (int) (w * 0.6), (int) (h * 0.85), w, h);
        double wmTL = whiteShareBox(f4, 0, 0, (int) (w * 0.4), (int) (h * 0.15));
        // At 4 s the overlay is gone. The bottom-right box (from 60 % width and 85 % height to the
        // edges) must be over 2 % near-white and more than three times the top-left box.
        check(wmBR > 0.02 && wmBR > wmTL * 3, String.format(
                "watermark is drawn bottom-right (white: %.1f%% there, %.1f%% top-left)", wmBR * 100, wmTL * 100));

        // Per-kind bitrates: a recording and a replay in the same session use
        // their own settings. Noise video keeps both encoders near their cap.
        var bs = new Settings();
        // A separate engine on the "test-noise" source, in its own clips folder, records replays
        // at 2 Mbit/s and recordings at 10 Mbit/s with H.264 forced.
        bs.clipsFolder = dir.resolve("bitrate").resolve("clips").toString();
        bs.source = "test-noise";
        bs.fps = 30;
        bs.resolution = 720;
        bs.recordMic = false;
        bs.replayBitrateMbps = 2.0;
        bs.recordBitrateMbps = 10.0;
        bs.codec = "h264"; // comparing rate control, not codec efficiency
        var blib = new Library(bs);
        blib.load();
        var be = new CaptureEngine(bs, blib);
        be.start();
        long t0 = System.currentTimeMillis();
        while (!be.isLive() && System.currentTimeMillis() - t0 < 20_000) Thread.sleep(200);
        // Waits up to 20 s for the engine to go live, then 3 s more; it records 8 s, stops, and
        // saves a 6 s replay from the same session.
        Thread.sleep(3000);
        be.startRecording("Test");
        Thread.sleep(8000);
        var brec = be.stopRecording();
        var brep = be.saveReplay(6, null, null);
        be.shutdown();
        // Bitrate is bytes × 8 / seconds / 1e6, so 1,500,000 bytes over 6 s is 2.0 Mbit/s. The
        // recording must exceed 2.5 times the replay rate, the replay must stay under 2.6 Mbit/s,
        // and the recording under 12 Mbit/s.
        double recMbps = brec.size * 8.0 / brec.duration / 1e6;
        double repMbps = brep.size * 8.0 / brep.duration / 1e6;
        check(recMbps > repMbps * 2.5 && repMbps < 2.6 && recMbps < 12,
                String.format("recordings and replays use their own bitrates (recording %.1f Mbit/s, replay %.1f Mbit/s)",
                        recMbps, repMbps));
        blib.shutdown();

        // Live highlights: a game with *no* event API. Loud bursts in the
        // captured audio must produce auto-clips while the engine runs.
        var ls = new Settings();
        // The live-highlight engine uses the "test-bursts" source with a 30 s buffer. Its clipper
        // logs each title with a timestamp and uses a 1 s post-roll.
        ls.clipsFolder = dir.resolve("live").resolve("clips").toString();
        ls.source = "test-bursts"; // bursts every 8 s
        ls.fps = 15;
        ls.resolution = 720;
        ls.recordMic = false;
        ls.replaySeconds = 30;
        var llib = new Library(ls);
        llib.load();
        var le = new CaptureEngine(ls, llib);
        var hits = new java.util.concurrent.CopyOnWriteArrayList<String>();
        var lclip = new AutoClipper((sec, title, game, tags) -> hits.add(title + "@" + System.currentTimeMillis()));
        lclip.after = 1;
        // The supplier always returns the same game name; the last argument is a working directory
        // inside the scratch tree.
        var lh = new LiveHighlights(le, lclip, () -> "The Finals", dir.resolve("live-work"));
        le.start();
        long l0 = System.currentTimeMillis();
        // step() runs about every 1.5 s for 34 s (roughly 23 calls) plus once more after the loop.
        // The check allows 2 to 4 clips, and every title must start with Highlight.
        while (System.currentTimeMillis() - l0 < 34_000) {
            lh.step();
            Thread.sleep(1500);
        }
        lh.step();
        Thread.sleep(1500); // let queued clips save before the capture stops
        le.shutdown();
        lclip.shutdown();
        llib.shutdown();
        check(hits.size() >= 2 && hits.size() <= 4 && hits.stream().allMatch(x -> x.startsWith("Highlight")),
                "live auto-clips catch the loud bursts in a game with no event API (" + hits.size() + " clips in 34 s of play, bursts every 8 s)");

        // Full-round clips: a watched round is clipped in its entirety once
        // it is over.
        var rs = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // A fresh clipper logs "title|sec" and fullRounds is set to "kills"; its single result is
        // checked at the end of this method.
        var rc = new AutoClipper((sec, title, game, tags) -> rs.add(title + "|" + sec));
        rc.after = 0;
        var cs = new Cs2Integration(rc, "tok");
        cs.fullRounds = "kills";
        final String steam = "76561198000000001";
        // st(phase, kills) builds round 7 updates carrying that round phase, CT as the winning
        // team, and the player on CT at full health.
        java.util.function.BiFunction<String, Integer, String> st = (phase, kills) ->
                "{\"auth\":{\"token\":\"tok\"},\"provider\":{\"steamid\":\"" + steam + "\"},"
                        + "\"map\":{\"round\":7,\"phase\":\"live\"},"
                        + "\"round\":{\"phase\":\"" + phase + "\",\"win_team\":\"CT\"},"
                        + "\"player\":{\"steamid\":\"" + steam + "\",\"team\":\"CT\","
                        + "\"state\":{\"health\":100,\"round_kills\":" + kills + ",\"round_killhs\":0},\"match_stats\":{\"mvps\":0}}}";
        // The sequence is freezetime, live, a kill 1.5 s later, then over 1.5 s after that. The
        // expected clip length of 5 to 6 s is longer than the roughly 3 s between live and over.
        cs.handle(st.apply("freezetime", 0)); // buy time: not a clip
        cs.handle(st.apply("live", 0));
        Thread.sleep(1500);
        cs.handle(st.apply("live", 1));
        Thread.sleep(1500);
        cs.handle(st.apply("over", 1));
        Thread.sleep(500);
        rc.shutdown();

        // Console captures on a USB drive: PS5 keeps a folder per game, Xbox
        // puts the game into the file name. Each imports once.
        Path usb = dir.resolve("usb");
        // Two console layouts on a fake drive: one keeps a folder per game and puts the game in
        // the folder name; the other is a flat folder where the game leads the file name. Both
        // files are copies of the red clip.
        Path ps5 = Files.createDirectories(usb.resolve("PS5").resolve("CREATE").resolve("Video Clips")
                .resolve("Call of Duty\u00ae Black Ops 6"));
        Path xbox = Files.createDirectories(usb.resolve("Xbox Captures"));
        Files.copy(red, ps5.resolve("Call of Duty\u00ae Black Ops 6_20250131201500.mp4"));
        Files.copy(red, xbox.resolve("Halo Infinite-2025_01_31-20_15_00.mp4"));
        // Back-date both files by a minute.
        for (Path f : List.of(ps5.resolve("Call of Duty\u00ae Black Ops 6_20250131201500.mp4"),
                xbox.resolve("Halo Infinite-2025_01_31-20_15_00.mp4"))) {
            Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        }
        var ws = new Settings();
        ws.watchFolders.add(usb.toString());
        // The same folder is scanned twice. The first scan must import exactly the two files, with
        // their game names and console tags; the second must return nothing.
        List<Clip> imported = WatchFolders.scan(ws, lib);
        List<Clip> again = WatchFolders.scan(ws, lib);
        boolean psOk = imported.stream()
                .anyMatch(x -> x.game.equals("Call of Duty\u00ae Black Ops 6") && x.tags.contains("ps5"));
        boolean xbOk = imported.stream().anyMatch(x -> x.game.equals("Halo Infinite") && x.tags.contains("xbox"));
        check(imported.size() == 2 && psOk && xbOk && again.isEmpty(),
                "console captures from a PS5 / Xbox USB drive import once, named after their game");

        // The title must start with "Round 7 · won · 1K", and the seconds field after the | must
        // parse to 5 or 6.
        check(rs.size() == 1 && rs.get(0).startsWith("Round 7 · won · 1K|")
                        && Integer.parseInt(rs.get(0).split("\\|")[1]) >= 5
                        && Integer.parseInt(rs.get(0).split("\\|")[1]) <= 6,
                "CS2 full-round clip covers the whole round (" + rs + ")");
    }

    /**
     * Sends a plain GET and returns only the status code; the body is discarded.
     */
    private static int code(java.net.http.HttpClient http, String url) throws Exception {
        return http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Fraction of {@code rgb} (within a small tolerance) in a screen box. */
    private static double colorShare(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
        // Samples every 2nd pixel of [x0, x1) × [y0, y1). A pixel hits when every channel is
        // within 40 of the target, so 0xFF0000 accepts red at 216 or more with green and blue at
        // 39 or less. An empty box returns 0 instead of dividing by zero.
        int hit = 0, total = 0;
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                int p = img.getRGB(x, y);
                total++;
                if (Math.abs(((p >> 16) & 255) - ((rgb >> 16) & 255)) < 40
                        && Math.abs(((p >> 8) & 255) - ((rgb >> 8) & 255)) < 40
                        && Math.abs((p & 255) - (rgb & 255)) < 40) hit++;
            }
        }
        return hit / (double) Math.max(1, total);
    }

    private static double whiteShareBox(BufferedImage img, int x0, int y0, int x1, int y1) {
        // Clamps the right and bottom edges to the image so callers can pass w and h. White uses
        // the same ±40 rule, so every channel must be 216 or more.
        return colorShare(img, x0, y0, Math.min(x1, img.getWidth()), Math.min(y1, img.getHeight()), 0xFFFFFF);
    }

    /** Shares an edited clip through the deployed server and verifies the
        whole path: render, upload, playable download, preview page, gallery,
        and that stopping share removes everything. */
    private void shareTests(Library lib, Path dir) throws Exception {
        // Skips unless the clips.shareUrl system property names a running server; every check
        // below talks to that server over HTTP.
        String base = System.getProperty("clips.shareUrl");
        if (base == null || base.isBlank()) {
            System.out.println("  SKIP  share links (set CLIPS_SHARE_URL to a running clips-share server)");
            return;
        }
        var s = new Settings();
        s.cloudUrl = base;
        CloudShare cloud = new CloudShare(s);
        // Parts of 5 MiB (5,242,880 bytes) make the 8 s test files split into several parts.
        cloud.partSizeOverride = 5 * 1024 * 1024; // exercise multipart with a small file
        // The real shape of a clip: video plus two audio tracks.
        Path big = dir.resolve("big.mp4");
        // Builds an 8 s 1280x720 noisy test picture at 12 Mbit/s, about 12 MB, with two sine
        // tracks named Game and Mic.
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "testsrc2=s=1280x720:r=30:d=8,noise=alls=30:allf=t",
                "-f", "lavfi", "-i", "sine=f=440:d=8", "-f", "lavfi", "-i", "sine=f=220:d=8",
                "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-preset", "ultrafast",
                "-b:v", "12M", "-c:a", "aac", "-metadata:s:a:0", "handler_name=Game",
                "-metadata:s:a:1", "handler_name=Mic", big.toString()));
        // Waits up to 10 s (100 × 100 ms) for the thumbnail, then gives the clip a whole-length
        // edit with a 0 to 2 s caption before sharing.
        Clip c = lib.importFiles(List.of(big), true).get(0);
        for (int i = 0; i < 100 && !Files.exists(lib.thumb(c)); i++) Thread.sleep(100);
        c.edit = EditSpec.whole(c.duration);
        c.edit.captions.add(new EditSpec.Caption("shared!", 0, 2, "top", "meme"));

        String url = cloud.share(c, lib, null, null);
        // The link must be base + "/c/" + id; c.shareId, read after share, builds the video,
        // thumbnail and gallery URLs below.
        check(url.startsWith(base + "/c/"), "share link created (" + url + ")");

        var http = java.net.http.HttpClient.newHttpClient();
        // The page must announce a video embed to Discord and Twitter both as
        // an inline player and as a plain file link.
        var pageRes = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        String pg = pageRes.body();
        String videoUrl = base + "/v/" + c.shareId + ".mp4";
        // The page must declare the video type, link /v/<id>.mp4, and carry the image and
        // player-stream meta tags.
        check(pageRes.statusCode() == 200 && pg.contains("og:video:type\" content=\"video/mp4")
                        && pg.contains("/v/" + c.shareId + ".mp4\"") && pg.contains("og:image")
                        && pg.contains("twitter:player:stream"),
                "share page has Discord/Twitter video embed tags");

        // The playback version is H.264 and mixes all audio tracks into one.
        var full = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(videoUrl)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        Path got = dir.resolve("downloaded.mp4");
        Files.write(got, full.body());
        var gi = Ffmpeg.probe(got);
        // The download must be served as video/mp4, have one mixed audio track, match the clip
        // length within 0.3 s, and report h264 for its first video stream through ffprobe.
        check(full.statusCode() == 200 && full.headers().firstValue("content-type").orElse("").equals("video/mp4")
                        && gi.audioTracks() == 1 && Math.abs(gi.duration() - c.duration) < 0.3
                        && "h264".equals(Ffmpeg.capture(List.of(Ffmpeg.ffprobe(), "-v", "error",
                                "-select_streams", "v:0", "-show_entries", "stream=codec_name",
                                "-of", "csv=p=0", got.toString()), 10).trim()),
                String.format("edited 2-track clip is shared as a version that plays anywhere: %.1f MB, H.264, %d mixed audio track, %.2f s",
                        full.body().length / 1e6, gi.audioTracks(), gi.duration()));

        // Byte-range playback: scrubbing needs 206s carrying exactly the bytes
        // of the same file.
        var part = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(videoUrl))
                .header("Range", "bytes=100-199").build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        // bytes=100-199 asks for 100 bytes and must equal copyOfRange(fb, 100, 200), with
        // content-range "bytes 100-199/<length>". bytes=-50 asks for the last 50 bytes. Both must
        // answer 206.
        var tail = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(videoUrl))
                .header("Range", "bytes=-50").build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        byte[] fb = full.body();
        check(part.statusCode() == 206 && java.util.Arrays.equals(part.body(), java.util.Arrays.copyOfRange(fb, 100, 200))
                        && part.headers().firstValue("content-range").orElse("").equals("bytes 100-199/" + fb.length)
                        && tail.statusCode() == 206 && java.util.Arrays.equals(tail.body(),
                                java.util.Arrays.copyOfRange(fb, fb.length - 50, fb.length)),
                "video is served in byte ranges (seeking in Discord, browsers and phones)");

        // Thumbnail for the link preview.
        var th = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/t/" + c.shareId + ".jpg")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        // A body over 1000 bytes is taken as a real image rather than an empty or error response.
        check(th.statusCode() == 200 && th.body().length > 1000, "thumbnail for the link preview");

        // Gallery: correct token lists the clip, wrong token gets nothing.
        String gallery = cloud.galleryUrl();
        var g1 = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(gallery)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // Replaces everything from the first t= to the end with t=wrong. That URL must answer 404
        // while the real gallery lists the clip's page.
        var g2 = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(gallery.replaceAll("t=.*", "t=wrong"))).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        check(g1.statusCode() == 200 && g1.body().contains("/c/" + c.shareId) && g2.statusCode() == 404,
                "phone gallery lists the clip; a wrong link shows nothing");

        // Uploading an unchanged clip again reuses its link.
        String again = cloud.share(c, lib, null, null);
        // Sharing the same unchanged clip a second time must return the identical URL.
        check(again.equals(url), "sharing an unchanged clip reuses its link");

        // Auth failures: wrong key, and storage quota.
        var bad = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/clips"))
                .header("Authorization", "Bearer " + s.cloudAccount + ".nope").build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // The bearer value is the account and key joined by a dot. A wrong key part must get 401;
        // the right key with a declared size of 60,000,000 bytes must get 413.
        var over = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/uploads"))
                .header("Authorization", "Bearer " + s.cloudAccount + "." + s.cloudKey)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"size\":60000000}")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        check(bad.statusCode() == 401 && over.statusCode() == 413,
                "wrong key refused (401); upload past the storage quota refused (413)");

        // An unedited clip is uploaded as the original file in several parts
        // and comes back byte-for-byte.
        Path raw = dir.resolve("raw.mp4");
        // Builds a single-track 8 s file at 14 Mbit/s, about 14 MB. With 5 MiB parts that is 3
        // parts; lastParts of at least 2 and a byte-identical download show the original went up
        // unchanged.
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "testsrc2=s=1280x720:r=30:d=8,noise=alls=30:allf=t",
                "-f", "lavfi", "-i", "sine=f=440:d=8", "-c:v", "libx264", "-preset", "ultrafast",
                "-b:v", "14M", "-c:a", "aac", "-movflags", "+faststart", raw.toString()));
        Clip rc = lib.importFiles(List.of(raw), true).get(0);
        for (int i = 0; i < 100 && !Files.exists(lib.thumb(rc)); i++) Thread.sleep(100);
        cloud.share(rc, lib, null, null);
        byte[] orig = Files.readAllBytes(rc.path(lib.root()));
        var back = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/v/" + rc.shareId + ".mp4")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        check(cloud.lastParts >= 2 && java.util.Arrays.equals(orig, back.body()),
                String.format("a %.1f MB clip uploads in %d parts and downloads byte-for-byte identical",
                        orig.length / 1e6, cloud.lastParts));
        cloud.unshare(rc, lib);

        // Private: needs the owner's link, opens for everyone when made public.
        Path raw2 = rc.path(lib.root());
        // A copy of that file is imported as a separate clip and marked private before sharing.
        // Anonymous page and video requests must get 404 while the owner's URL gets 200. After
        // setVisibility(..., false), the plain page gets 200 and shareUrl is the plain /c/ link.
        Clip pc = lib.importFiles(List.of(Files.copy(raw2, dir.resolve("private.mp4"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING)), false).get(0);
        for (int i = 0; i < 100 && !Files.exists(lib.thumb(pc)); i++) Thread.sleep(100);
        pc.sharePrivate = true;
        String purl = cloud.share(pc, lib, null, null);
        int anon = code(http, base + "/c/" + pc.shareId);
        int anonV = code(http, base + "/v/" + pc.shareId + ".mp4");
        int owner = code(http, purl);
        cloud.setVisibility(pc, lib, false);
        int afterPublic = code(http, base + "/c/" + pc.shareId);
        check(anon == 404 && anonV == 404 && owner == 200 && afterPublic == 200
                        && pc.shareUrl.equals(base + "/c/" + pc.shareId),
                "private clips need the owner's link; making it public opens it (" + anon + "/" + anonV + "/" + owner + "/" + afterPublic + ")");

        // Abuse reporting and the operator's takedown tool.
        var rep = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/report"))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "{\"clip\":\"" + pc.shareId + "\",\"reason\":\"copyright\",\"details\":\"my song\"}"))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The admin token comes from clips.shareAdmin, defaulting to test-admin, and must match
        // what the server expects.
        String adminTok = System.getProperty("clips.shareAdmin", "test-admin");
        var reports = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/admin/reports"))
                .header("Authorization", "Admin " + adminTok).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        var rm = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/admin/remove"))
                .header("Authorization", "Admin " + adminTok)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "{\"clip\":\"" + pc.shareId + "\",\"reason\":\"copyright\",\"note\":\"Music claim by Label X\"}"))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        var gonePage = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/c/" + pc.shareId)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // The owner is told once that it happened, with the reason and note.
        var notes = cloud.newNotices();
        var notesAgain = cloud.newNotices();
        // The report must show up in the admin list and the removal must return 200. The page must
        // then answer 410 naming the reason, and newNotices must return one notice with the clip
        // title and note, then nothing on the second call.
        check(rep.statusCode() == 200 && reports.body().contains("my song")
                        && rm.statusCode() == 200
                        && gonePage.statusCode() == 410 && gonePage.body().contains("copyright")
                        && notes.size() == 1 && notes.get(0).get("title").getAsString().equals(pc.title)
                        && notes.get(0).get("note").getAsString().contains("Label X") && notesAgain.isEmpty(),
                "report → takedown: the link says why, and the owner gets one notice naming the clip and reason");

        // Phone uploads: the gallery link may put a file into the clips folder
        // and nothing else; the desktop imports it once and keeps it.
        String gauth = "Gallery " + s.cloudAccount + "." + s.cloudViewToken;
        // Gallery auth is the account and view token joined by a dot. The flow starts an upload
        // with title, game and size, PUTs the whole file as part 1, then completes with that
        // part's etag.
        byte[] phoneBytes = Files.readAllBytes(raw2); // any mp4 will do
        var st = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/uploads"))
                .header("Authorization", gauth)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "{\"title\":\"PS5 ace\",\"game\":\"Call of Duty\",\"size\":" + phoneBytes.length + "}"))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The start response supplies the server's clip id and the upload id; the upload id is
        // URL-encoded in the part request's query.
        var sj = com.google.gson.JsonParser.parseString(st.body()).getAsJsonObject();
        String pid = sj.get("clip").getAsString(), up = sj.get("uploadId").getAsString();
        var part1 = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(
                        base + "/api/uploads/" + pid + "/1?uploadId=" + java.net.URLEncoder.encode(up, "UTF-8")))
                .header("Authorization", gauth)
                .PUT(java.net.http.HttpRequest.BodyPublishers.ofByteArray(phoneBytes)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        String etag = com.google.gson.JsonParser.parseString(part1.body()).getAsJsonObject().get("etag").getAsString();
        http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/uploads/" + pid + "/complete"))
                .header("Authorization", gauth)
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(
                        "{\"uploadId\":\"" + up + "\",\"parts\":[{\"partNumber\":1,\"etag\":\"" + etag + "\"}]}"))
                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        // The gallery link can upload but must not be able to delete.
        var galleryDelete = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/clips/" + pid))
                .header("Authorization", gauth).DELETE().build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        var pulled = cloud.pullPhoneUploads(lib);
        var pulledAgain = cloud.pullPhoneUploads(lib); // the server forgot it
        // The gallery DELETE must get 401. The first pull must bring the file in once,
        // byte-identical, with its title, game and a phone tag, and the second pull must return
        // nothing.
        check(galleryDelete.statusCode() == 401 && pulled.size() == 1
                        && pulled.get(0).title.equals("PS5 ace") && pulled.get(0).game.equals("Call of Duty")
                        && pulled.get(0).tags.contains("phone")
                        && java.util.Arrays.equals(Files.readAllBytes(pulled.get(0).path(lib.root())), phoneBytes)
                        && pulledAgain.isEmpty(),
                "a phone upload lands in the library once, byte-for-byte; the gallery link can upload but not delete");

        // The landing page links the Windows installer and it is actually
        // served.
        var home = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // (?s) lets .* span lines, so a match replaces the whole body with the captured
        // /downloads/...exe href. With no such link the body comes back unchanged, fails the
        // startsWith test, and dl becomes -1.
        String dlPath = home.body().replaceAll("(?s).*href=\"(/downloads/[^\"]+\\.exe)\".*", "$1");
        int dl = dlPath.startsWith("/downloads/") ? code(http, base + dlPath) : -1;
        check(home.statusCode() == 200 && home.body().contains("Download for Windows") && dl == 200,
                "landing page has working downloads (" + dlPath + " → " + dl + ")");
        // Removes the phone upload from the server so the final listing can be empty.
        cloud.unshare(pulled.get(0), lib);

        // Stopping share removes the page, the video and the storage use.
        String id = c.shareId;
        // id was copied before unshare so the URLs below use the id the clip had while shared.
        cloud.unshare(c, lib);
        var gone = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/c/" + id)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        var goneV = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/v/" + id + ".mp4")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // After unshare, the page and the video must answer 404, and list() must report no clips
        // and zero storage used; list() is called once for each field.
        check(gone.statusCode() == 404 && goneV.statusCode() == 404
                        && cloud.list().getAsJsonArray("clips").isEmpty()
                        && cloud.list().get("used").getAsLong() == 0,
                "stop sharing removes the page, the video and the storage use");
    }

    private static BufferedImage frame(Path video, double t, Path dir) throws Exception {
        // The frame file name combines the video name and the time, so frames from different
        // renders and times do not overwrite each other. -ss before -i seeks in the input before
        // decoding one frame.
        Path png = dir.resolve("frame-" + video.getFileName() + "-" + t + ".png");
        Ffmpeg.run(List.of("-ss", Library.fmt(t), "-i", video.toString(),
                "-frames:v", "1", png.toString()));
        return javax.imageio.ImageIO.read(png.toFile());
    }

    /** Fraction of near-white pixels in a horizontal band of the frame. */
    private static double whiteShare(BufferedImage img, int y0, int y1) {
        // Near-white means every channel above 235. Samples every 2nd row and column of [y0, y1)
        // across the full width; an empty band returns 0.
        int white = 0, total = 0;
        for (int y = y0; y < y1; y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                int rgb = img.getRGB(x, y);
                total++;
                if (((rgb >> 16) & 255) > 235 && ((rgb >> 8) & 255) > 235 && (rgb & 255) > 235) white++;
            }
        }
        return white / (double) Math.max(1, total);
    }

    private static EditSpec simpleTrim(Clip c) {
        // A single segment from 2 to 6 s, a 4 s output, used only for the QUICK_TRIM preset.
        EditSpec t = EditSpec.whole(c.duration);
        t.segments.get(0).start = 2;
        t.segments.get(0).end = 6;
        return t;
    }

    private int finish() {
        System.out.println();
        // Prints "ALL n CHECKS PASSED" or the failure and pass counts, and returns 0 only when no
        // check failed.
        System.out.println(failures.isEmpty()
                ? "ALL " + passed + " CHECKS PASSED"
                : failures.size() + " FAILED, " + passed + " passed");
        return failures.isEmpty() ? 0 : 1;
    }
}
