/*
 * Plays a media file by running separate ffmpeg processes for video frames, audio samples and
 * single stills, each read on its own daemon thread. open sizes the output and shows the first
 * still; play stops the previous session, takes a new generation number and starts the readers,
 * which quit once the shared counter moves past their number. The audio thread publishes its
 * playback line through a one-slot array so the video thread can pace against it. Still requests
 * go through a coalescing worker that skips decoding while playback runs.
 */
package net.privirex.clips.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Library;

/**
 * Video player fed by ffmpeg, which streams decoded BGR frames (scaled to at
 * most 1280x720) that are paced against the audio clock, or the wall clock when
 * there is no audio. A session is a generation: seek/speed/filter changes bump
 * it, which cancels the reader and restarts cleanly. All ffmpeg processes are
 * tracked so seeks can never orphan one.
 */
public final class VideoPlayer {
    /**
     * frame is called on a player worker thread, not on the caller's thread; ended fires only when
     * a session reads its stream to the end without being superseded.
     */
    public interface Listener { void frame(BufferedImage image, double time); default void ended() {} }

    /**
     * Sample rate in Hz shared by the ffmpeg resample step, the raw output format and the playback
     * line.
     */
    private static final int RATE = 48000;

    private final Listener listener;
    /**
     * Every stop and play bumps this counter, and each worker compares it with the value it
     * started with to decide when to quit.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private Path file;
    /**
     * fps is capped at 60 and falls back to 30 when the source rate is not positive.
     */
    private double duration, fps = 30;
    private volatile double time;
    private volatile double speed = 1;
    private volatile boolean playing;
    private boolean hasAudio;
    private volatile float volume = 1f;
    private int audioTracks = 1;
    private volatile String videoFilter = "";
    private volatile boolean muted;
    /**
     * Output frame size, kept even and within 1280x720; every raw frame read is w*h*3 bytes.
     */
    private int w = 960, h = 540;

    /**
     * Every ffmpeg process started through spawn, so stop can kill them all; guarded by
     * synchronizing on the list itself.
     */
    private final List<Process> procs = new ArrayList<>();
    private final Object stillLock = new Object();
    /**
     * pendingStill holds the newest requested still time, or null when none is queued; stillBusy
     * is true while a still worker runs; both are guarded by stillLock.
     */
    private Double pendingStill; private boolean stillBusy;

    public VideoPlayer(Listener listener) { this.listener = listener; }

    public void open(Path file, double durationSeconds, double sourceFps, boolean hasAudio, int sw, int sh) {
        stop();
        this.file = file;
        this.duration = durationSeconds;
        this.fps = Math.min(60, sourceFps > 0 ? sourceFps : 30);
        this.hasAudio = hasAudio;
        // Scales to fit 1280x720 without enlarging: 1920x1080 gives k = 0.667 and 1280x720, while
        // 640x480 gives k = min(2, 1.5), capped to 1. Math.max(1, ...) avoids dividing by a zero
        // size.
        double k = Math.min(1280.0 / Math.max(1, sw), 720.0 / Math.max(1, sh)); k = Math.min(1, k);
        // Clearing the low bit makes each side even, e.g. 853 becomes 852; the floor of 2 keeps a
        // tiny or zero source usable.
        w = Math.max(2, ((int) (sw * k)) & ~1); h = Math.max(2, ((int) (sh * k)) & ~1);
        time = 0;
        showFrame(0);
    }

    public boolean isPlaying() { return playing; }
    public double time() { return time; }
    public double duration() { return duration; }
    public double speed() { return speed; }
    public void setVolume(float v) { volume = v; }
    public void setAudioTracks(int n) { audioTracks = Math.max(1, n); }
    /** Live filter graph appended to the scale step; a change restarts the
     *  pipeline so the change shows immediately, playing or paused. */
    public void setVideoFilter(String f) {
        // A null filter is treated as no extra filter.
        String nf = f == null ? "" : f;
        if (nf.equals(videoFilter)) return;
        videoFilter = nf;
        // Restarts at the current position and speed, or redecodes the still when paused.
        if (playing) play(time, speed); else showFrame(time);
    }
    public void setMuted(boolean m) { muted = m; }

    public void play(double from, double speed) {
        if (file == null) return;
        stop();
        this.speed = speed;
        // The start is clamped to just before the end, e.g. from = 100 in a 60 s clip starts at
        // 59.98.
        this.time = Math.max(0, Math.min(from, duration - 0.02));
        playing = true;
        // Taken after stop's own bump, so threads of every earlier session see a mismatch and
        // exit.
        final int gen = generation.incrementAndGet();
        final double start = time;
        final long wallStart = System.nanoTime();
        // Shared between the two threads: null until the audio thread starts its line, and clock
        // falls back to the wall clock while it is null.
        SourceDataLine[] line = new SourceDataLine[1];
        if (hasAudio) {
            Thread at = new Thread(() -> runAudio(gen, start, speed, line), "player-audio");
            at.setDaemon(true); at.start();
        }
        Thread vt = new Thread(() -> runVideo(gen, start, speed, wallStart, line), "player-video");
        vt.setDaemon(true); vt.start();
    }

