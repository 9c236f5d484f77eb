package net.privirex.clips.core;
// SKELETON: to be written (issue 5)
import java.util.List;
public final class WatchFolders {
    public static List<Clip> scan(Settings settings, Library library) throws Exception { throw new UnsupportedOperationException(); }
}
