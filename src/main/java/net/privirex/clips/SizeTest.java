/*
 * Captures short clips from synthetic test sources under several encoder settings, then writes a
 * table of MB per minute against each bitrate ceiling, counting every check as pass or fail. The
 * captures have to run first: the export and Shrink sections reopen the "q2" and "calm" libraries
 * and look up the saved clips by id. The exit code is 0 only if no check failed, and 1 straight
 * away if ffmpeg is missing.
 */
package net.privirex.clips;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.privirex.clips.core.CaptureEngine;
import net.privirex.clips.core.Clip;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Exporter;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Library;
import net.privirex.clips.core.Settings;

/**
 * Measures clip sizes in MB per minute against their bitrate ceilings, mainly on noise footage, where the
 * ceiling rather than the content decides the size.
 */
final class SizeTest {

    /**
     * check() fills failures and passed, and row() fills table; go() prints all three at the end.
     */
    private final List<String> failures = new ArrayList<>();
    private int passed;
    private final StringBuilder table = new StringBuilder();

    static int run(Path dir) throws Exception { return new SizeTest().go(dir); }

    private void check(boolean ok, String what) {
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
        if (ok) passed++; else failures.add(what);
    }

    /** MB consumed per minute on the drive. */
    private static double mbPerMin(Clip c) {
        // Size in MB divided by duration in seconds, scaled to a minute: a 30 MB clip of 15 s
        // gives 30 / 15 * 60 = 120 MB/min. A zero duration gives a non-finite value, not an
        // exception.
        return (c.size / 1_000_000.0) / c.duration * 60.0;
    }

