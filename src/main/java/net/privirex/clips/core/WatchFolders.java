package net.privirex.clips.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Imports console captures (a PS5 or Xbox USB drive, say) from the folders the user watches. */
public final class WatchFolders {
    private WatchFolders() {
    }

    /** PS5: {@code .../PS5/CREATE/Video Clips/<Game>/<Game>_YYYYMMDDhhmmss.mp4}. */
    private static final Pattern PS5 = Pattern.compile("(?i).*/PS5/CREATE/Video Clips/([^/]+)/[^/]+");
    /** Xbox: {@code .../Xbox Captures/<Game>-YYYY_MM_DD-hh_mm_ss.mp4}. */
    private static final Pattern XBOX = Pattern.compile("(.+)-\\d{4}_\\d{2}_\\d{2}-\\d{2}_\\d{2}_\\d{2}");

    /** A file changed more recently than this may still be copying. */
    private static final long SETTLE_MS = 30_000;

    /** Copies the new videos from the watched folders into the library; returns the clips this call added. */
    public static List<Clip> scan(Settings settings, Library library) throws Exception {
        Set<String> imported = new HashSet<>();
        for (Clip c : library.all()) if (c.importedFrom != null) imported.add(c.importedFrom);
        long settled = System.currentTimeMillis() - SETTLE_MS;
        List<Clip> added = new ArrayList<>();
        for (String folder : settings.watchFolders) {
            Path root = Path.of(folder);
            if (!Files.isDirectory(root)) continue;
            // Walk past what can't be read, such as a drive root's system folders.
            List<Path> files = new ArrayList<>();
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) {
                    if (a.isRegularFile() && Library.VIDEO_EXT.contains(Library.ext(p))) files.add(p);
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFileFailed(Path p, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
            files.sort(null);
            for (Path f : files) {
                String from = f.toAbsolutePath().toString();
                if (imported.contains(from) || Files.getLastModifiedTime(f).toMillis() > settled) continue;
                String game = null, tag = null;
                Matcher ps5 = PS5.matcher(from.replace(File.separatorChar, '/'));
                Matcher xbox = XBOX.matcher(Library.prettyName(f));
                if (ps5.matches()) { game = ps5.group(1); tag = "ps5"; }
                else if (xbox.matches()) { game = xbox.group(1); tag = "xbox"; }
                // Copy, never move: the folder is often the console's own drive.
                Path dest = Library.unique(library.folder(Clip.Kind.IMPORT), f.getFileName().toString());
                try {
                    Files.createDirectories(dest.getParent());
                    Files.copy(f, dest);
                    Clip c = library.addNew(dest, Clip.Kind.IMPORT, null, game, null, null);
                    c.importedFrom = from;
                    if (tag != null && !c.tags.contains(tag)) c.tags.add(tag);
                    library.update(c);
                    imported.add(from);
                    added.add(c);
                } catch (IOException e) {
                    Files.deleteIfExists(dest);
                    System.err.println("[clips] import failed for " + f + ": " + e.getMessage());
                }
            }
        }
        return added;
    }
}