    public void pause() { stop(); }

    /**
     * Bumping the generation makes running loops exit at their next check; killing the processes
     * also ends reads blocked on ffmpeg output.
     */
    private void stop() {
        playing = false;
        generation.incrementAndGet();
        synchronized (procs) { for (Process p : procs) p.destroyForcibly(); procs.clear(); }
    }

    public void close() { stop(); file = null; }

    public void seek(double t) {
        // The inner Math.max keeps the upper bound at zero or above when the duration is under
        // 0.02 s.
        t = Math.max(0, Math.min(t, Math.max(0, duration - 0.02)));
        if (playing) play(t, speed); else { time = t; showFrame(t); }
    }

    private Process spawn(List<String> args) throws IOException {
        // Error output is discarded, and the process is registered so stop can kill it.
        Process p = Ffmpeg.builder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        synchronized (procs) { procs.add(p); }
        return p;
    }

    private void runVideo(final int gen, final double start, final double speed,
                          final long wallStart, final SourceDataLine[] line) {
        Process p = null;
        try {
            // The fps filter fixes the output rate at this.fps, so frame n belongs at start + n /
            // fps.
            String vf = "fps=" + Library.fmt(fps) + ",scale=" + w + ":" + h + ":flags=fast_bilinear"
                    + (videoFilter.isEmpty() ? "" : "," + videoFilter);
            p = spawn(List.of(
                    "-loglevel", "error", "-ss", Library.fmt(start), "-i", file.toString(), "-an",
                    "-vf", vf, "-f", "rawvideo", "-pix_fmt", "bgr24", "-"));
            DataInputStream in = new DataInputStream(new BufferedInputStream(p.getInputStream(), 1 << 20));
            final int frameBytes = w * h * 3;
            ArrayDeque<BufferedImage> pool = new ArrayDeque<>();
            long n = 0;
            while (generation.get() == gen) {
                // Each image passed to the listener is replaced by a fresh one in the pool, so
                // this loop never writes into an image the listener already holds.
                BufferedImage img = pool.isEmpty() ? new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR) : pool.poll();
                byte[] dst = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                // End of stream is the normal exit and leads to the end-of-playback handling
                // below.
                try { in.readFully(dst, 0, frameBytes); } catch (EOFException eof) { break; }
                // Pace against the audio clock when there is one, else the wall clock;
                // frame deadlines are absolute from the session start.
                double ft = start + n / fps; n++;
                while (generation.get() == gen) {
                    double clock = clock(start, speed, wallStart, line[0]);
                    // Dividing by speed turns media seconds into real seconds, e.g. a frame 0.1 s
                    // ahead at speed 2 waits 0.05 s; sleeps of 1 to 20 ms keep the generation and
                    // clock rechecked.
                    double ahead = (ft - clock) / speed;
                    if (ahead <= 0.002) break;
                    Thread.sleep(Math.max(1, Math.min(20, (long) (ahead * 1000))));
                }
                if (generation.get() != gen) break;
                double clock = clock(start, speed, wallStart, line[0]);
                // Example: clock 10.4 and ft 10.1 differ by 0.3, so the frame is skipped; n has
                // already advanced, so later deadlines stay correct.
                if (clock - ft > 0.25) continue; // far behind: drop + keep decoding
                time = ft;
                listener.frame(img, ft);
                if (pool.size() < 3) pool.add(new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR));
            }
            // Reports the end only if no newer session has started.
            if (generation.get() == gen) { playing = false; time = Math.min(duration, time); listener.ended(); }
        } catch (Exception ignored) { if (generation.get() == gen) playing = false; } finally {
            if (p != null) p.destroyForcibly();
        }
    }

    /**
     * Example: start 5 s, 2 s of audio played at speed 1.5 gives 5 + 2 * 1.5 = 8.0 s.
     */
    private double clock(double start, double speed, long wallStart, SourceDataLine line) {
        if (line != null) return start + (line.getMicrosecondPosition() / 1_000_000.0) * speed;
        return start + ((System.nanoTime() - wallStart) / 1_000_000_000.0) * speed;
    }

    private void runAudio(final int gen, final double start, final double speed, final SourceDataLine[] lineOut) {
        Process p = null; SourceDataLine line = null;
        try {
            StringBuilder af = new StringBuilder("aresample=" + RATE);
            // Each atempo step here halves the tempo until the remainder is at least 0.5, e.g.
            // 0.25 gives atempo=0.5 twice and 0.3 gives atempo=0.5 then atempo=0.6.
            double s = speed; while (s < 0.5) { af.append(",atempo=0.5"); s /= 0.5; }
            if (Math.abs(s - 1) > 1e-6) af.append(",atempo=").append(Library.fmt(s));
            List<String> args = new ArrayList<>(List.of("-loglevel", "error", "-ss", Library.fmt(start),
                    "-i", file.toString(), "-vn"));
            if (audioTracks >= 2) {
                // Mix every audio track into one stream.
                StringBuilder in = new StringBuilder();
                for (int i = 0; i < audioTracks; i++) in.append("[0:a:").append(i).append("]");
                // amix with normalize=0 keeps each track at its own level instead of dividing by
                // the input count.
                args.addAll(List.of("-filter_complex", in + "amix=inputs=" + audioTracks + ":normalize=0," + af + "[pa]", "-map", "[pa]"));
            } else args.addAll(List.of("-af", af.toString()));
            // Signed 16-bit little-endian stereo at RATE: 4 bytes per frame, matching the line
            // format below.
            args.addAll(List.of("-f", "s16le", "-ac", "2", "-ar", String.valueOf(RATE), "-"));
            p = spawn(args);
            AudioFormat fmt = new AudioFormat(RATE, 16, 2, true, false);
            line = AudioSystem.getSourceDataLine(fmt);
            // 38400 bytes of line buffer, 0.2 s at 192000 bytes per second.
            line.open(fmt, RATE * 4 / 5);
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            int r; boolean started = false;
            while (generation.get() == gen && (r = in.readNBytes(buf, 0, buf.length)) > 0) {
                r -= r % 4; // keep 16-bit stereo alignment
                // Volume and mute are read per chunk, so a change is heard within about 21 ms
                // (4096 bytes at 192000 bytes per second).
                float v = muted ? 0f : volume;
                if (v != 1f) { // scale each 16-bit little-endian sample by the volume
                    for (int i = 0; i + 1 < r; i += 2) {
                        int sample = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                        // Clamping prevents wraparound, e.g. 30000 at volume 1.5 becomes 45000 and
                        // is held at 32767.
                        sample = Math.max(-32768, Math.min(32767, Math.round(sample * v)));
                        buf[i] = (byte) sample; buf[i + 1] = (byte) (sample >> 8);
                    }
                }
                line.write(buf, 0, r);
                // The line is started and published only after the first write, so video pacing
                // uses its position only once audio is flowing.
                if (!started) { line.start(); lineOut[0] = line; started = true; }
            }
            // Only a natural end plays out the buffered tail; a superseded session stops at once.
            if (generation.get() == gen) line.drain();
        } catch (Exception ignored) {
        } finally {
            // Unpublishing before closing returns the video thread to the wall clock.
            lineOut[0] = null;
            if (line != null) { line.stop(); line.close(); }
            if (p != null) p.destroyForcibly();
        }
    }

    /** Shows a single still frame at {@code t}. Requests coalesce: while a
     *  decode runs, only the newest requested time is decoded next. */
    public void showFrame(double t) {
        if (file == null) return;
        synchronized (stillLock) {
            pendingStill = t;
            if (stillBusy) return; // the running decode will grab the newest
            stillBusy = true;
        }
        Thread th = new Thread(() -> {
            while (true) {
                double want;
                synchronized (stillLock) {
                    if (pendingStill == null) { stillBusy = false; return; }
                    want = pendingStill; pendingStill = null;
                }
                // Requests that arrive during playback are dropped, and the loop moves on to the
                // next pending time.
                if (playing) continue;
                BufferedImage img = decodeStill(want);
                // A still that finishes after playback has started is discarded.
                if (img != null && !playing) listener.frame(img, want);
            }
        }, "player-still");
        th.setDaemon(true); th.start();
    }

    private BufferedImage decodeStill(double t) {
        Process p = null;
        try {
            // Keeps the seek point at least 0.05 s before the end.
            double at = Math.max(0, Math.min(t, duration - 0.05));
            p = Ffmpeg.builder(List.of(
                    "-loglevel", "error", "-ss", Library.fmt(at), "-i", file.toString(), "-an",
                    "-frames:v", "1",
                    "-vf", "scale=" + w + ":" + h + ":flags=fast_bilinear"
                            + (videoFilter.isEmpty() ? "" : "," + videoFilter),
                    "-f", "rawvideo", "-pix_fmt", "bgr24", "-"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
            byte[] dst = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            // Reads exactly one frame; short output throws and null is returned. This process is
            // not added to procs, so stop does not kill it.
            new DataInputStream(p.getInputStream()).readFully(dst);
            return img;
        } catch (Exception e) { return null; } finally { if (p != null) p.destroyForcibly(); }
    }
}