    private int go(Path dir) throws Exception {
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order deletes children before their parent folders, because a folder
            // that still holds files can't be deleted.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(dir);
        // Must come before any Settings or Library use, so that app data written during the run
        // lands inside the test folder.
        Settings.overrideAppDir(dir.resolve("appdata"));

        if (!Ffmpeg.available()) {
            check(false, "ffmpeg found"); return 1;
        }

        table.append(String.format("  %-44s %10s %10s %10s%n", "case", "MB/min", "ceiling", "30 s clip"));

        // ── every quality on the worst case: the clip still fits under the ceiling for its quality ──
        Clip worst1080 = null, calm1080 = null;
        for (int q = 1; q <= 3; q++) {
            // The loop variable isn't effectively final, so the lambda needs this copy.
            int quality = q;
            Clip c = capture(dir, "q" + q, s -> {
                s.source = "test-noise"; s.resolution = 1080; s.fps = 60;
                s.quality = quality; s.codec = "h264";
            });
            String name = "1080p60 " + new String[]{"Small", "Balanced", "Best"}[q - 1] + ", worst case (H.264)";
            // The ceiling is the video cap that liveCapBits returns for these settings plus a
            // fixed 320_000 bit/s.
            long cap = Ffmpeg.liveCapBits("libx264", q, 60, 1920, 1080) + 320_000;
            row(name, c, cap);
            // Bits per second times 60 over 8_000_000 gives MB/min, and 1.12 allows a 12%
            // overshoot: a cap of 8_000_000 bit/s means 60 MB/min, so the limit is 67.2.
            check(mbPerMin(c) <= cap * 60L / 8_000_000.0 * 1.12, name + " stays under its ceiling");
            // The Balanced clip is kept as the baseline for the calm-scene check and as the export
            // source.
            if (q == 2) worst1080 = c;
        }

        // ── busy and calm scenes for comparison ──
        Clip busy = capture(dir, "busy", s -> {
            s.source = "test"; s.resolution = 1080; s.fps = 60; s.quality = 2; s.codec = "h264";
        });
        row("1080p60 Balanced, busy scene (H.264)", busy,
                Ffmpeg.liveCapBits("libx264", 2, 60, 1920, 1080) + 320_000);
        calm1080 = capture(dir, "calm", s -> {
            s.source = "test-calm"; s.resolution = 1080; s.fps = 60; s.quality = 2; s.codec = "h264";
        });
        row("1080p60 Balanced, calm scene (H.264)", calm1080,
                Ffmpeg.liveCapBits("libx264", 2, 60, 1920, 1080) + 320_000);
        // Passes only if the calm clip costs under half the MB/min of the Balanced noise clip.
        check(mbPerMin(calm1080) < mbPerMin(worst1080) * 0.5,
                "a calm scene costs far less than the ceiling (only busy footage reaches it)");

        // ── HEVC against H.264, where an HEVC encoder works ──
        if (!Ffmpeg.workingEncoders("hevc").isEmpty()) {
            Clip h264 = capture(dir, "h264-1080", s -> { s.source = "test-noise"; s.resolution = 1080; s.fps = 30;
                s.quality = 2; s.codec = "h264"; s.recordMic = false; });
            Clip hevc = capture(dir, "hevc-1080", s -> { s.source = "test-noise"; s.resolution = 1080; s.fps = 30;
                s.quality = 2; s.codec = "hevc"; s.recordMic = false; });
            row("1080p30 Balanced, worst case (H.264)", h264, Ffmpeg.liveCapBits("libx264", 2, 30, 1920, 1080) + 160_000);
            row("1080p30 Balanced, worst case (HEVC)", hevc, Ffmpeg.liveCapBits("libx265", 2, 30, 1920, 1080) + 160_000);
            // Compares whole file sizes: HEVC has to be at least 25% smaller.
            check(hevc.size < h264.size * 0.75,
                    String.format("HEVC clip is %.0f%% smaller than H.264", 100 - 100.0 * hevc.size / h264.size));
        }

        // ── export presets stay under their ceilings ──
        var s = new Settings();
        s.clipsFolder = dir.resolve("q2").resolve("clips").toString();
        var lib = new Library(s);
        lib.load();
        // worst1080 was saved into the "q2" library by capture(), so a fresh Library over that
        // folder can find it by id.
        Clip src = lib.get(worst1080.id);
        for (var p : new Exporter.Preset[]{
                Exporter.Preset.SOURCE, Exporter.Preset.YOUTUBE,
                Exporter.Preset.DISCORD}) {
            var o = new Exporter.Options(); o.preset = p;
            Path out = Exporter.outputFor(lib, src, p);
            Exporter.export(src.path(lib.root()), src,
                    EditSpec.whole(src.duration), o, out, null, null);
            Clip e = lib.addNew(out, Clip.Kind.EXPORT, p.label, null, null, null);
            // For Discord the cap is 80_000_000 bits spread over the clip, which is 10 MB; for 15
            // s that is about 5_333_333 bit/s. The other presets use a fixed 18_854_400 bit/s,
            // which is 141.4 MB/min.
            long cap = p == Exporter.Preset.DISCORD
                    ? (long) (80_000_000.0 / src.duration) : 18_854_400L;
            row("export " + p.label + ", worst case", e, cap);
            // Discord is checked on total bytes, while the other presets use the same 12% MB/min
            // tolerance as the captures.
            check(p == Exporter.Preset.DISCORD ? e.size <= 10_000_000
                            : mbPerMin(e) <= cap * 60L / 8_000_000.0 * 1.12,
                    "export " + p.label + " stays under its ceiling");
        }

        // ── Shrink either saves space or leaves an already-compact clip alone ──
        var cs = new Settings();
        cs.clipsFolder = dir.resolve("calm").resolve("clips").toString();
        var clib = new Library(cs);
        clib.load();
        Clip calm = clib.get(calm1080.id);
        long before = calm.size;
        Path tmp = clib.metaDir().resolve("shrink.mp4");
        // A null result means Shrink made no file, and that case counts as a pass.
        Path out = Exporter.shrink(calm.path(clib.root()), calm, tmp, null, null);
        if (out != null) {
            long saved = clib.replaceFile(calm, out);
            row("ordinary clip after Shrink", calm, 0);
            // The row and this check read calm after replaceFile. Two audio tracks are expected
            // because capture() turns on both system audio and mic.
            check(saved > 0 && Math.abs(calm.duration - calm1080.duration) < 0.2 && calm.audioTracks == 2,
                    String.format("Shrink saved %.0f%% and kept the length and both audio tracks", 100.0 * saved / before));
        } else check(true, "Shrink correctly left an already-compact clip alone");

        System.out.println(); System.out.print(table); System.out.println();
        System.out.println(failures.isEmpty() ? "ALL " + passed + " SIZE CHECKS PASSED"
                : failures.size() + " FAILED, " + passed + " passed");
        return failures.isEmpty() ? 0 : 1;
    }

    /**
     * The last column halves the per-minute figure to give a 30 s clip, and a capBits of 0 prints
     * "-" as the ceiling.
     */
    private void row(String name, Clip c, long capBits) {
        table.append(String.format("  %-44s %10.1f %10s %10.1f%n",
                name, mbPerMin(c), capBits > 0 ? String.format("%.0f", capBits * 60L / 8_000_000.0) : "-",
                mbPerMin(c) / 2.0));
    }

    /** Records with a 20-second replay buffer under the given settings and saves a 15-second replay. */
    private Clip capture(Path dir, String name,
                         Consumer<Settings> setup) throws Exception {
        var s = new Settings();
        s.clipsFolder = dir.resolve(name).resolve("clips").toString();
        s.replaySeconds = 20; s.recordSystemAudio = true; s.recordMic = true;
        // The defaults are set before setup runs, so a caller can override them, as the HEVC
        // captures do with recordMic.
        setup.accept(s);
        var lib = new Library(s);
        lib.load();
        var engine = new CaptureEngine(s, lib);
        engine.start();
        long t0 = System.currentTimeMillis();
        while (!engine.isLive() && System.currentTimeMillis() - t0 < 30_000) Thread.sleep(200);
        // 17 s covers the 15 s being saved, with some margin.
        Thread.sleep(17_000);                 // let the buffer fill, then save 15 s
        Clip c = engine.saveReplay(15, name, "Test");
        // The engine is shut down before the library it writes to.
        engine.shutdown();
        lib.shutdown();
        return c;
    }
}
