package net.privirex.clips.core;
// SKELETON: to be written (issue 7)
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
public final class VoiceCommands implements AutoCloseable {
    public interface Engine extends AutoCloseable {
        void recognize(InputStream pcm, Consumer<String> results) throws Exception;
        void start(String micName, Consumer<String> results) throws Exception;
        void stop();
        boolean listening();
        @Override void close();
    }
    public enum Command { CLIP, RECORD_START, RECORD_STOP, MARKER }
    public VoiceCommands(Path modelDir) throws IOException { throw new UnsupportedOperationException(); }
    public void start(String mic, Consumer<Command> onCommand) throws Exception { throw new UnsupportedOperationException(); }
    public void recognize(InputStream pcm, Consumer<Command> onCommand) throws Exception { throw new UnsupportedOperationException(); }
    public static Path modelDir() { throw new UnsupportedOperationException(); }
    public static boolean modelInstalled() { throw new UnsupportedOperationException(); }
    public static boolean libsInstalled() { throw new UnsupportedOperationException(); }
    public static void downloadLibs(DoubleConsumer progress) throws IOException { throw new UnsupportedOperationException(); }
    public static boolean ready() { throw new UnsupportedOperationException(); }
    @Override public void close() { throw new UnsupportedOperationException(); }
}
