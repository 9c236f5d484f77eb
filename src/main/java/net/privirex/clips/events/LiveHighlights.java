package net.privirex.clips.events;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.Supplier;

import net.privirex.clips.core.CaptureEngine;
import net.privirex.clips.core.Highlights;

/**
 * Moment-driven highlight detection: while capture is live, copies the newest
 * segments, measures their loudness, and raises a "Highlight" event whenever
 * loudness jumps well above the recent baseline (median). Quiet/idle windows
 * never trip it since only the jump from baseline counts, and sensitivity is
 * one understandable dial.
 */
public final class LiveHighlights {

    /** Sensitivity → rise-over-baseline needed (dB); lower = more triggers. */
    public static double thresholdFor(String sensitivity) {
        return switch (sensitivity == null ? "medium" : sensitivity) {
            case "high" -> 9.0;
            case "low"  -> 16.0;
            default     -> 12.0;
        };
    }

    private static final double WINDOW = 0.25;
    private final CaptureEngine engine;
    private final AutoClipper clipper;
    private final Supplier<String> game;
    private final Path work;
    private final Deque<Double> history = new ArrayDeque<>();
    private int lastSegment = -1;
    private long cooldownUntil;

    public volatile double threshold = 12.0;  // dB rise over baseline that triggers
    private volatile boolean running;
    private Thread thread;

    public LiveHighlights(CaptureEngine engine, AutoClipper clipper,
            Supplier<String> game, Path workDir) {
        this.engine = engine; this.clipper = clipper; this.game = game; this.work = workDir;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(() -> {
            // The loop itself never dies: one bad segment must not end live
            // detection for the session. Any error is a skipped tick.
            while (running) {
                try { step(); } catch (Exception ignored) {}
                try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
            }
        }, "live-highlights");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) thread.interrupt();
        history.clear();
        lastSegment = -1;
    }

    public boolean running() { return running; }

    /** One detection tick: copy fresh segments, analyze loudness, trip candidates. */
    public synchronized void step() throws Exception {
        if (!engine.isLive()) { history.clear(); lastSegment = -1; return; }
        Files.createDirectories(work);
        Path tmp = work.resolve("live.ts");
        int newest = engine.copyNewSegments(lastSegment, tmp);
        if (newest == lastSegment) return;
        boolean first = lastSegment < 0;
        lastSegment = newest;
        double[] db = Highlights.loudness(tmp, null);
        Files.deleteIfExists(tmp);
        if (first) { for (double d : db) push(d); return; }  // baseline only, no clips
        for (double d : db) {
            double median = median();
            boolean warmedUp = history.size() >= 40;  // enough baseline before we trust it
            push(d);
            if (!warmedUp || d < -40) continue;          // warm-up + silence can't trip
            if (d - median < threshold) continue;
            long now = System.currentTimeMillis();
            if (now < cooldownUntil) continue;
            cooldownUntil = now + 4000; // 4s cooldown so nearby spikes coalesce into one moment
            clipper.event(game.get(), "Highlight", "highlight", 1);
        }
    }

    private void push(double d) {
        history.addLast(d);
        while (history.size() > 240) history.removeFirst(); // bounded baseline
    }

    private double median() {
        if (history.isEmpty()) return 0;
        double[] s = history.stream().mapToDouble(Double::doubleValue).toArray();
        Arrays.sort(s);
        return s[s.length / 2];
    }
}
