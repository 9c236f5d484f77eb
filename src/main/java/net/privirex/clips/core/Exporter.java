/*
 * Builds ffmpeg argument lists for clip exports, montages and library shrinking, and draws the
 * transparent PNGs (titles, captions, watermarks) those exports lay over the video. export picks
 * one of three paths: a stream-copy quickTrim, a single constant-quality encode, or a size-budget
 * loop that calls twoPass and retries at a lower bitrate. Every re-encode goes through buildArgs,
 * which gets the output size from outputSize and region, adds extra inputs in a fixed order, and
 * writes a filter graph whose input indices must follow that same order. The only shared state is
 * the lazily loaded titleFont, read through a synchronized accessor. Temporary directories are
 * removed by deleteTree in finally blocks, and temporary PNGs are marked for deletion when the JVM
 * exits.
 */
package net.privirex.clips.core;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Renders a clip into a delivery file. Each {@link Preset} is a target
 * format:
 *
 * <ul>
 *   <li><b>Quick trim</b> — QUICK_TRIM stream-copies the segments without
 *       re-encoding.</li>
 *   <li><b>Size control</b> — when a size limit applies, the bitrate is
 *       derived from the budget, the clip is encoded, and if the real output
 *       overshoots the bitrate is scaled down by the overshoot (max 4 tries).</li>
 *   <li><b>Encoder quality</b> — hardware encoders get quality-oriented rate
 *       control flags; when a size budget is in play, libx264 two-pass is
 *       preferred when available.</li>
 *   <li><b>VOD compression</b> — {@link #shrink} re-encodes a recording
 *       (HEVC when available) to keep the library lean.</li>
 * </ul>
 */
public final class Exporter {
    /**
     * Set on the first call to titleFont() and reused after that; no other method reads or writes
     * it.
     */
    private static Font titleFont;

    /**
     * height caps the output's short side (for GIF it caps the width), fps caps the frame rate,
     * targetMb is a megabyte budget, and a 0 in any of them means no cap or no budget. ext becomes
     * the file extension in outputFor.
     */
    public enum Preset {
        QUICK_TRIM("Quick trim", "Instant, no re-encode. Cuts on the nearest second.", 0, 0, 0, "mp4"),
        SOURCE("Source quality", "Full resolution and frame rate, high bitrate MP4.", 0, 0, 0, "mp4"),
        DISCORD("Discord (10 MB)", "Fits Discord's free upload limit. Shrinks resolution if it has to.", 1080, 60, 10, "mp4"),
        DISCORD_NITRO("Discord Nitro (50 MB)", "Fits Nitro Basic's limit at the best quality that fits.", 1080, 60, 50, "mp4"),
        YOUTUBE("YouTube 1080p60", "1080p, 60 fps, high bitrate. Great for uploads.", 1080, 60, 0, "mp4"),
        SHORTS("TikTok / Shorts / Reels", "Vertical 1080×1920, 60 fps. Uses your crop or a blurred background.", 1080, 60, 0, "mp4"),
        GIF("GIF", "480 px wide, 15 fps, optimised palette.", 480, 15, 0, "gif");

        public final String label, description, ext;
        public final int height, fps;
        public final double targetMb;
        /**
         * QUICK_TRIM and SOURCE pass 0 for all three limits, so outputSize and buildArgs leave
         * resolution and frame rate as the source has them unless Options overrides them.
         */
        Preset(String label, String description, int height, int fps, double targetMb, String ext) {
            this.label = label; this.description = description;
            this.height = height; this.fps = fps; this.targetMb = targetMb; this.ext = ext;
        }
        @Override public String toString() { return label; }
    }

    /**
     * Per-export overrides, all optional: {@code maxHeight} / {@code fps} of
     * 0 keep the preset default, {@code targetMb} is a megabyte budget
     * (0 keeps the preset's), {@code gpu} prefers a hardware encoder over
     * libx264.
     */
    public static final class Options {
        /**
         * Defaults to SOURCE, so an Options used without changes gives a full-resolution,
         * constant-quality encode with no size budget.
         */
        public Preset preset = Preset.SOURCE;
        public int maxHeight;
        public int fps;
        public double targetMb;
        /**
         * Only matters when no size budget applies: pickEncoder returns libx264 for any
         * size-targeted encode whenever libx264 works.
         */
        public boolean gpu = true;
        /**
         * When null, buildArgs adds no watermark input and no watermark overlay.
         */
        public Watermark watermark;
    }

    /** A logo/watermark stamped into the export. */
    public record Watermark(String text, String image, String position, double size, double opacity, double margin) {
        /** Built from the app settings, or null when the watermark is off. */
        public static Watermark from(Settings s) {
            // A watermark needs the setting switched on and either text or an image path that is
            // not blank; otherwise callers get null and nothing is stamped.
            if (!s.watermarkEnabled) return null;
            if ((s.watermarkText == null || s.watermarkText.isBlank())
                    && (s.watermarkImage == null || s.watermarkImage.isBlank())) return null;
            return new Watermark(s.watermarkText, s.watermarkImage, s.watermarkPosition,
                    s.watermarkSize, s.watermarkOpacity, s.watermarkMargin);
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private Exporter() {}

    /**
     * w and h are the crop size in source pixels, and x and y are its top-left corner.
     */
    record Region(int w, int h, int x, int y) {}

    // ----------------------------------------------------------- entry point

    /** Export a clip with an edit plan. Returns the written file. */
    public static Path export(Path src, Clip clip, EditSpec edit, Options o, Path out,
                              DoubleConsumer progress, Ffmpeg.Job job) throws IOException {
        // Creates the output folder first, because ffmpeg will not create missing parent
        // directories.
        Files.createDirectories(out.getParent());
        if (o.preset == Preset.QUICK_TRIM) {
            quickTrim(src, edit, out, progress, job);
            return out;
        }
        // dur is the length after cuts and speed changes. It drives the progress scale, the
        // bitrate budget and the timing of fades and overlays.
        double dur = edit.outputDuration();
        if (dur <= 0.05) throw new IOException("Nothing to export: every part of the clip was cut out.");
        // An override in Options wins over the preset's budget. A non-positive result means there
        // is no size promise.
        double target = o.targetMb > 0 ? o.targetMb : o.preset.targetMb;
        if (target <= 0 || o.preset == Preset.GIF) {
            // Constant quality; no size promise. GIFs can't be size-targeted.
            Ffmpeg.run(buildArgs(src, clip, edit, o, out, -1, 0, null), dur, progress, job);
            return out;
        }
        // Megabytes here are decimal: a 10 MB budget becomes 10,000,000 bytes.
        long limit = (long) (target * 1000 * 1000);
        double factor = 0.93; // aim a touch under so VBR overshoot still fits
        // Up to four encodes. After the fourth, the last output is returned whatever its size.
        for (int attempt = 0; attempt < 4; attempt++) {
            boolean hasAudio = clip.hasAudio && !edit.mute;
            // Audio gets a fixed slice of the budget (96 kbps at 10 MB or less, 128 kbps above),
            // and video gets the rest, never below 80 kbps.
            double audioKbps = hasAudio ? (target <= 10 ? 96 : 128) : 0;
            // Worked example: a 10 MB budget over 30 s with factor 0.93 gives 10,000,000 × 8 ×
            // 0.93 / 30 / 1000 = 2480 kbps in total, so with audio the video gets 2480 − 96 = 2384
            // kbps.
            double totalKbps = limit * 8.0 * factor / dur / 1000.0;
            double videoKbps = Math.max(80, totalKbps - audioKbps);
            // Copied into an effectively final local so the lambda below can capture it. Each
            // retry starts the progress bar 10% further along: on attempt 2, p maps to 0.2 + p ×
            // 0.8, capped at 0.99 until the size check passes.
            int tries = attempt;
            DoubleConsumer prog = progress == null ? null
                    : p -> progress.accept(Math.min(0.99, (tries * 0.10 + p * (1 - tries * 0.10))));
            twoPass(src, clip, edit, o, out, videoKbps, (int) audioKbps, dur, prog, job);
            if (Files.size(out) <= limit) {
                if (progress != null) progress.accept(1.0);
                return out;
            }
            // Overshot (VBR peaks). Shrink the average bitrate by how far over we were.
            factor *= 0.88 * limit / Files.size(out);
        }
        return out;
    }

    // ------------------------------------------------------------ quick trim

    /** Cut segments without re-encoding. */
    private static void quickTrim(Path src, EditSpec edit, Path out, DoubleConsumer progress,
                                  Ffmpeg.Job job) throws IOException {
        // Holds one stream-copied file per segment. The finally block deletes the whole directory,
        // even when a cut fails.
        Path tmpDir = Files.createTempDirectory("evadeclips-trim");
        try {
            List<Path> parts = new ArrayList<>();
            int i = 0;
            for (EditSpec.Segment s : edit.segments) {
                Path part = tmpDir.resolve("part" + (i++) + ".mp4");
                // -ss is placed before -i, so ffmpeg seeks the input, and with -c copy each cut
                // starts at a keyframe rather than the exact time. The trailing ? in each -map
                // lets sources with no video or no audio still copy. make_zero shifts each part's
                // timestamps to start at zero so the parts join cleanly.
                Ffmpeg.run(List.of("-ss", Library.fmt(s.start), "-i", src.toString(),
                        "-t", Library.fmt(s.length()), "-map", "0:v:0?", "-map", "0:a?",
                        "-c", "copy", "-avoid_negative_ts", "make_zero", part.toString()),
                        -1, null, job);
                parts.add(part);
                // Segments share the bar in equal steps, and one extra step is kept back for the
                // final join. With 3 segments the bar moves 0.25, 0.5, 0.75, then 1.
                if (progress != null) progress.accept((double) i / (edit.segments.size() + 1));
            }
            // A single part is just remuxed with +faststart. Several parts go through the concat
            // demuxer.
            if (parts.size() == 1) {
                Ffmpeg.run(List.of("-i", parts.get(0).toString(), "-c", "copy",
                        "-movflags", "+faststart", out.toString()), -1, null, job);
            } else {
                Path list = tmpDir.resolve("list.txt");
                StringBuilder sb = new StringBuilder();
                for (Path p : parts) {
                    // Each path goes inside single quotes in the concat list, so any quote in the
                    // path is rewritten as '\'' (close, escaped quote, reopen).
                    sb.append("file '").append(p.toString().replace("'", "'\\''")).append("'\n");
                }
                Files.writeString(list, sb.toString());
                // -safe 0 lets the concat demuxer accept the absolute temp paths written in the
                // list.
                Ffmpeg.run(List.of("-f", "concat", "-safe", "0", "-i", list.toString(),
                        "-c", "copy", "-movflags", "+faststart", out.toString()), -1, null, job);
            }
            if (progress != null) progress.accept(1);
        } finally {
            deleteTree(tmpDir);
        }
    }

    /**
     * Bitrate-targeted encode. Uses libx264 two-pass when libx264 works,
     * otherwise a single pass at the target bitrate.
     */
    private static void twoPass(Path src, Clip clip, EditSpec edit, Options o, Path out,
                                double vKbps, int aKbps, double dur,
                                DoubleConsumer progress, Ffmpeg.Job job) throws IOException {
        // Without a working libx264, the encode is a single pass at the target bitrate, using
        // whatever encoder pickEncoder chooses.
        boolean x264 = Ffmpeg.workingEncoders().contains("libx264");
        if (!x264) {
            Ffmpeg.run(buildArgs(src, clip, edit, o, out, vKbps, aKbps, null), dur, progress, job);
            return;
        }
        Path tmpDir = Files.createTempDirectory("evadeclips-2pass");
        try {
            // Both passes are given this same log prefix, so pass 2 reads the statistics pass 1
            // wrote.
            String log = tmpDir.resolve("pass").toString();
            // Pass 1: analysis only, output discarded.
            List<String> p1 = buildArgs(src, clip, edit, o, Path.of(Ffmpeg.WINDOWS ? "NUL" : "/dev/null"),
                    vKbps, aKbps, new String[]{"1", log});
            // Pass 1 fills the first 35% of the progress bar and pass 2 the remaining 65%.
            Ffmpeg.run(p1, dur, progress == null ? null : p -> progress.accept(p * 0.35), job);
            List<String> p2 = buildArgs(src, clip, edit, o, out, vKbps, aKbps, new String[]{"2", log});
            Ffmpeg.run(p2, dur, progress == null ? null : p -> progress.accept(0.35 + p * 0.65), job);
        } finally {
            deleteTree(tmpDir);
        }
    }

    /** Width/height ratio for an aspect setting; anything else keeps the source's. */
    static double aspectRatio(String aspect, int w, int h) {
        // An unknown setting, including "original", keeps the source ratio w/h. The switch throws
        // if aspect is null.
        return switch (aspect) {
            case "16:9" -> 16 / 9.0;
            case "9:16" -> 9 / 16.0;
            case "1:1" -> 1;
            case "4:5" -> 4 / 5.0;
            default -> w / (double) h;
        };
    }

    /**
     * Takes the largest window of the target aspect that fits in the source, shrinks it by zoom
     * (zoom below 1 counts as 1), slides it horizontally by cropX, and always centres it
     * vertically. Example: 1920×1080 at 9:16 gives 1080 high by 607.5 wide, rounded by even to
     * 608; with cropX 0.5, x = (1920 − 608) × 0.5 = 656 and y = 0.
     */
    static Region region(int w, int h, EditSpec e) {
        double r = aspectRatio(e.aspect, w, h);
        double sr = w / (double) h;
        double rw, rh;
        // A target narrower than the source keeps the full height; a wider or equal one keeps the
        // full width.
        if (r < sr) { rh = h; rw = h * r; } else { rw = w; rh = w / r; }
        rw /= Math.max(1, e.zoom);
        rh /= Math.max(1, e.zoom);
        int cw = even(rw), ch = even(rh);
        int x = (int) Math.round((w - cw) * clamp(e.cropX));
        int y = (int) Math.round((h - ch) / 2.0);
        return new Region(cw, ch, x, y);
    }

    /** Output dimensions of an export, fully resolved. */
    public static int[] outputSize(Clip clip, EditSpec e, Options o) {
        // Zero or unknown source dimensions fall back to 1920×1080 so the arithmetic below never
        // divides by zero.
        int w = clip.width > 0 ? clip.width : 1920;
        int h = clip.height > 0 ? clip.height : 1080;
        Preset p = o.preset;
        // Shorts with the aspect left at "original" are forced to 9:16 and to the blurred-fill
        // layout. This condition must match the blur test in buildArgs so the size here matches
        // the filter graph built there.
        double r = aspectRatio((p == Preset.SHORTS && e.aspect.equals("original")) ? "9:16" : e.aspect, w, h);
        boolean blur = (e.fitMode.equals("blur") && !e.aspect.equals("original"))
                || (p == Preset.SHORTS && e.aspect.equals("original"));
        int ow, oh;
        if (blur) {
            // Blurred-background fit: the source's short side becomes the
            // output's short side.
            if (r < 1.0) { ow = Math.min(w, h); oh = (int) (ow / r); }
            else { oh = Math.min(w, h); ow = (int) (oh * r); }
        } else {
            Region rg = region(w, h, e);
            ow = rg.w; oh = rg.h;
        }
        // Shorts are fixed at 1080 on the short side; GIF shrinks to width;
        // everything else down-scales by the short side only.
        if (p == Preset.SHORTS) {
            // Shorts ignore maxHeight: the short side is always 1080, so 9:16 becomes 1080×1920.
            if (r < 1.0) { ow = 1080; oh = (int) Math.round(1080 / r); }
            else { oh = 1080; ow = (int) Math.round(1080 * r); }
        } else {
            int cap = o.maxHeight > 0 ? o.maxHeight : p.height;
            if (p == Preset.GIF) {
                // GIF caps the width only. Example: 1920×1080 with a cap of 480 becomes 480 ×
                // round(1080 × 480 / 1920) = 480×270.
                if (ow > cap) { oh = (int) Math.round((double) (oh * cap) / ow); ow = cap; }
            } else if (cap > 0) {
                int shortSide = Math.min(ow, oh);
                // Only downscales. Example: 2560×1440 with a 1080 cap gives k = 0.75, so
                // 1920×1080. A source already under the cap keeps its size.
                if (shortSide > cap) {
                    double k = cap / (double) shortSide;
                    ow = (int) Math.round(ow * k);
                    oh = (int) Math.round(oh * k);
                }
            }
        }
        // Both sides are rounded to even numbers because yuv420p chroma subsampling needs them.
        return new int[]{even(ow), even(oh)};
    }

    static List<String> buildArgs(Path src, Clip clip, EditSpec e, Options o, Path out,
                               double videoKbps, int audioKbps, String[] pass) throws IOException {
        int w = clip.width > 0 ? clip.width : 1920;
        int h = clip.height > 0 ? clip.height : 1080;
        Preset p = o.preset;
        // GIF output never carries audio, whatever the clip has.
        boolean audio = clip.hasAudio && !e.mute && p != Preset.GIF;
        double dur = e.outputDuration();
        int[] size = outputSize(clip, e, o);
        int ow = size[0], oh = size[1];
        // Frame rate: the smaller of the preset's cap and the source rate.
        // The source is snapped to a standard rate so capture jitter (59.94)
        // lands on 60.
        int srcFps = snapFps(clip.fps);
        // Options.fps wins outright. Otherwise the preset rate is capped at the snapped source
        // rate, and 0 adds no fps filter further down.
        int fps = o.fps > 0 ? o.fps
                : p.fps > 0 ? Math.min(p.fps, srcFps)
                : 0; // presets without a rate follow the source
        if (videoKbps > 0) {
            // On a size budget, keep at least ~0.045 bits per pixel: step the
            // resolution down (720/540/360) before the encode falls apart.
            int outFps = fps > 0 ? fps : srcFps;
            // Example: 2384 kbps at 1920×1080×60 is 0.019 bpp, so the loop steps down to 1280×720
            // (0.043), then 960×540 (0.077), and stops there.
            double bpp = videoKbps * 1000.0 / ((double) ow * oh * outFps);
            while (bpp < 0.045 && Math.min(ow, oh) > 360) {
                // Each step goes to the next rung of 720, 540 or 360 on the short side. The loop
                // stops once the short side is 360 or less.
                double k = (Math.min(ow, oh) > 720 ? 720.0 : Math.min(ow, oh) > 540 ? 540.0 : 360.0)
                        / Math.min(ow, oh);
                ow = even(ow * k); oh = even(oh * k);
                bpp = videoKbps * 1000.0 / ((double) ow * oh * outFps);
            }
            // Frame rate is only lowered, to 30, once resolution can go no lower. This may leave
            // the size computed by outputSize larger than the one used here, which is why ow and
            // oh are local copies.
            if (bpp < 0.045 && outFps > 30) fps = 30; // last resort on frame rate
        }

        // Input 0 is always the source. Extra inputs are then added in a fixed order: title,
        // captions, overlays, watermark. The filter graph below counts input indices in that same
        // order, so the two must change together.
        List<String> args = new ArrayList<>(List.of("-i", src.toString()));
        boolean hasTitle = !e.titleText.isBlank() && p != Preset.GIF;
        if (hasTitle) {
            // Pre-rendered title PNG looped as a second video input.
            Path png = Files.createTempFile("evadeclips-title", ".png");
            // Temp PNGs are removed only when the JVM exits, so each export leaves its images on
            // disk until then.
            png.toFile().deleteOnExit();
            ImageIO.write(renderTitle(e.titleText, e.titlePosition, ow, oh), "png", png.toFile());
            // -loop 1 turns the still PNG into a stream, and -t limits it to the output duration
            // so it cannot run forever.
            args.addAll(List.of("-loop", "1", "-framerate", "30", "-t", Library.fmt(dur), "-i", png.toString()));
        }
        // Captions: each is another video input; they're enabled for their
        // time window at compositing further down.
        List<double[]> capTimes = new ArrayList<>();
        for (EditSpec.Caption c : e.captions) {
            if (c.text == null || c.text.isBlank()) continue;
            // Caption times are in source time, so they are mapped into output time. Captions that
            // end up shorter than 0.05 s (for example, inside a cut) are skipped and take no input
            // index.
            double os = e.toOutput(c.start), oe = e.toOutput(c.end);
            if (oe - os < 0.05) continue;
            Path png = Files.createTempFile("evadeclips-caption", ".png");
            png.toFile().deleteOnExit();
            ImageIO.write(renderCaption(c.text, c.position, c.style, ow, oh), "png", png.toFile());
            args.addAll(List.of("-loop", "1", "-framerate", "30", "-t", Library.fmt(dur), "-i", png.toString()));
            capTimes.add(new double[]{os, oe});
        }
        // Overlays: clip inputs trimmed to their in-point and length. Ones
        // with sound feed the final audio mix, so each file is probed for an
        // audio stream first.
        List<double[]> ovTimes = new ArrayList<>();
        List<EditSpec.Overlay> ovs = new ArrayList<>();
        List<Boolean> ovAudio = new ArrayList<>();
        for (EditSpec.Overlay ov : e.overlays) {
            if (ov.file == null || ov.file.isBlank() || !Files.exists(Path.of(ov.file))) continue;
            double os = e.toOutput(ov.start);
            // An overlay's length is clamped so it never runs past the end of the output. A length
            // of 0 or less means "until the end".
            double len = Math.min(ov.length > 0 ? ov.length : dur, dur - os);
            if (len < 0.05) continue;
            boolean hasAudio = false;
            // A probe failure counts as no audio, so an unreadable overlay still adds video.
            try { hasAudio = Ffmpeg.probe(Path.of(ov.file)).hasAudio(); } catch (IOException ignored) {}
            // -ss and -t come before -i, so they act as input options: the overlay file is read
            // from its in-point for len seconds.
            args.addAll(List.of("-ss", Library.fmt(ov.inPoint), "-t", Library.fmt(len), "-i", ov.file));
            ovTimes.add(new double[]{os, os + len});
            ovs.add(ov);
            // Overlay sound is used only when the file has audio, the overlay asks for it, and the
            // export itself has audio.
            ovAudio.add(hasAudio && ov.audio && audio);
        }
        // Watermark: a PNG rendered with Java2D, looped as a video input.
        if (o.watermark != null) {
            Path png = Files.createTempFile("evadeclips-watermark", ".png");
            png.toFile().deleteOnExit();
            ImageIO.write(renderWatermark(o.watermark, ow, oh), "png", png.toFile());
            args.addAll(List.of("-loop", "1", "-framerate", "30", "-t", Library.fmt(dur), "-i", png.toString()));
        }

        StringBuilder fc = new StringBuilder();
        int n = e.segments.size();
        // With several audio tracks the tracks are mixed ONCE and split, so
        // every segment cuts the same mix.
        String[] aSrc = new String[n];
        if (audio && clip.audioTracks >= 2) {
            // trackMix output has no label of its own, so the asplit or [as0] appended next names
            // it.
            fc.append(trackMix(clip, e, 0, "mixed"));
            if (n > 1) {
                fc.append(",asplit=").append(n);
                for (int i = 0; i < n; i++) { fc.append("[as").append(i).append("]"); aSrc[i] = "[as" + i + "]"; }
            } else {
                fc.append("[as0]"); aSrc[0] = "[as0]";
            }
            fc.append(";");
        } else {
            // With one track or no mixing, every segment reads the source's first audio stream
            // directly.
            Arrays.fill(aSrc, "[0:a:0]");
        }
        for (int i = 0; i < n; i++) {
            EditSpec.Segment s = e.segments.get(i);
            // Each segment is cut on source time, then its timestamps are divided by the speed. A
            // speed of 2 halves the segment's output length.
            fc.append("[0:v]trim=start=").append(Library.fmt(s.start))
              .append(":end=").append(Library.fmt(s.end)).append(",setpts=(PTS-STARTPTS)/")
              .append(Library.fmt(s.speed)).append("[v").append(i).append("];");
            if (audio) {
                fc.append(aSrc[i]).append("atrim=start=")
                  .append(Library.fmt(s.start)).append(":end=").append(Library.fmt(s.end))
                  .append(",asetpts=PTS-STARTPTS").append(atempo(s.speed)).append("[a").append(i).append("];");
            }
        }
        // concat needs each segment's video and audio pads interleaved in order: [v0][a0][v1][a1]…
        for (int i = 0; i < n; i++) fc.append("[v").append(i).append("]").append(audio ? "[a" + i + "]" : "");
        fc.append("concat=n=").append(n).append(":v=1:a=").append(audio ? 1 : 0).append("[vc]")
          .append(audio ? "[ac]" : "").append(";");

        boolean blur = (e.fitMode.equals("blur") && !e.aspect.equals("original"))
                || (p == Preset.SHORTS && e.aspect.equals("original"));
        // The blur path applies zoom as a separate crop before fitting. The non-blur path builds
        // zoom into region instead.
        String zoomCrop = zoomCrop(w, h, e);
        String fx;
        if (blur) {
            // Fit whole frame against a blurred, dimmed fill of itself, at the
            // already-resolved output size.
            fc.append("[vc]").append(zoomCrop.isEmpty() ? "null" : zoomCrop).append(",split[fg0][bg0];")
              .append("[bg0]scale=").append(ow).append(":").append(oh)
              .append(":force_original_aspect_ratio=increase,crop=").append(ow).append(":").append(oh)
              .append(",boxblur=20:2,eq=brightness=-0.08[bg];")
              .append("[fg0]scale=").append(ow).append(":").append(oh)
              .append(":force_original_aspect_ratio=decrease[fg];")
              .append("[bg][fg]overlay=(W-w)/2:(H-h)/2");
        } else {
            Region r = region(w, h, e);
            fc.append("[vc]");
            // Crops only when the region differs from the full frame, then scales to the output
            // size.
            if (r.w != w || r.h != h) fc.append("crop=").append(r.w).append(":").append(r.h).append(":")
                    .append(r.x).append(":").append(r.y).append(",");
            fc.append("scale=").append(ow).append(":").append(oh).append(":flags=lanczos");
        }
        if (fps > 0) fc.append(",fps=").append(fps);
        // setsar=1 sets square pixels, so players do not stretch the output after scaling.
        fc.append(",setsar=1");

        if (e.fadeIn > 0) fc.append(",fade=t=in:st=0:d=").append(Library.fmt(e.fadeIn));
        // The fade-out starts dur − fadeOut seconds in. It is clamped at 0 when the fade is longer
        // than the clip.
        if (e.fadeOut > 0) fc.append(",fade=t=out:st=").append(Library.fmt(Math.max(0, dur - e.fadeOut)))
                .append(":d=").append(Library.fmt(e.fadeOut));
        fx = effectFilter(e.effect);
        if (!fx.isEmpty()) {
            fc.append(",").append(fx);
        }
        fc.append("[base]"); // label the post-effect base; everything below chains from it

        // Title card: fades in, and fades out after titleSeconds (0 = whole clip).
        String cur = "[base]";
        // Input 1 is the first extra input. It is incremented in the same order the inputs were
        // added above.
        int input = 1;
        if (hasTitle) {
            fc.append(";[").append(input).append(":v]format=rgba");
            // Example: titleSeconds 3 gives a 0.4 s alpha fade-out starting at 2.6 s. With 0 the
            // title stays for the whole clip, since its PNG input lasts dur.
            double ts = e.titleSeconds > 0 ? Math.min(e.titleSeconds, dur) : dur;
            if (e.titleSeconds > 0) {
                fc.append(",fade=t=out:st=").append(Library.fmt(Math.max(0, ts - 0.4))).append(":d=0.4:alpha=1");
            }
            fc.append(",fade=t=in:st=0:d=0.3:alpha=1[title];")
              .append(cur).append("[title]overlay=0:0:eof_action=pass[b0]");
            cur = "[b0]";
            input++;
        }
        // Captions: each PNG turns on for its own output-time window.
        for (int k = 0; k < capTimes.size(); k++) {
            double[] t = capTimes.get(k);
            // enable=between(t,start,end) shows the caption only within its output-time window.
            // The PNG input itself runs for the whole duration.
            fc.append(";[").append(input).append(":v]format=rgba[cap").append(k).append("];")
              .append(cur).append("[cap").append(k).append("]overlay=0:0:eof_action=pass:enable='between(t,")
              .append(Library.fmt(t[0])).append(",").append(Library.fmt(t[1])).append(")'[c").append(k).append("]");
            cur = "[c" + k + "]";
            input++;
        }
        // Overlays: scaled to a fraction of output width, opacity baked into
        // the alpha, time-shifted to their window and gated by enable=,
        // centred at x/y.
        List<String> ovAudioLabels = new ArrayList<>();
        for (int k = 0; k < ovs.size(); k++) {
            EditSpec.Overlay ov = ovs.get(k);
            double[] t = ovTimes.get(k);
            // The overlay width is a fraction of the output width, clamped to 5%–100% and made
            // even. Height -2 keeps the aspect ratio with an even height.
            int vw = even(ow * Math.max(0.05, Math.min(1.0, ov.scale)));
            fc.append(";[").append(input).append(":v]scale=").append(vw).append(":-2,fps=")
              .append(fps > 0 ? fps : srcFps).append(",format=rgba");
            if (ov.opacity < 0.999) {
                // Opacity is multiplied into the alpha channel. Values at or above 0.999 skip the
                // filter altogether.
                fc.append(",colorchannelmixer=aa=").append(Library.fmt(Math.max(0, ov.opacity)));
            }
            // Timestamps are shifted by the window start so the overlay's first frame appears at
            // t[0] rather than at zero.
            fc.append(",setpts=PTS-STARTPTS+").append(Library.fmt(t[0])).append("/TB[ov").append(k).append("];")
              .append(cur).append("[ov").append(k).append("]overlay=x='(W*").append(Library.fmt(ov.x))
              .append(")-w/2':y='(H*").append(Library.fmt(ov.y)).append(")-h/2':eof_action=pass:enable='between(t,")
              .append(Library.fmt(t[0])).append(",").append(Library.fmt(t[1])).append(")'[o").append(k).append("]");
            cur = "[o" + k + "]";
            if (ovAudio.get(k)) {
                long ms = Math.round(t[0] * 1000); // delay to its timeline window
                // The audio is brought to 48 kHz stereo, then delayed by the window start on both
                // channels. Example: a start of 2.5 s gives adelay=2500|2500.
                fc.append(";[").append(input).append(":a]aresample=48000,aformat=channel_layouts=stereo,volume=")
                  .append(Library.fmt(ov.volume)).append(",adelay=").append(ms).append("|").append(ms)
                  .append("[oa").append(k).append("]");
                ovAudioLabels.add("[oa" + k + "]");
            }
            input++;
        }
        // Watermark is composited LAST — over captions, title and overlays.
        if (o.watermark != null) {
            // Added after everything else, so the watermark sits on top of the title, captions and
            // overlays.
            fc.append(";[").append(input).append(":v]format=rgba[wm];")
              .append(cur).append("[wm]overlay=0:0:eof_action=pass[wmo]");
            cur = "[wmo]";
            input++;
        }
        // The last label in the chain feeds the final format step below.
        fc.append(";").append(cur);

        if (p == Preset.GIF) {
            // The frame is split so one copy generates a palette (up to 200 colours, weighted by
            // changed pixels) and the other is mapped through it with Bayer dithering.
            fc.append("split[g0][g1];[g0]palettegen=stats_mode=diff:max_colors=200[pal];")
              .append("[g1][pal]paletteuse=dither=bayer:bayer_scale=4:diff_mode=rectangle[vout]");
        } else {
            fc.append("format=yuv420p[vout]");
        }
        if (audio) {
            // The clip volume and the fades apply to the main audio only. Overlay audio keeps its
            // own volume.
            fc.append(";[ac]volume=").append(Library.fmt(e.volume));
            if (e.fadeIn > 0) fc.append(",afade=t=in:st=0:d=").append(Library.fmt(e.fadeIn));
            if (e.fadeOut > 0) fc.append(",afade=t=out:st=").append(Library.fmt(Math.max(0, dur - e.fadeOut)))
                    .append(":d=").append(Library.fmt(e.fadeOut));
            if (ovAudioLabels.isEmpty()) {
                fc.append("[aout]");
            } else {
                // Overlay audio is mixed onto the clip's audio; duration=first
                // keeps the clip's length.
                fc.append("[amain];[amain]").append(String.join("", ovAudioLabels))
                  .append("amix=inputs=").append(1 + ovAudioLabels.size())
                  .append(":duration=first:normalize=0[aout]");
            }
        }

        args.addAll(List.of("-filter_complex", fc.toString(), "-map", "[vout]"));
        if (audio) args.addAll(List.of("-map", "[aout]"));

        if (p == Preset.GIF) {
            // -loop 0 makes the GIF repeat forever. GIF output gets no codec, bitrate or container
            // flags, so it returns here.
            args.addAll(List.of("-loop", "0", out.toString()));
            return args;
        }

        // Any pass or bitrate target counts as size-targeted, which makes pickEncoder prefer
        // libx264.
        String enc = pickEncoder(o, pass != null || videoKbps > 0);
        args.addAll(List.of("-c:v", enc));
        if (videoKbps > 0) {
            // The peak rate is capped at 1.5× the average, with a buffer of 2×. Example: 2384 kbps
            // gives -b:v 2384k -maxrate 3576k -bufsize 4768k.
            args.addAll(List.of("-b:v", Math.round(videoKbps) + "k", "-maxrate", Math.round(videoKbps * 1.5) + "k",
                    "-bufsize", Math.round(videoKbps * 2) + "k"));
            if (enc.equals("libx264")) args.addAll(List.of("-preset", "medium"));
            if (pass != null) args.addAll(List.of("-pass", pass[0], "-passlogfile", pass[1]));
        } else {
            // No size budget: quality-targeted single pass, scaled to the
            // pixel rate so a 1440p60 export isn't as starved as a 720p30 one.
            boolean high = p == Preset.SOURCE || p == Preset.YOUTUBE;
            int outFps = fps > 0 ? fps : srcFps;
            // SOURCE and YOUTUBE get CRF 18 and 0.15 bits per pixel per frame; other presets get
            // 21 and 0.10. Example: 1920×1080×60 × 0.15 = 18,662,400 bits passed as capBits.
            args.addAll(qualityArgs(enc, high ? 18 : 21,
                    (long) ((double) ow * oh * outFps * (high ? 0.15 : 0.10))));
        }
        args.addAll(List.of("-pix_fmt", "yuv420p"));
        // Pin the High profile on H.264 encoders.
        if (enc.equals("libx264") || enc.equals("h264_nvenc")) args.addAll(List.of("-profile:v", "high"));
        if (audio) args.addAll(List.of("-c:a", "aac", "-b:a", (audioKbps > 0 ? audioKbps : 192) + "k", "-ar", "48000"));
        // Pass 1 writes to the null device, so the container is named explicitly.
        if (pass != null && pass[0].equals("1")) args.addAll(List.of("-f", "mp4"));
        args.addAll(List.of("-movflags", "+faststart", out.toString()));
        return args;
    }

    /** Quality-targeted encoder flags, capped by a maxrate derived from {@code capBits}. */
    static List<String> qualityArgs(String enc, int crf, long capBits) {
        // Example: capBits 18,662,400 gives maxrate 18662k, bufsize 37324k and an average of
        // 11197k (60% of the cap). The integer division truncates each value.
        String max = (capBits / 1000) + "k";
        String buf = (capBits * 2 / 1000) + "k";
        String avg = (capBits * 6 / 10 / 1000) + "k";
        // The h264 or hevc prefix is removed, so both codec families of a hardware encoder share
        // one case.
        return switch (enc.replaceFirst("^(h264|hevc)", "")) {
            // NVENC uses constant quality one step above the CRF, with the average and peak rates
            // bounding it.
            case "_nvenc" -> List.of("-preset", "p6", "-rc", "vbr", "-cq", String.valueOf(crf + 1),
                    "-b:v", avg, "-maxrate", max, "-bufsize", buf);
            case "_qsv" -> List.of("-preset", "slow", "-b:v", avg, "-maxrate", max, "-bufsize", buf);
            case "_amf" -> List.of("-quality", "quality", "-rc", "vbr_peak", "-b:v", avg, "-maxrate", max, "-bufsize", buf);
            case "_videotoolbox" -> List.of("-b:v", avg, "-maxrate", max, "-bufsize", buf);
            default -> enc.equals("libx264") || enc.equals("libx265")
                    ? List.of("-preset", "medium", "-crf", String.valueOf(enc.equals("libx265") ? crf + 5 : crf),
                              "-maxrate", max, "-bufsize", buf)
                    : List.of("-q:v", "3", "-maxrate", max, "-bufsize", buf);
        };
    }

    // ----------------------------------------------------------------- shrink

    /**
     * Re-encode a clip for library compression, with HEVC when a working
     * encoder exists. Returns null when the output isn't clearly smaller
     * (over 85% of the input's size).
     */
    public static Path shrink(Path src, Clip clip, Path out, DoubleConsumer progress,
                              Ffmpeg.Job job) throws IOException {
        List<String> hevc = Ffmpeg.workingEncoders("hevc");
        // Takes the first working HEVC encoder, or falls back to libx264 when none works.
        String enc = hevc.isEmpty() ? "libx264" : hevc.get(0);
        // Budget bits-per-pixel for the output fps so high-refresh sources
        // get a matching bitrate cap.
        int fps = snapFps(clip.fps);
        // Example: HEVC at 1920×1080 × 60 × 0.05 = 6,220,800 bits. The cap never drops below
        // 1,000,000. Dimensions of 0 count as 1.
        long cap = (long) ((double) Math.max(1, clip.width) * Math.max(1, clip.height) * fps
                * (Ffmpeg.isHevc(enc) ? 0.05 : 0.08));
        List<String> args = new ArrayList<>(List.of("-i", src.toString(),
                "-map", "0:v:0", "-map", "0:a?", "-c:v", enc));
        args.addAll(qualityArgs(enc, Ffmpeg.isHevc(enc) ? 23 : 24, Math.max(1_000_000L, cap)));
        // Audio is copied unchanged, so only the video stream is re-encoded.
        args.addAll(List.of("-pix_fmt", "yuv420p", "-c:a", "copy"));
        // hvc1 is the HEVC sample-entry tag that Apple players expect in MP4.
        if (Ffmpeg.isHevc(enc)) args.addAll(List.of("-tag:v", "hvc1"));
        args.addAll(List.of("-movflags", "+faststart", out.toString()));
        Ffmpeg.run(args, clip.duration, progress, job);
        // Example: a 100 MB source that shrinks only to 86 MB exceeds the 85% threshold, so the
        // output is deleted and null is returned.
        if (Files.size(out) > Files.size(src) * 0.85) { Files.deleteIfExists(out); return null; }
        return out;
    }

    /** libx264 when size is targeted; otherwise GPU if allowed. */
    private static String pickEncoder(Options o, boolean sizeTargeted) {
        // Uses the first entry of Ffmpeg.workingEncoders() when the GPU is allowed or libx264 is
        // not available.
        List<String> encoders = Ffmpeg.workingEncoders();
        if (sizeTargeted && encoders.contains("libx264")) return "libx264";
        if (o.gpu || !encoders.contains("libx264")) return encoders.get(0);
        return "libx264";
    }

    private static String zoomCrop(int w, int h, EditSpec e) {
        // Zoom at or below 1.001 means no crop; the empty string tells the blur path to use "null"
        // instead.
        if (e.zoom <= 1.001) return "";
        // The same crop rule as region, but it keeps the source aspect: the frame divided by zoom,
        // moved by cropX, centred vertically.
        int cw = even(w / e.zoom), ch = even(h / e.zoom);
        int x = (int) Math.round((w - cw) * clamp(e.cropX));
        int y = (h - ch) / 2;
        return "crop=" + cw + ":" + ch + ":" + x + ":" + y;
    }

    /** atempo only accepts 0.5–100 per stage; chain for slow-mo. */
    static String atempo(double speed) {
        // Speed 1 needs no filter. Every non-empty result starts with a comma so it can be
        // appended directly to a chain.
        if (Math.abs(speed - 1) < 1e-6) return "";
        StringBuilder sb = new StringBuilder();
        double s = speed;
        // Example: speed 0.2 gives atempo=0.5, atempo=0.5, atempo=0.8, since 0.5 × 0.5 × 0.8 =
        // 0.2.
        while (s < 0.5) { sb.append(",atempo=0.5"); s /= 0.5; }
        while (s > 100) { sb.append(",atempo=100"); s /= 100; }
        sb.append(",atempo=").append(Library.fmt(s));
        return sb.toString();
    }

    /**
     * Mix the clip's separate audio streams (game / mic / voice chat) into
     * one track, applying the edit's per-track mic / voice levels. The
     * labels are prefixed by {@code tag}.
     */
    static String trackMix(Clip clip, EditSpec e, int input, String tag) {
        StringBuilder sb = new StringBuilder();
        StringBuilder ins = new StringBuilder();
        for (int i = 0; i < clip.audioTracks; i++) {
            // Without stored names, tracks are named by position: 0 Game, 1 Mic, 2 and above Voice
            // chat.
            String name = clip.trackNames != null && i < clip.trackNames.size() ? clip.trackNames.get(i)
                    : (i == 0 ? "Game" : i == 1 ? "Mic" : "Voice chat");
            // Only tracks named Mic or Voice chat (any case) get the edit's levels; every other
            // track stays at 1.0.
            double v = name.equalsIgnoreCase("Mic") ? e.micVolume
                    : name.equalsIgnoreCase("Voice chat") ? e.voiceVolume : 1.0; // Game / other
            String lbl = "[" + tag + "t" + i + "]";
            sb.append("[").append(input).append(":a:").append(i).append("]volume=").append(Library.fmt(v))
              .append(lbl).append(";");
            ins.append(lbl);
        }
        // The result ends at amix with no output label, so the caller must append one (or an
        // asplit). duration=longest keeps the longest track's length.
        sb.append(ins).append("amix=inputs=").append(clip.audioTracks).append(":duration=longest:normalize=0");
        return sb.toString();
    }

    /** ffmpeg filter chain for a colour effect; empty for none or unknown. */
    public static String effectFilter(String effect) {
        // A null effect is treated as "none".
        return switch (effect == null ? "none" : effect) {
            case "vibrant" -> "eq=saturation=1.4:contrast=1.07:gamma=0.97";
            // Besides grading the colour, "cinematic" paints solid black bars over the top and
            // bottom 11% of the frame.
            case "cinematic" -> "eq=contrast=1.1:saturation=0.85,colorbalance=rs=-0.06:bs=0.08:rh=0.08:bh=-0.06,"
                    + "drawbox=x=0:y=0:w=iw:h=ih*0.11:color=black:t=fill,"
                    + "drawbox=x=0:y=ih*0.89:w=iw:h=ih*0.11:color=black:t=fill";
            case "bw" -> "hue=s=0,eq=contrast=1.15";
            case "retro" -> "curves=preset=vintage,noise=alls=10:allf=t,vignette=PI/4";
            case "warm" -> "colorbalance=rs=0.08:gs=0.02:bs=-0.08:rm=0.05:bm=-0.05";
            case "cool" -> "colorbalance=rs=-0.07:bs=0.09:rm=-0.04:bm=0.06";
            default -> "";
        };
    }

    /**
     * Montage export: every clip's kept segments — video and audio — are
     * normalized to one 16:9 resolution/frame rate (aspect-fit letterbox),
     * each clip fades in and out, and everything is joined with one concat.
     * Silent clips get generated silence so every part has audio.
     */
    public static Path montage(List<Clip> clips, Path root, Options o,
                               Path out, DoubleConsumer progress, Ffmpeg.Job job) throws IOException {
        // An empty list is rejected before anything is written.
        if (clips.size() < 1) throw new IOException("Pick at least one clip");
        Files.createDirectories(out.getParent());
        int maxH = 0; int fps = 30;
        // The tallest clip limits the height. The frame rate is the highest snapped clip rate,
        // never below 30.
        for (Clip c : clips) { maxH = Math.max(maxH, c.height); fps = Math.max(fps, snapFps(c.fps)); }
        // Example: a tallest clip of 1440 with no override gives H = 1080, W = 1920; a tallest
        // clip of 720 gives H = 720, W = 1280.
        int H = Math.min(o.maxHeight > 0 ? o.maxHeight : 1080, maxH > 0 ? maxH : 1080);
        if (H % 2 == 1) H--;
        int W = even(H * 16 / 9.0);
        // Capped by Options.fps, or by 60 when none is set. Clips at 30 and 144 give 60.
        fps = Math.min(o.fps > 0 ? o.fps : 60, fps);

        List<String> args = new ArrayList<>();
        StringBuilder fc = new StringBuilder();
        List<String> parts = new ArrayList<>();
        double total = 0;
        for (int ci = 0; ci < clips.size(); ci++) {
            Clip c = clips.get(ci);
            args.addAll(List.of("-i", c.path(root).toString()));
            // A clip without an edit is exported whole.
            EditSpec e = c.edit != null ? c.edit : EditSpec.whole(c.duration);
            boolean audio = c.hasAudio && !e.mute;
            double clipLen = e.outputDuration();
            int segN = e.segments.size();
            // Game + mic mixed ONCE then split per segment.
            String[] aSrc = new String[segN];
            // Unlike trackMix, this mixes only tracks 0 and 1, applies micVolume to track 1, and
            // always splits, even for one segment.
            if (audio && c.audioTracks >= 2) {
                fc.append("[").append(ci).append(":a:1]volume=").append(Library.fmt(e.micVolume)).append("[mv").append(ci).append("];")
                  .append("[").append(ci).append(":a:0][mv").append(ci).append("]")
                  .append("amix=inputs=2:duration=longest:normalize=0,asplit=").append(segN);
                for (int k = 0; k < segN; k++) { fc.append("[am").append(ci).append("_").append(k).append("]"); aSrc[k] = "[am" + ci + "_" + k + "]"; }
                fc.append(";");
            } else {
                Arrays.fill(aSrc, "[" + ci + ":a:0]");
            }
            for (int k = 0; k < segN; k++) {
                EditSpec.Segment s = e.segments.get(k);
                String v = "[v" + ci + "_" + k + "]";
                String au = "[a" + ci + "_" + k + "]";
                // Every segment is scaled to fit inside W×H and padded with black, then brought to
                // the common fps, pixel format and square pixels, because concat needs matching
                // parameters on every part.
                fc.append("[").append(ci).append(":v]trim=start=").append(Library.fmt(s.start))
                  .append(":end=").append(Library.fmt(s.end)).append(",setpts=(PTS-STARTPTS)/").append(Library.fmt(s.speed))
                  .append(",scale=").append(W).append(":").append(H)
                  .append(":force_original_aspect_ratio=decrease:flags=lanczos")
                  .append(",pad=").append(W).append(":").append(H).append(":(ow-iw)/2:(oh-ih)/2:color=black")
                  .append(",fps=").append(fps).append(",setsar=1,format=yuv420p");
                // Each clip's first segment fades in over 0.2 s, and its last segment fades out
                // over its final 0.2 s.
                if (k == 0) fc.append(",fade=t=in:st=0:d=0.2");
                if (k == segN - 1) {
                    fc.append(",fade=t=out:st=").append(Library.fmt(Math.max(0, s.outputLength() - 0.2))).append(":d=0.2");
                }
                fc.append(v).append(";");
                if (audio) {
                    fc.append(aSrc[k]).append("atrim=start=").append(Library.fmt(s.start))
                      .append(":end=").append(Library.fmt(s.end)).append(",asetpts=PTS-STARTPTS").append(atempo(s.speed))
                      .append(",volume=").append(Library.fmt(e.volume))
                      .append(",aresample=48000,aformat=sample_fmts=fltp:channel_layouts=stereo");
                } else {
                    // Silent source: generate silence of the segment's length.
                    fc.append("anullsrc=r=48000:cl=stereo,atrim=duration=").append(Library.fmt(s.outputLength()))
                      .append(",aformat=sample_fmts=fltp:channel_layouts=stereo");
                }
                fc.append(au).append(";");
                parts.add(v + au);
            }
            total += clipLen;
        }
        // One concat joins every segment of every clip in list order.
        fc.append(String.join("", parts)).append("concat=n=").append(parts.size()).append(":v=1:a=1[vout][aout]");
        args.addAll(List.of("-filter_complex", fc.toString(), "-map", "[vout]", "-map", "[aout]"));

        String enc = pickEncoder(o, false);
        args.addAll(List.of("-c:v", enc));
        args.addAll(qualityArgs(enc, 19, (long) ((double) W * H * fps * 0.15)));
        args.addAll(List.of("-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "192k", "-movflags", "+faststart",
                out.toString()));
        // total is the sum of the clips' output durations and sets the progress scale.
        Ffmpeg.run(args, total, progress, job);
        return out;
    }

    /** Bundled bold font, falling back to the system SansSerif bold. */
    static synchronized Font titleFont() {
        if (titleFont == null) {
            // Any failure, including a missing resource, falls back to the system SansSerif bold.
            // Callers always derive the size they need.
            try (InputStream in = Exporter.class.getResourceAsStream("/clips/inter-bold.ttf")) {
                titleFont = Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                titleFont = new Font("SansSerif", Font.BOLD, 12);
            }
        }
        return titleFont;
    }

    /** Full-frame transparent PNG with the watermark (logo or outlined text) placed at its position. */
    public static BufferedImage renderWatermark(Watermark wm, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Opacity is clamped to 0–1 and applies to everything drawn afterwards, both the logo and
        // the text outline and fill.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                (float) Math.max(0.0, Math.min(1.0, wm.opacity()))));
        // The margin is a percentage of the short side. Example: 1080 high with margin 2 gives
        // round(21.6) = 22 px.
        int margin = (int) Math.round(Math.min(w, h) * wm.margin() / 100.0);
        BufferedImage logo = null;
        Font f = null;
        if (wm.image() != null && !wm.image().isBlank()) {
            // An image that fails to load (or that ImageIO cannot decode, giving null) falls back
            // to the text branch.
            try { logo = ImageIO.read(new File(wm.image())); } catch (IOException ignored) {}
        }
        int bw, bh;
        if (logo != null) {
            // The logo width is size percent of the frame width, at least 8 px; the height keeps
            // the logo's aspect. Example: size 10 on 1920 gives 192 px wide.
            bw = Math.max(8, (int) Math.round(w * wm.size() / 100.0));
            bh = (int) Math.round((double) (bw * logo.getHeight()) / logo.getWidth());
        } else {
            // The text height is 60% of size percent of the frame height, at least 8 pt.
            f = titleFont().deriveFont((float) Math.max(8.0, h * wm.size() / 100.0 * 0.6));
            FontMetrics fm = g.getFontMetrics(f);
            bw = fm.stringWidth(wm.text() == null ? "" : wm.text());
            bh = fm.getAscent() + fm.getDescent();
        }
        String pos = wm.position() == null ? "bottom-right" : wm.position();
        // The position suffix picks left or right and the prefix picks top or bottom; anything
        // else centres. Example: bottom-right, 192 px wide, margin 22 on 1920 gives x = 1920 − 192
        // − 22 = 1706.
        int x = pos.endsWith("left") ? margin : pos.endsWith("right") ? w - bw - margin : (w - bw) / 2;
        int y = pos.startsWith("top") ? margin : pos.startsWith("bottom") ? h - bh - margin : (h - bh) / 2;
        if (logo != null) {
            g.drawImage(logo, x, y, bw, bh, null);
        } else if (wm.text() != null && !wm.text().isEmpty()) {
            FontMetrics fm = g.getFontMetrics(f);
            Shape shape = new TextLayout(wm.text(), f, g.getFontRenderContext())
                    .getOutline(AffineTransform.getTranslateInstance(x, y + fm.getAscent()));
            // The outline is drawn with a wide stroke first, then the white fill covers its inner
            // half, leaving a dark rim around the letters.
            g.setStroke(new BasicStroke(f.getSize2D() * 0.12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(0, 0, 0, 200));
            g.draw(shape);
            g.setColor(Color.WHITE);
            g.fill(shape);
        }
        g.dispose();
        return img;
    }

    /** Caption PNG in one of the styles: "meme", "subtitle", or the title look. */
    public static BufferedImage renderCaption(String text, String position, String style, int w, int h) {
        if ("meme".equals(style)) {
            // Meme captions are upper-case, 10% of the short side, with an outline 16% of the font
            // size.
            return renderText(text.toUpperCase(Locale.ROOT), position, w, h, 0.1f, 0.16f, false);
        }
        if ("subtitle".equals(style)) {
            // Subtitle captions are 5% of the short side, drawn on a box with no outline.
            return renderText(text, position, w, h, 0.05f, 0.0f, true);
        }
        // Any other style, including null, uses the title look.
        return renderTitle(text, position, w, h);
    }

    /** Centred text, either outlined or on a dark rounded box; shrinks to fit 92% of the width. */
    private static BufferedImage renderText(String text, String position, int w, int h, float rel, float stroke,
                                            boolean box) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float size = Math.min(w, h) * rel;
        Font f = titleFont().deriveFont(size);
        FontMetrics fm = g.getFontMetrics(f);
        // Shrinks by 8% per step until the text fits 92% of the width, or the size reaches 10 pt.
        while (fm.stringWidth(text) > w * 0.92 && size > 10f) {
            size *= 0.92f;
            f = titleFont().deriveFont(size);
            fm = g.getFontMetrics(f);
        }
        int tw = fm.stringWidth(text);
        int x = (w - tw) / 2;
        // The returned y is the text baseline. The default bottom position sits a little higher
        // when a box is drawn, to leave room for its padding.
        int y = switch (position == null ? "bottom" : position) {
            case "top" -> (int) (h * 0.07) + fm.getAscent();
            case "center" -> (h - fm.getHeight()) / 2 + fm.getAscent();
            default -> (int) (h * (box ? 0.9 : 0.93)) - fm.getDescent();
        };
        if (box) {
            // The box is padded by 45% of the font size on each side (60% of that above and below)
            // and rounded with the same radius.
            int pad = (int) (size * 0.45);
            g.setColor(new Color(0, 0, 0, 170));
            g.fill(new RoundRectangle2D.Double(x - pad, y - fm.getAscent() - pad * 0.6, tw + pad * 2,
                    fm.getAscent() + fm.getDescent() + pad * 1.2, pad, pad));
            g.setColor(Color.WHITE);
            g.setFont(f);
            g.drawString(text, x, y);
        } else {
            Shape shape = new TextLayout(text, f, g.getFontRenderContext())
                    .getOutline(AffineTransform.getTranslateInstance(x, y));
            g.setStroke(new BasicStroke(size * stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Color.BLACK);
            g.draw(shape);
            g.setColor(Color.WHITE);
            g.fill(shape);
        }
        g.dispose();
        return img;
    }

    /** Title card: outlined white text with a soft drop shadow; shrinks to fit 90% of the width. */
    public static BufferedImage renderTitle(String text, String position, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Starts at 7.5% of the short side. Example: 81 pt on a 1080-high frame before any
        // shrinking.
        float size = Math.min(w, h) * 0.075f;
        Font f = titleFont().deriveFont(size);
        FontMetrics fm = g.getFontMetrics(f);
        while (fm.stringWidth(text) > w * 0.9 && size > 10f) {
            size *= 0.92f;
            f = titleFont().deriveFont(size);
            fm = g.getFontMetrics(f);
        }
        int tw = fm.stringWidth(text);
        int x = (w - tw) / 2;
        int y = switch (position == null ? "bottom" : position.toLowerCase(Locale.ROOT)) {
            case "top" -> (int) (h * 0.08) + fm.getAscent();
            case "center" -> (h - fm.getHeight()) / 2 + fm.getAscent();
            default -> (int) (h * 0.92) - fm.getDescent();
        };
        Shape shape = new TextLayout(text, f, g.getFontRenderContext())
                .getOutline(AffineTransform.getTranslateInstance(x, y));
        // Drop shadow
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
        g.setColor(Color.BLACK);
        // The shadow is the same outline filled at 45% opacity, offset down and right by a
        // fraction of the font size. The translate is undone right away so the outline and fill
        // below line up with the text.
        g.translate(size * 0.05, size * 0.07);
        g.fill(shape);
        g.translate(-size * 0.05, -size * 0.07);
        g.setComposite(AlphaComposite.SrcOver);
        // The dark outline and white fill give the same rim effect as in renderWatermark, at 12%
        // of the font size.
        g.setStroke(new BasicStroke(size * 0.12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(0, 0, 0, 220));
        g.draw(shape);
        g.setColor(Color.WHITE);
        g.fill(shape);
        g.dispose();
        return img;
    }

    /** Snap a measured frame rate to a standard one within 5%; 60 when unknown. */
    static int snapFps(double f) {
        if (f <= 0) return 60;
        // Rates are checked in ascending order and the first within 5% wins. Examples: 59.94 gives
        // 60, 29.97 gives 30, and 49 falls in both the 48 and 50 windows and gives 48. A rate with
        // no match, such as 100, is just rounded.
        for (int std : new int[]{24, 25, 30, 48, 50, 60, 72, 90, 120, 144, 165, 240}) {
            if (Math.abs(f - std) <= std * 0.05) return std;
        }
        return (int) Math.round(f);
    }

    /** Round to an even number of at least 2 (yuv420p needs even dimensions). */
    static int even(double v) {
        int i = (int) Math.round(v);
        // Rounds first, then drops an odd remainder. Example: 607.5 gives 608, 5 gives 4, and 1
        // gives 0, which is raised to 2.
        return Math.max(2, i - i % 2);
    }

    static double clamp(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    static void deleteTree(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so directories are empty when
            // deleted. Errors are ignored and leave the rest in place.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    /** A free file name in the export folder, tagged with the preset. */
    public static Path outputFor(Library lib, Clip c, Preset p) {
        // A blank or missing title falls back to "Clip" before it is passed through Library.safe.
        String base = Library.safe(c.title != null && !c.title.isBlank() ? c.title : "Clip");
        String suffix = switch (p) {
            case DISCORD, DISCORD_NITRO -> " (Discord)";
            case YOUTUBE -> " (YouTube)";
            case SHORTS -> " (Vertical)";
            default -> "";
        };
        // The name is the base, a suffix for some presets, and the preset's extension.
        // Library.unique is given the EXPORT folder to find a free name.
        return Library.unique(lib.folder(Clip.Kind.EXPORT), base + suffix + "." + p.ext);
    }
}
