package net.privirex.clips.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleConsumer;

/**
 * Highlight detection from the sound of the action: moments are where the
 * audio jumps well above the clip's own baseline (median loudness), and a
 * reel keeps a few seconds around each.
 */
public final class Highlights {
    private Highlights() {
    }

    /** A highlight, in seconds into the clip. */
    public record Moment(double time) {}

    /** Loudness window length in seconds. */
    private static final double WINDOW = 0.25;
    private static final int RATE = 16000;
    /** Level given to digital silence. */
    private static final double FLOOR = -90;
    /** Nothing quieter than this counts as a highlight. */
    private static final double MIN_LOUD = -40;
    /** Loud runs closer than this join into one moment. */
    private static final double JOIN = 1.5;

    /**
     * RMS level (dBFS) of each consecutive {@link #WINDOW} of the first audio
     * stream; empty when the file has no audio. {@code progress} (may be null)
     * gets the seconds decoded so far.
     */
    public static double[] loudness(Path media, DoubleConsumer progress) throws IOException {
        if (!Ffmpeg.probe(media).hasAudio()) return new double[0];
        Process p = Ffmpeg.builder(List.of("-loglevel", "error", "-i", media.toString(),
                "-map", "0:a:0", "-vn", "-ac", "1", "-ar", String.valueOf(RATE),
                "-f", "s16le", "-")).start();
        StringBuilder err = new StringBuilder();
        Thread errReader = Ffmpeg.drain(p.getErrorStream(), err);
        int per = (int) (RATE * WINDOW);
        double[] out = new double[64];
        int n = 0;
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[per * 2];
            int r;
            // readNBytes fills a whole window except at the end; a trailing
            // part window counts when it holds at least half a window.
            while ((r = in.readNBytes(buf, 0, buf.length)) > 0) {
                int count = r / 2;
                if (count < per / 2) break;
                double sum = 0;
                for (int i = 0; i < count * 2; i += 2) {
                    double s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8)) / 32768.0;
                    sum += s * s;
                }
                double rms = Math.sqrt(sum / count);
                if (n == out.length) out = Arrays.copyOf(out, n * 2);
                out[n++] = rms <= 0 ? FLOOR : Math.max(FLOOR, 20 * Math.log10(rms));
                if (progress != null) progress.accept(n * WINDOW);
            }
        }
        int code = Ffmpeg.await(p, errReader);
        if (code != 0 && n == 0)
            throw new IOException("ffmpeg failed: " + Ffmpeg.tail(err.toString()));
        return Arrays.copyOf(out, n);
    }

    /**
     * Loud moments: runs of windows at least {@code threshold} dB (0 or less:
     * 12 dB) above the median and louder than -40 dBFS, joined when closer
     * than 1.5 s, each timed at its middle. {@code progress} gets 0..1 of
     * {@code duration}.
     */
    public static List<Moment> detect(Path media, double duration, double threshold,
                                      DoubleConsumer progress) throws IOException {
        double[] db = loudness(media, progress == null || duration <= 0 ? null
                : t -> progress.accept(Math.min(1, t / duration)));
        List<Moment> moments = new ArrayList<>();
        if (db.length > 0) {
            double[] sorted = db.clone();
            Arrays.sort(sorted);
            double baseline = sorted[sorted.length / 2];
            double rise = threshold > 0 ? threshold : 12.0;
            int runStart = -1, runEnd = -1; // windows [runStart, runEnd)
            for (int i = 0; i < db.length; i++) {
                if (db[i] <= MIN_LOUD || db[i] - baseline < rise) continue;
                if (runStart >= 0 && (i - runEnd) * WINDOW >= JOIN) {
                    moments.add(new Moment((runStart + runEnd) * WINDOW / 2));
                    runStart = -1;
                }
                if (runStart < 0) runStart = i;
                runEnd = i + 1;
            }
            if (runStart >= 0) moments.add(new Moment((runStart + runEnd) * WINDOW / 2));
        }
        if (progress != null) progress.accept(1);
        return moments;
    }

    /**
     * An edit keeping [time - before, time + after] around each moment,
     * clamped to the clip and merged where they overlap; the whole clip when
     * there are no moments.
     */
    public static EditSpec cut(List<Moment> moments, double duration, double before, double after) {
        if (moments.isEmpty()) return EditSpec.whole(duration);
        EditSpec e = new EditSpec();
        List<Moment> ordered = new ArrayList<>(moments);
        ordered.sort(Comparator.comparingDouble(Moment::time));
        for (Moment m : ordered) {
            double start = Math.max(0, m.time() - before);
            double end = Math.min(duration, m.time() + after);
            EditSpec.Segment last = e.segments.isEmpty() ? null : e.segments.get(e.segments.size() - 1);
            if (last != null && start <= last.end) last.end = Math.max(last.end, end);
            else e.segments.add(new EditSpec.Segment(start, end, 1.0));
        }
        return e;
    }
}
