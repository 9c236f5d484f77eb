/*
 * Builds short test clips with ffmpeg's lavfi sources, a grey picture over quiet noise whose
 * loudness an audio filter expression shapes over time, and checks Highlights.detect and
 * Highlights.loudness against them. Highlights.cut is checked without any media, on hand-made
 * Moments, for merging and clamping to the clip.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HighlightsTest {

    /**
     * Renders a 64x64, 5 fps grey video with noise audio of the given length, shaped by the filter
     * in audio; -shortest ends the file at the shorter of the two streams.
     */
    private static Path clip(Path dir, String name, String audio, int seconds) throws Exception {
        Path out = dir.resolve(name);
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "color=c=gray:s=64x64:r=5:d=" + seconds,
                "-f", "lavfi", "-i", "anoisesrc=a=0.02:r=48000:d=" + seconds, "-af", audio,
                "-shortest", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", out.toString()));
        return out;
    }

    @Test
    void loudBurstsAreFoundAndSteadyNoiseIsNot(@TempDir Path dir) throws Exception {
        // Noise is 25 times louder during 4 to 4.5 s, 5.5 to 6 s and 15 to 16 s and unchanged
        // elsewhere; eval=frame re-evaluates the expression for every frame, so the t-based
        // windows take effect.
        Path bursts = clip(dir, "bursts.mp4",
                "volume='if(between(t,4,4.5)+between(t,5.5,6)+between(t,15,16),25,1)':eval=frame", 20);
        List<Highlights.Moment> m = Highlights.detect(bursts, 20, 0, null);
        // The bursts at 4 s and 5.5 s lie 1 s apart and come back as one moment near 5.0, midway
        // between 4 and 6; the burst at 15 to 16 s gives 15.5.
        assertEquals(2, m.size(), "bursts 1 s apart join, the third stands alone: " + m);
        assertEquals(5.0, m.get(0).time(), 0.5);
        assertEquals(15.5, m.get(1).time(), 0.5);
        // a rise under the threshold asked for is no highlight
        assertEquals(List.of(), Highlights.detect(bursts, 20, 40, null));

        Path steady = clip(dir, "steady.mp4", "volume=1", 10);
        // 10 s of audio gives 40 loudness values, four per second.
        assertEquals(40, Highlights.loudness(steady, null).length);
        assertEquals(List.of(), Highlights.detect(steady, 10, 0, null));
    }

    @Test
    void reelMergesCloseMomentsAndClampsToTheClip() {
        // Moments are given out of order, with a 22 s clip, 5 s before and 3 s after each: 1 gives
        // 0 to 4 (clamped from -4), 6 gives 1 to 9 and overlaps it, so they join into 0 to 9; 20
        // gives 15 to 22 (clamped from 23).
        EditSpec reel = Highlights.cut(List.of(new Highlights.Moment(20),
                new Highlights.Moment(1), new Highlights.Moment(6)), 22, 5, 3);
        assertEquals(2, reel.segments.size());
        assertEquals(0, reel.segments.get(0).start);
        assertEquals(9, reel.segments.get(0).end);
        assertEquals(15, reel.segments.get(1).start);
        assertEquals(22, reel.segments.get(1).end);
        // With no moments the reel leaves the 22 s clip as it is.
        assertTrue(Highlights.cut(List.of(), 22, 5, 3).isUntouched(22));
    }
}
