package net.privirex.clips.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;

/** ffmpeg/ffprobe discovery plus helpers for progress-reporting runs. */
public final class Ffmpeg {
    private Ffmpeg() {
    }

    public static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("win");
    public static final boolean MAC = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT).contains("mac");

    private static volatile String ffmpeg;
    private static volatile String ffprobe;
    private static volatile List<String> encoders;

    /** Apply a user-chosen ffmpeg path (file or folder), clearing cached lookups. */
    public static synchronized void configure(String customPath) {
        ffmpeg = ffprobe = null;
        encoders = null;
        ENCODERS.clear();
        if (customPath == null || customPath.isBlank()) return;
        Path p = Path.of(customPath.trim());
        if (Files.isDirectory(p)) p = p.resolve(exe("ffmpeg"));
        if (Files.isRegularFile(p)) {
            ffmpeg = p.toString();
            Path probe = p.resolveSibling(exe("ffprobe"));
            ffprobe = Files.isRegularFile(probe) ? probe.toString() : null;
        }
    }

    private static String exe(String name) {
        return WINDOWS ? name + ".exe" : name;
    }

    public static synchronized String ffmpeg() {
        if (ffmpeg == null) ffmpeg = locate("ffmpeg");
        return ffmpeg;
    }

    public static synchronized String ffprobe() {
        if (ffprobe == null) ffprobe = locate("ffprobe");
        return ffprobe;
    }

    public static boolean available() {
        return ffmpeg() != null && ffprobe() != null;
    }

    private static String locate(String name) {
        List<Path> candidates = new ArrayList<>();
        if (ffmpeg != null) // sibling of a configured ffmpeg
            candidates.add(Path.of(ffmpeg).resolveSibling(exe(name)));
        try {
            Path jar = Path.of(Ffmpeg.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getParent();
            if (jar != null) {
                candidates.add(jar.resolve("ffmpeg").resolve(exe(name)));
                candidates.add(jar.resolve("ffmpeg").resolve("bin").resolve(exe(name)));
                candidates.add(jar.resolve(exe(name)));
            }
        } catch (Exception ignored) {
        }
        candidates.add(Settings.appDir().resolve("ffmpeg").resolve(exe(name)));
        candidates.add(Settings.appDir().resolve("ffmpeg").resolve("bin").resolve(exe(name)));

        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (dir.isBlank()) continue;
                candidates.add(Path.of(dir).resolve(exe(name)));
            }
        }
        if (MAC) {
            candidates.add(Path.of("/opt/homebrew/bin", name));
            candidates.add(Path.of("/usr/local/bin", name));
        }
        for (Path c : candidates)
            if (Files.isRegularFile(c) && Files.isExecutable(c)) return c.toString();
        return null;
    }

    /** Build a ProcessBuilder for ffmpeg that never reads stdin. */
    public static ProcessBuilder builder(List<String> args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(ffmpeg());
        cmd.add("-hide_banner");
        cmd.add("-nostdin");
        cmd.addAll(args);
        return new ProcessBuilder(cmd);
    }

    /** ffmpeg session that keeps stdin usable (no -nostdin). */
    public static ProcessBuilder interactiveBuilder(List<String> args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(ffmpeg());
        cmd.add("-hide_banner");
        cmd.addAll(args);
        return new ProcessBuilder(cmd);
    }

    /** Run ffmpeg with args, without progress reporting. */
    public static void run(List<String> args) throws IOException {
        run(args, -1, null);
    }

    /** A cancellable run. */
    public static final class Job {
        private volatile Process process;
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
            Process p = process;
            if (p != null) p.destroyForcibly();
        }

        public boolean cancelled() { return cancelled; }
    }

    public static void run(List<String> args, double durationSec,
                           DoubleConsumer progress) throws IOException {
        run(args, durationSec, progress, null);
    }

    /**
     * Run ffmpeg with args. durationSec > 0 enables progress callbacks (0..1).
     * A non-null {@code job} makes the run cancellable: {@link Job#cancel} destroys
     * the process. Runs that stop producing output are killed by a watchdog.
     */
    public static void run(List<String> args, double durationSec,
                           DoubleConsumer progress, Job job) throws IOException {
        if (job != null && job.cancelled) throw new IOException("Cancelled");
        List<String> full = new ArrayList<>(List.of(
                "-y", "-progress", "pipe:1", "-nostats", "-loglevel", "error"));
        full.addAll(args);
        Process p = builder(full).start();
        if (job != null) {
            job.process = p;
            if (job.cancelled) p.destroyForcibly(); // cancel arrived before the handle
        }

        StringBuilder err = new StringBuilder();
        Thread errReader = drain(p.getErrorStream(), err);

        long[] lastOutput = {System.currentTimeMillis()};
        // Watchdog: a stalled ffmpeg prints no progress; kill after 90s of silence
        // so a hang can never block forever. Only total silence trips it.
        Thread dog = new Thread(() -> {
            while (p.isAlive()) {
                if (System.currentTimeMillis() - lastOutput[0] > 90_000) {
                    p.destroyForcibly();
                    return;
                }
                try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
            }
        }, "ffmpeg-watchdog");
        dog.setDaemon(true);
        dog.start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                lastOutput[0] = System.currentTimeMillis();
                if (progress == null || durationSec <= 0) continue;
                if (line.startsWith("out_time_us=")) {
                    try {
                        double t = Long.parseLong(line.substring(12).trim()) / 1_000_000.0;
                        progress.accept(Math.max(0, Math.min(1, t / durationSec)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        int code = await(p, errReader);
        if (job != null && job.cancelled) throw new IOException("Cancelled");
        if (code != 0) {
            throw new IOException("ffmpeg failed: " + tail(err.toString()));
        }
        if (progress != null) progress.accept(1);
    }

    /**
     * Bounded capture of a tool's combined output. ffmpeg/ffprobe can hang
     * indefinitely on bad media or stalled pipes, so the wait is time-limited.
     */
    public static String capture(List<String> cmd, long timeoutSec) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close(); // never let ffmpeg wait on stdin
            StringBuilder out = new StringBuilder();
            Thread t = drain(p.getInputStream(), out);
            if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            t.join(1000); // pipe is at EOF once the process exits
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Wait for ffmpeg and its log reader; an interrupt kills it and reads as a cancel. */
    static int await(Process p, Thread errReader) throws IOException {
        try {
            int code = p.waitFor();
            errReader.join(2000);
            return code;
        } catch (InterruptedException e) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled");
        }
    }

    /** Drain a stream on a daemon thread so ffmpeg can never block on a full pipe. */
    static Thread drain(InputStream in, StringBuilder into) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    synchronized (into) {
                        into.append(line).append('\n');
                        if (into.length() > 64_000) into.delete(0, into.length() - 32_000);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "ffmpeg-log");
        t.setDaemon(true);
        t.start();
        return t;
    }

    static String tail(String log) {
        String[] lines = log.strip().split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, lines.length - 6); i < lines.length; i++)
            sb.append(lines[i].strip()).append('\n');
        return sb.toString().strip();
    }

    // ---- probing ----

    public record MediaInfo(double duration, int width, int height, double fps,
                            boolean hasAudio, boolean hasVideo,
                            int audioTracks, List<String> trackNames) {
    }

    public static MediaInfo probe(Path file) throws IOException {
        String out = capture(List.of(ffprobe(), "-v", "error",
                "-print_format", "json", "-show_format", "-show_streams",
                file.toString()), 20);
        JsonObject root;
        try {
            root = JsonParser.parseString(out.substring(Math.max(0, out.indexOf('{'))))
                    .getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Not a video file: " + file.getFileName());
        }
        double dur = 0;
        int w = 0, h = 0;
        double fps = 0;
        boolean audio = false, video = false;
        int audioTracks = 0;
        List<String> trackNames = new ArrayList<>();
        if (root.has("format") && root.getAsJsonObject("format").has("duration"))
            dur = parseD(root.getAsJsonObject("format").get("duration").getAsString());
        if (root.has("streams")) for (JsonElement el : root.getAsJsonArray("streams")) {
            JsonObject s = el.getAsJsonObject();
            String type = s.has("codec_type") ? s.get("codec_type").getAsString() : "";
            if (type.equals("video") && !video) {
                // Skip album-art/thumbnail attachments — they show up as video
                // streams and would make audio-only files look like clippable video.
                if (s.has("disposition") && s.getAsJsonObject("disposition").has("attached_pic") &&
                        s.getAsJsonObject("disposition").get("attached_pic").getAsInt() == 1)
                    continue;
                video = true;
                w = s.has("width") ? s.get("width").getAsInt() : 0;
                h = s.has("height") ? s.get("height").getAsInt() : 0;
                fps = s.has("avg_frame_rate") ? ratio(s.get("avg_frame_rate").getAsString()) : 0;
                if (fps <= 0 && s.has("r_frame_rate"))
                    fps = ratio(s.get("r_frame_rate").getAsString());
                if (dur <= 0 && s.has("duration"))
                    dur = parseD(s.get("duration").getAsString());
            } else if (type.equals("audio")) {
                audio = true;
                audioTracks++;
                // Name a track from its title tag, else its handler name unless
                // that is a generic "Sound..." one.
                JsonObject tags = s.has("tags") ? s.getAsJsonObject("tags") : new JsonObject();
                String title = tags.has("title") ? tags.get("title").getAsString()
                        : tags.has("handler_name")
                        && !tags.get("handler_name").getAsString().startsWith("Sound")
                        ? tags.get("handler_name").getAsString() : "";
                trackNames.add(title);
            }
        }
        if (!video && !audio) throw new IOException("No video in " + file.getFileName());
        return new MediaInfo(dur, w, h, fps > 0 && fps < 1000 ? fps : 30, audio, video,
                audioTracks, trackNames);
    }

    private static double parseD(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double ratio(String r) {
        try {
            String[] p = r.split("/");
            double d = p.length > 1 ? Double.parseDouble(p[1]) : 1;
            return d == 0 ? 0 : Double.parseDouble(p[0]) / d;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- encoder detection for live capture ----

    private static final Map<String, List<String>> ENCODERS = new HashMap<>();

    /** H.264 encoders (shorthand). */
    public static List<String> workingEncoders() {
        return workingEncoders("h264");
    }

    /**
     * Working encoders for a codec family: hardware-accelerated first, then the
     * matching software encoder (libx264 / libx265); for H.264, mpeg4 is the
     * last resort when nothing else is found.
     */
    public static synchronized List<String> workingEncoders(String codec) {
        List<String> cached = ENCODERS.get(codec);
        if (cached != null) return cached;
        String prefix = codec.equals("hevc") ? "hevc" : "h264";
        List<String> found = new ArrayList<>();
        String list = capture(List.of(ffmpeg(), "-hide_banner", "-encoders"), 15);
        for (String hw : List.of("_nvenc", "_amf", "_qsv", "_videotoolbox")) {
            String enc = prefix + hw;
            if (!list.contains(" " + enc + " ")) continue;
            if (testEncoder(enc)) found.add(enc);
        }
        String sw = codec.equals("hevc") ? "libx265" : "libx264";
        if (list.contains(" " + sw + " ")) found.add(sw);
        if (found.isEmpty() && codec.equals("h264")) found.add("mpeg4");
        ENCODERS.put(codec, found);
        return found;
    }

    /** True when hardware HEVC encoding works on this machine. */
    public static boolean hardwareHevc() {
        for (String e : workingEncoders("hevc"))
            if (!e.startsWith("lib")) return true;
        return false;
    }

    /** True for the HEVC family (hardware hevc* or software libx265). */
    public static boolean isHevc(String enc) {
        return enc.startsWith("hevc") || enc.equals("libx265");
    }

    private static boolean testEncoder(String enc) {
        List<String> cmd = new ArrayList<>(List.of(ffmpeg(), "-hide_banner",
                "-loglevel", "error", "-f", "lavfi", "-i",
                "color=black:s=320x240:r=30:d=0.2"));
        cmd.addAll(List.of("-c:v", enc, "-f", "null", "-"));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();
            drain(p.getInputStream(), new StringBuilder());
            if (p.waitFor(10, TimeUnit.SECONDS)) return p.exitValue() == 0;
            p.destroyForcibly();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** Best H.264 encoder on this machine (GPU when available). */
    public static String bestEncoder() {
        return workingEncoders().get(0);
    }

    /** Human name for the UI, including the codec when it is HEVC. */
    public static String encoderLabel(String enc) {
        String codec = isHevc(enc) ? " · HEVC" : "";
        String base = enc.replaceFirst("^(h264|hevc)", "");
        return switch (base) {
            case "_nvenc" -> "NVIDIA NVENC (GPU)" + codec;
            case "_amf" -> "AMD AMF (GPU)" + codec;
            case "_qsv" -> "Intel Quick Sync (GPU)" + codec;
            case "_videotoolbox" -> "Apple VideoToolbox (GPU)" + codec;
            default -> enc.equals("libx264") ? "x264 (CPU)"
                    : enc.equals("libx265") ? "x265 (CPU) · HEVC" : enc;
        };
    }

    // ---- bitrate model for live recordings ----

    // Bits-per-pixel per frame for H.264. Higher quality = more bits.
    private static final double[] BPP = {0.04, 0.07, 0.12}; // low, medium, high

    /** Target bitrate (bits/sec) for a live-clipping recording. */
    public static long liveCapBits(String enc, int quality, int fps, int w, int h) {
        double bits = (double) w * h * fps * BPP[Math.max(1, Math.min(3, quality)) - 1];
        if (isHevc(enc)) bits *= 0.6; // HEVC: same quality at ~60% the bits
        return Math.max(1_000_000, Math.round(bits));
    }

    /**
     * Encoder args for capped-bitrate, low-latency recording. The bitrate cap is
     * derived from the given resolution, frame rate and quality.
     */
    public static List<String> liveEncoderArgs(String enc, int quality, int fps, int w, int h) {
        return liveEncoderArgs(enc, quality, fps, w, h, 0);
    }

    /** A positive capOverride replaces the quality-scaled bitrate cap; 0 keeps the default. */
    public static List<String> liveEncoderArgs(String enc, int quality, int fps, int w, int h,
                                               long capOverride) {
        int gop = Math.max(1, fps); // one keyframe per second
        long cap = capOverride > 0 ? capOverride : liveCapBits(enc, quality, fps, w, h);
        String maxrate = (cap / 1000) + "k";
        String bufsize = (cap / 1000) + "k";
        String avg = ((cap * 6 / 10) / 1000) + "k";
        int q = Math.max(1, Math.min(3, quality)) - 1; // 0..2
        List<String> args = new ArrayList<>(List.of("-c:v", enc));
        String base = enc.replaceFirst("^(h264|hevc)", "");
        switch (base) {
            case "_nvenc" -> args.addAll(List.of("-preset", "p4", "-tune", "ll",
                    "-rc", "vbr", "-cq", new int[]{30, 24, 19}[q] + "",
                    "-b:v", avg, "-maxrate", maxrate, "-bufsize", bufsize));
            case "_amf" -> args.addAll(List.of("-quality", "speed", "-rc", "vbr_peak",
                    "-b:v", avg, "-maxrate", maxrate, "-bufsize", bufsize));
            case "_qsv" -> args.addAll(List.of("-preset", "veryfast",
                    "-b:v", avg, "-maxrate", maxrate, "-bufsize", bufsize));
            case "_videotoolbox" -> args.addAll(List.of("-realtime", "1",
                    "-b:v", avg, "-maxrate", maxrate, "-bufsize", bufsize));
            default -> {
                if (enc.equals("libx264")) {
                    args.addAll(List.of("-preset", quality == 3 ? "veryfast" : "ultrafast",
                            "-tune", "zerolatency",
                            "-crf", new int[]{30, 24, 20}[q] + "",
                            "-maxrate", maxrate, "-bufsize", bufsize));
                } else if (enc.equals("libx265")) {
                    // x265 defaults are expensive — ultrafast + zerolatency for live.
                    args.addAll(List.of("-preset", "ultrafast", "-tune", "zerolatency",
                            "-crf", new int[]{32, 27, 23}[q] + "",
                            "-maxrate", maxrate, "-bufsize", bufsize,
                            "-x265-params", "log-level=error"));
                } else { // mpeg4 last resort
                    args.addAll(List.of("-q:v", "4", "-maxrate", maxrate, "-bufsize", bufsize));
                }
            }
        }
        // Periodic keyframes (one per second) keep the output seekable.
        args.addAll(List.of(
                "-g", String.valueOf(gop), "-keyint_min", String.valueOf(gop),
                "-force_key_frames", "expr:gte(t,n_forced*1)",
                "-pix_fmt", "yuv420p"));
        return args;
    }
}
