package net.privirex.clips.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The capture engine.
 *
 * <p>One ffmpeg process captures the configured sources and writes 1-second
 * MPEG-TS segments. The rolling replay buffer keeps enough segments to cover
 * the configured window plus a few spare. An in-session recording either keeps
 * appending new segments to a file or, with its own bitrate, runs a second
 * encoder that writes the file directly.</p>
 */
public final class CaptureEngine {

    public enum State { OFF, STARTING, LIVE, ERROR }

    /** A point-in-time status snapshot for the UI. */
    public record Status(State state, boolean recording, double bufferedSeconds,
                         double recordingSeconds, String message, String encoder) {}

    private record Segment(int index, String name, double start, double end) {
        double length() { return end - start; }
    }

    private final List<Consumer<Status>> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "capture-janitor");
        t.setDaemon(true);
        return t;
    });

    private final Settings settings;
    private final Library library;

    // ---- live capture ----
    private Process process;
    private Path bufferDir;
    private final List<Segment> segments = new ArrayList<>();
    private int csvLinesRead;
    // how far into segments.csv we have parsed
    private long csvBytesRead;
    private long lastSegmentWall;
    private long startedWall;
    private String encoder = "";
    private int outW;
    private int outH;
    private List<String> trackTitles = List.of();

    /** The encoder that new captures will use, without starting anything. */
    public static String previewEncoder(Settings settings) {
        return pickEncoder(settings);
    }

    /** The encoder that will actually be used for the next capture. */
    static String pickEncoder(Settings settings) {
        String enc = switch (settings.codec) {
            case "hevc" -> Ffmpeg.workingEncoders("hevc").isEmpty() ? "h264" : "hevc";
            case "h264" -> "h264";
            default -> Ffmpeg.hardwareHevc() ? "hevc" : "h264";
        };
        if (!settings.encoder.isBlank()
                && Ffmpeg.workingEncoders(enc).contains(settings.encoder)) {
            return settings.encoder;
        }
        return Ffmpeg.workingEncoders(enc).get(0);
    }

    /** The bitrate cap in force right now, in bits per second. */
    public synchronized long capBits() {
        return encoder.isEmpty() ? 0
                : Ffmpeg.liveCapBits(encoder, settings.quality, settings.fps, outW, outH);
    }
    private volatile State state = State.OFF;
    private volatile String message = "";
    private final StringBuilder log = new StringBuilder();
    private boolean stopping;
    private int restarts;

    // ---- in-session foreground recording ----
    private boolean recording;
    private Path recordingTs;
    private int recordNextIndex;
    private long recordingStartWall;
    private final List<Double> recordingMarkers = new ArrayList<>();
    private String recordingGame;
    // ---- clip markers ----
    //
    // Stored as wall-clock times, so pruning old segments does not shift them.
    private final List<Long> markerWalls = new ArrayList<>();
    private final Map<Long, String> markerNames = new HashMap<>();
    // markers taken inside a session recording are kept separately: they are
    // positions inside that recording's own file, not in the replay buffer
    private final Map<Double, String> recordingLabels = new HashMap<>();
    private Process recProcess;

    public CaptureEngine(Settings settings, Library library) {
        this.settings = settings;
        this.library = library;
        timer.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    public void onStatus(Consumer<Status> listener) { listeners.add(listener); }

    public synchronized boolean isLive() { return state == State.LIVE || state == State.STARTING; }

    public synchronized boolean isRecording() { return recording; }

    /** Start capturing. Does nothing if already running. */
    public synchronized void start() throws IOException {
        if (process != null && process.isAlive()) return;
        if (!Ffmpeg.available()) {
            throw new IOException("ffmpeg was not found. Install it or set its location in Settings.");
        }

        bufferDir = library.bufferDir();
        Files.createDirectories(bufferDir);
        // Start each session from a clean buffer.
        try (Stream<Path> s = Files.list(bufferDir)) {
            for (Path p : (Iterable<Path>) s::iterator) Files.deleteIfExists(p);
        }
        segments.clear();
        csvLinesRead = 0;
        csvBytesRead = 0;
        log.setLength(0);
        stopping = false;
        encoder = pickEncoder(settings);

        CaptureSource.Inputs in = CaptureSource.build(settings);
        outW = in.outW();
        outH = in.outH();
        trackTitles = new ArrayList<>(in.audioTitles());
        List<String> args = captureArgs(in, settings.replayBitrateMbps);
        args.addAll(List.of(
                "-f", "segment", "-segment_time", "1", "-segment_format", "mpegts",
                "-segment_list", "segments.csv", "-segment_list_type", "csv",
                "-segment_list_flags", "+live",
                // cut only on keyframes, so every segment starts with one
                "-break_non_keyframes", "0",
                "seg%06d.ts"));

        ProcessBuilder pb = Ffmpeg.interactiveBuilder(args).directory(bufferDir.toFile());
        process = pb.start();
        Ffmpeg.drain(process.getErrorStream(), log);
        Ffmpeg.drain(process.getInputStream(), log);
        startedWall = lastSegmentWall = System.currentTimeMillis();
        state = State.STARTING;
        message = "Starting capture";
        fire();
    }

    /**
     * The full capture command line for a given video bitrate. Shared by the
     * replay buffer and by session recording so both render identically, only
     * at their own bitrates.
     */
    private List<String> captureArgs(CaptureSource.Inputs in, double mbps) {
        List<String> args = new ArrayList<>(List.of("-loglevel", "warning",
                "-thread_queue_size", "1024"));
        // thread_queue_size has to be placed before each -f input
        for (int i = 0; i < in.args().size(); i++) {
            String v = in.args().get(i);
            if (v.equals("-f") && i > 0) args.addAll(List.of("-thread_queue_size", "1024"));
            args.add(v);
        }
        args.addAll(List.of("-filter_complex", in.filterComplex(), "-map", "[v]"));
        for (String l : in.audioLabels()) args.addAll(List.of("-map", l));
        args.addAll(Ffmpeg.liveEncoderArgs(encoder, settings.quality, settings.fps,
                in.outW(), in.outH(), (long) (mbps * 1_000_000)));
        args.addAll(List.of("-r", String.valueOf(settings.fps)));
        if (in.hasAudio()) args.addAll(List.of("-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-ac", "2"));
        for (int i = 0; i < in.audioTitles().size(); i++) {
            args.addAll(List.of("-metadata:s:a:" + i, "title=" + in.audioTitles().get(i)));
        }
        return args;
    }

    /** Output of the separate recording encoder, if one is running. */
    private final StringBuilder recLog = new StringBuilder();

    /** Stop capturing entirely (ends any recording that is in progress). */
    public void stop() {
        if (isRecording()) {
            try { stopRecording(); } catch (IOException e) { System.err.println("[clips] " + e.getMessage()); }
        }
        Process p;
        synchronized (this) {
            stopping = true;
            p = process;
            process = null;
            state = State.OFF;
            message = "";
        }
        quit(p);
        fire();
    }

    /** Restart capture so encoder/source changes take effect. */
    public void restart() throws IOException {
        boolean wasLive = isLive();
        stop();
        if (wasLive) start();
    }

    /**
     * Ask ffmpeg to finish and exit, ignoring the stream closing under it.
     *
     * <p>Writing "q" to stdin is best effort; if the process has not exited
     * within the wait, it is killed.</p>
     */
    private static void quit(Process p) {
        if (p == null) return;
        try {
            OutputStream o = p.getOutputStream();
            o.write('q');
            o.flush();
            o.close();
        } catch (IOException ignored) {
            // pipe already broken — the wait and kill below still apply
        }
        try {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
        }
    }

    public void shutdown() {
        stop();
        timer.shutdownNow();
    }

    // ------------------------------------------------------------------ janitor

    /** Poll the segment list, detect a dead process, and trim the buffer. */
    private void tick() {
        // fire() is called at the end of the tick, outside the lock.
        try {
            synchronized (this) {
                if (process == null) return;
                readSegmentList();

                if (!process.isAlive() && !stopping) {
                    String why = Ffmpeg.tail(log.toString());
                    process = null;
                    state = State.ERROR;
                    message = why.isBlank() ? "Capture stopped unexpectedly" : why;
                    System.err.println("[clips] capture died: " + message);
                    if (restarts++ < 3 && System.currentTimeMillis() - startedWall > 5000) {
                        // a recording built from the buffer takes what the dead capture wrote
                        // before start() clears it; the new capture numbers its segments from 0
                        boolean fromBuffer = recording && recProcess == null;
                        try {
                            if (fromBuffer) appendToRecording(true);
                            start();
                            if (fromBuffer) recordNextIndex = 0;
                        } catch (IOException e) { message = e.getMessage(); }
                    }
                } else if (state == State.STARTING && !segments.isEmpty()) {
                    state = State.LIVE;
                    message = "";
                    restarts = 0;
                } else if (state == State.STARTING
                        && System.currentTimeMillis() - startedWall > 15000) {
                    message = "Waiting for the first frames... " + Ffmpeg.tail(log.toString());
                }

                // a recording without its own encoder is built from the buffer's segments
                if (recording && recProcess == null) appendToRecording(false);

                prune();
            }
        } catch (Exception e) {
            System.err.println("[clips] capture tick: " + e);
        }
        fire();
    }

    /**
     * Parse any newly-written segments.csv lines since last call.
     *
     * <p>Reads by byte offset and only ever advances over complete lines, so a
     * line caught mid-write is read again next time rather than counted twice
     * or lost.</p>
     */
    private void readSegmentList() throws IOException {
        Path csv = bufferDir.resolve("segments.csv");
        if (!Files.exists(csv)) return;
        long size = Files.size(csv);
        if (size <= csvBytesRead) return;

        String text;
        try (SeekableByteChannel ch =
                Files.newByteChannel(csv, StandardOpenOption.READ)) {
            ch.position(csvBytesRead);
            ByteBuffer buf = ByteBuffer.allocate((int) (size - csvBytesRead));
            while (buf.hasRemaining() && ch.read(buf) > 0) {}
            // keep only up to the last complete line
            text = new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
        }
        int lastNl = text.lastIndexOf('\n');
        if (lastNl < 0) return;
        csvBytesRead += text.substring(0, lastNl + 1).getBytes(StandardCharsets.UTF_8).length;

        for (String line : text.substring(0, lastNl).split("\n")) {
            String[] p = line.trim().split(",");
            if (p.length < 3) continue;
            try {
                String name = p[0];
                int idx = Integer.parseInt(name.replaceAll("\\D", ""));
                segments.add(new Segment(idx, name, Double.parseDouble(p[1]), Double.parseDouble(p[2])));
                lastSegmentWall = System.currentTimeMillis();
                csvLinesRead++;
            } catch (NumberFormatException ignored) {
                // a malformed line is skipped
            }
        }
    }

    /** Delete segments older than the replay window (plus slack), keeping the
     *  current recording's segments on disk until recording stops. */
    private void prune() {
        if (segments.isEmpty()) return;
        double keep = (settings.replayEnabled ? settings.replaySeconds : 0) + 3;
        double newest = segments.get(segments.size() - 1).end;
        while (!segments.isEmpty()) {
            Segment s = segments.get(0);
            if (newest - s.end < keep) break;
            if (recording && s.index >= recordNextIndex) break; // still needed
            try { Files.deleteIfExists(bufferDir.resolve(s.name)); } catch (IOException ignored) {}
            segments.remove(0);
        }
        // fade out markers that are too old to ever save
        long cutoff = System.currentTimeMillis() - (long) (keep * 1000) - 2000;
        markerWalls.removeIf(t -> t < cutoff);
        markerNames.keySet().removeIf(t -> t < cutoff);
    }

    /** Seconds of footage a replay save can include. */
    private synchronized double buffered() {
        if (segments.isEmpty()) return 0;
        double total = segments.get(segments.size() - 1).end - segments.get(0).start;
        return Math.min(settings.replayEnabled ? settings.replaySeconds : 0, total);
    }

    private void fire() {
        Status s;
        synchronized (this) {
            s = new Status(state, recording, buffered(),
                    recording ? (System.currentTimeMillis() - recordingStartWall) / 1000.0 : 0,
                    message, encoder);
        }
        // outside the lock — a listener can call back into the engine
        for (Consumer<Status> l : listeners) {
            try { l.accept(s); } catch (Exception e) { System.err.println("[clips] status listener: " + e); }
        }
    }

    // ------------------------------------------------------------------ replay

    /** The segment name that will be written next. */
    private String currentSegmentName() {
        int next = segments.isEmpty() ? 0 : segments.get(segments.size() - 1).index + 1;
        return String.format("seg%06d.ts", next);
    }

    /**
     * Save the last {@code seconds} of the rolling buffer as a replay clip.
     *
     * <p>If {@code afterSeconds} > 0, the save waits that long first and then the
     * requested duration spans the moment of the press *through* that delay — so
     * the clip includes footage of what happens after pressing the hotkey.</p>
     */
    public Clip saveReplay(int seconds, String title, String game) throws IOException {
        return saveReplay(seconds, 0, title, game);
    }

    public Clip saveReplay(int seconds, int afterSeconds, String title, String game) throws IOException {
        synchronized (this) {
            if (process == null || segments.isEmpty()) {
                throw new IOException(process == null ? "Instant replay is off" : "Replay buffer is still filling");
            }
        }
        // The buffer keeps a few seconds of slack; a save never reaches past the replay window.
        seconds = Math.min(seconds, settings.replaySeconds);
        // Wait out the post-hotkey window first. The buffer keeps rolling in the
        // meantime (the capture process is still running).
        if (afterSeconds > 0) {
            try { Thread.sleep(afterSeconds * 1000L); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            seconds += afterSeconds;
        }
        // Wait for the segment currently being written to complete. segments.csv
        // only lists finished segments, so this makes the clip run through the
        // moment of the press.
        awaitNextSegment();
        // Snapshot, copy, and marker capture all happen under the lock; only the
        // remux runs outside it, so ffmpeg cannot freeze the engine.
        List<Double> markers = new ArrayList<>();
        Map<Double, String> labels = new HashMap<>();
        Path joined;
        synchronized (this) {
            if (segments.isEmpty()) throw new IOException("Replay buffer is empty");
            List<Segment> pick = new ArrayList<>();
            double total = 0;
            for (int i = segments.size() - 1; i >= 0 && total < seconds - 0.5; i--) {
                pick.add(0, segments.get(i));
                total += segments.get(i).length();
            }
            joined = Files.createTempFile(bufferDir, "replay", ".ts");
            try (OutputStream out = Files.newOutputStream(joined)) {
                for (Segment s : pick) Files.copy(bufferDir.resolve(s.name), out);
            }
            // markers are wall-clock; convert now, while timing is consistent
            for (long w : markerWalls) {
                double fromEnd = (lastSegmentWall - w) / 1000.0;
                if (fromEnd < 0 || fromEnd > total) continue;
                double at = Math.max(0, total - fromEnd);
                markers.add(at);
                if (markerNames.containsKey(w)) labels.put(at, markerNames.get(w));
            }
        }
        String g = game != null && !game.isBlank() ? game : settings.defaultGame;
        Path dest = Library.unique(library.folder(Clip.Kind.REPLAY), Library.stampName(g, "mp4"));
        try {
            remux(joined, dest);
        } finally {
            Files.deleteIfExists(joined);
        }
        return library.addNew(dest, Clip.Kind.REPLAY, title, g, markers, labels, null);
    }

    /**
     * Block until segments.csv lists a segment newer than the current newest.
     * Bounded to 2.5s so a stalled encoder can't wedge the hotkey.
     */
    private void awaitNextSegment() throws IOException {
        int before;
        synchronized (this) {
            before = segments.isEmpty() ? -1 : segments.get(segments.size() - 1).index;
        }
        long until = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < until) {
            synchronized (this) {
                if (process == null || !process.isAlive()) return;
                readSegmentList();
                if (!segments.isEmpty() && segments.get(segments.size() - 1).index > before) return;
            }
            try { Thread.sleep(40); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Read an MPEG-TS segment that ffmpeg may still be writing, truncated to
     * the last whole 188-byte packet so no torn packet is included.
     */
    private static byte[] readStable(Path p) throws IOException {
        byte[] b = Files.readAllBytes(p);
        int len = b.length - (b.length % 188);
        return len == b.length ? b : Arrays.copyOf(b, len);
    }

    /**
     * Remux (never re-encode) MPEG-TS into an MP4 whose audio tracks are readable.
     *
     * <p>Audio titles are written twice: ffmpeg's "title" and handler_name, since
     * many tools show the track's handler name rather than its title.</p>
     */
    private void remux(Path ts, Path mp4) throws IOException {
        Files.createDirectories(mp4.getParent());
        List<String> a = new ArrayList<>(List.of("-fflags", "+genpts+discardcorrupt",
                "-i", ts.toString(), "-map", "0", "-c", "copy"));
        if (Ffmpeg.isHevc(encoder)) a.addAll(List.of("-tag:v", "hvc1"));
        for (int i = 0; i < trackTitles.size(); i++) {
            a.addAll(List.of("-metadata:s:a:" + i, "title=" + trackTitles.get(i),
                    "-metadata:s:a:" + i, "handler_name=" + trackTitles.get(i)));
        }
        a.addAll(List.of("-avoid_negative_ts", "make_zero", "-movflags", "+faststart", mp4.toString()));
        Ffmpeg.run(a);
    }

    // --------------------------------------------------------------- recording

    /** Start recording: append new segments until {@link #stopRecording()}.
     *  game is optional.
     *
     *  With no separate recording bitrate this costs only an empty file. A
     *  different one starts a second encoder that writes the file directly. */
    public synchronized void startRecording(String game) throws IOException {
        if (recording) return;
        if (process == null) start();
        recordingGame = game != null && !game.isBlank() ? game : settings.defaultGame;
        Path dir = library.folder(Clip.Kind.RECORDING);
        Files.createDirectories(dir);
        recordingTs = Library.unique(dir, Library.stampName(recordingGame, "ts"));
        if (settings.recordBitrateMbps > 0 && settings.recordBitrateMbps != settings.replayBitrateMbps) {
            CaptureSource.Inputs in = CaptureSource.build(settings);
            List<String> args = captureArgs(in, settings.recordBitrateMbps);
            args.addAll(List.of("-f", "mpegts", recordingTs.toString()));
            recLog.setLength(0);
            recProcess = Ffmpeg.interactiveBuilder(args).start();
            Ffmpeg.drain(recProcess.getErrorStream(), recLog);
            Ffmpeg.drain(recProcess.getInputStream(), recLog);
        } else {
            Files.createFile(recordingTs);
        }
        recordNextIndex = segments.isEmpty() ? 0 : segments.get(segments.size() - 1).index + 1;
        recordingStartWall = System.currentTimeMillis();
        recordingMarkers.clear();
        recordingLabels.clear();
        recording = true;
        fire();
    }

    /** Stop recording: append the final segment, remux to a playable MP4. */
    public Clip stopRecording() throws IOException {
        Process own;
        synchronized (this) {
            if (!recording) return null;
            own = recProcess;
        }
        if (own != null) {
            // Separate recording encoder: let it finish writing before remuxing.
            quit(own);
            Path ts; List<Double> markers; Map<Double, String> labels; String game;
            synchronized (this) {
                recProcess = null;
                recording = false;
                ts = recordingTs;
                markers = new ArrayList<>(recordingMarkers);
                labels = new HashMap<>(recordingLabels);
                game = recordingGame;
            }
            fire();
            return finishRecording(ts, markers, labels, game);
        }
        // Let the capture finish the segment in progress first. Outside the
        // lock, so the encoder keeps going.
        awaitNextSegment();
        Path ts; List<Double> markers; Map<Double, String> labels; String game;
        synchronized (this) {
            if (!recording) return null; // already stopped meanwhile
            boolean alive = process != null && process.isAlive();
            if (process != null) readSegmentList();
            appendToRecording(!alive);
            recording = false;
            ts = recordingTs;
            markers = new ArrayList<>(recordingMarkers);
            labels = new HashMap<>(recordingLabels);
            game = recordingGame;
        }
        fire();
        return finishRecording(ts, markers, labels, game);
    }

    /** Remux the MPEG-TS to MP4, or keep the TS if remux fails — never lose the take.
     *
     *  Runs outside the engine lock. */
    private Clip finishRecording(Path ts, List<Double> markers,
                                 Map<Double, String> labels, String game) throws IOException {
        Path mp4 = Library.unique(ts.getParent(), ts.getFileName().toString().replaceAll("\\.ts$", ".mp4"));
        try {
            remux(ts, mp4);
            Files.deleteIfExists(ts);
        } catch (IOException e) {
            // remux failed: keep the TS as the recording rather than lose the take
            Files.deleteIfExists(mp4);
            return library.addNew(ts, Clip.Kind.RECORDING, null, game, markers, labels, null);
        }
        return library.addNew(mp4, Clip.Kind.RECORDING, null, game, markers, labels, null);
    }

    /** Append all segments from {@code recordNextIndex} onward into the recording.
     *
     *  When {@code includePartial} is true the segment after the last listed
     *  one is copied too, truncated to whole TS packets. */
    private void appendToRecording(boolean includePartial) throws IOException {
        try (OutputStream out = Files.newOutputStream(recordingTs, StandardOpenOption.APPEND)) {
            for (Segment s : segments) {
                if (s.index < recordNextIndex) continue;
                Path f = bufferDir.resolve(s.name);
                if (Files.exists(f)) Files.copy(f, out);
                recordNextIndex = s.index + 1;
            }
            if (includePartial) {
                Path cur = bufferDir.resolve(String.format("seg%06d.ts", recordNextIndex));
                if (Files.exists(cur)) out.write(readStable(cur));
                recordNextIndex++;
            }
        }
    }

    /** Copy any segments the buffer has FINISHED since {@code afterIndex} into
     *  {@code out}. Returns the index reached. */
    public synchronized int copyNewSegments(int afterIndex, Path out) throws IOException {
        if (process == null) return afterIndex;
        readSegmentList();
        int last = afterIndex;
        try (OutputStream o = Files.newOutputStream(out)) {
            for (Segment s : segments) {
                if (s.index <= afterIndex) continue;
                Path f = bufferDir.resolve(s.name);
                if (!Files.exists(f)) continue;
                Files.copy(f, o);
                last = s.index;
            }
        }
        return last;
    }

    /** Drop a timestamped marker at the current moment (hotkey-friendly). */
    public synchronized void addMarker() { addMarker(null); }

    /** Drop a timestamped, optionally named marker at the current moment. */
    public synchronized void addMarker(String label) {
        long now = System.currentTimeMillis();
        // two markers in the same millisecond must stay distinct and in order
        while (markerNames.containsKey(now) || markerWalls.contains(now)) now++;
        markerWalls.add(now);
        if (label != null && !label.isBlank()) markerNames.put(now, label);
        if (recording) {
            double t = (now - recordingStartWall) / 1000.0;
            recordingMarkers.add(t);
            if (label != null && !label.isBlank()) recordingLabels.put(t, label);
        }
    }

    public synchronized String lastLog() { return Ffmpeg.tail(log.toString()); }
}
