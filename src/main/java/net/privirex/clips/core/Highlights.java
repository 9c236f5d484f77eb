package net.privirex.clips.core;
// SKELETON: to be written (issue 3)
import java.nio.file.Path;
import java.util.List;
import java.util.function.DoubleConsumer;
public final class Highlights {
    public record Moment(double time) {}
    public static double[] loudness(Path media, DoubleConsumer progress) throws Exception { throw new UnsupportedOperationException(); }
    public static List<Moment> detect(Path media, double duration, double threshold, DoubleConsumer progress) throws Exception { throw new UnsupportedOperationException(); }
    public static EditSpec cut(List<Moment> moments, double duration, double before, double after) { throw new UnsupportedOperationException(); }
}
