/*
 * Lays out a drive folder holding two console-style capture paths and one plain video, then runs
 * WatchFolders.scan into a Library three times. It checks that game and tag are read from the
 * path, that files are copied rather than moved, that a just-written file is held back until its
 * modification time is old enough, and that a library reloaded from disk still skips files already
 * imported.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class WatchFoldersTest {

    /**
     * Encodes a one-second red clip with ffmpeg, then backdates its modification time by ageMs; in
     * this test 60_000 counts as settled and 0 as still being written.
     */
    private static void video(Path file, long ageMs) throws Exception {
        Files.createDirectories(file.getParent());
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=red:s=64x64:d=1",
                "-pix_fmt", "yuv420p", file.toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - ageMs));
    }

    @Test
    void importsConsoleCapturesOnceAfterTheyHaveSettled() throws Exception {
        // Under target/: the library's thumbnail threads may still write after the test.
        Path dir = Files.createTempDirectory(Path.of("target"), "watchfolders");
        Settings s = new Settings();
        s.clipsFolder = dir.resolve("library").toString();
        Library lib = new Library(s);
        Path usb = dir.resolve("usb");
        // Paths in the shapes consoles write: the folder or file name carries the game title and a
        // timestamp.
        Path ps5 = usb.resolve("PS5/CREATE/Video Clips/Astro Bot/Astro Bot_20250131201500.mp4");
        Path xbox = usb.resolve("Xbox Captures/Forza Horizon 5-2025_01_31-20_15_00.mp4");
        Path plain = usb.resolve("misc/holiday.mp4");
        video(ps5, 60_000);
        video(xbox, 60_000);
        video(plain, 0);
        // A folder that does not exist comes first in the list; the scan must pass over it and
        // still read the next one.
        s.watchFolders.add(dir.resolve("no such drive").toString());
        s.watchFolders.add(usb.toString());

        List<Clip> first = WatchFolders.scan(s, lib);
        // The plain video was written just now and is skipped, so only the two backdated captures
        // come in, in the order asserted below.
        assertEquals(2, first.size());
        assertEquals("Astro Bot", first.get(0).game);
        assertEquals(List.of("ps5"), first.get(0).tags);
        assertEquals("Forza Horizon 5", first.get(1).game);
        assertEquals(List.of("xbox"), first.get(1).tags);
        // importedFrom keeps the absolute path of the source file.
        assertEquals(ps5.toAbsolutePath().toString(), first.get(0).importedFrom);
        assertTrue(Files.exists(ps5), "the console's file is copied, not moved");
        assertTrue(Files.exists(first.get(0).path(lib.root())));

        // The plain video was still copying; once it is older it comes in with no game.
        Files.setLastModifiedTime(plain, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        List<Clip> second = WatchFolders.scan(s, lib);
        assertEquals(1, second.size());
        assertEquals("", second.get(0).game);
        assertTrue(second.get(0).tags.isEmpty());
        // Three clips: the two captures from the first scan plus the plain video.
        assertEquals(3, lib.all().size());

        // A fresh library read from disk still knows what was imported.
        Library reloaded = new Library(s);
        reloaded.load();
        // Nothing is imported twice, even into a new Library instance loaded from disk.
        assertTrue(WatchFolders.scan(s, reloaded).isEmpty());
    }
}
