package net.privirex.clips.core;
// SKELETON: to be written (issue 4)
import java.util.Optional;
public final class GameDetector {
    public record Game(String name, String path) {}
    public static String identify(String exePath, String commandLine) { throw new UnsupportedOperationException(); }
    public static Optional<Game> detect() { throw new UnsupportedOperationException(); }
}
