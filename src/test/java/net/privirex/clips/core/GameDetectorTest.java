/*
 * Checks GameDetector in two ways: identify maps an executable path and command line to a game
 * name or to null, and detect finds a running process whose binary lies under a steamapps/common
 * folder and names the game after that folder.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameDetectorTest {

    @Test
    void identifiesTheBranchesTheSelftestLeavesOut() {
        assertEquals("League of Legends",
                GameDetector.identify("C:\\Riot Games\\League of Legends\\Game\\League of Legends.exe", ""));
        // Two Java launches with different main classes map to the same name, so identify reads
        // the command line and not only the executable; the upper-case JAVAW.EXE path must match
        // too.
        assertEquals("Minecraft", GameDetector.identify("/usr/lib/jvm/bin/java",
                "-cp a.jar cpw.mods.bootstraplauncher.BootstrapLauncher --launchTarget forgeclient"));
        assertEquals("Minecraft", GameDetector.identify("C:\\Java\\bin\\JAVAW.EXE", "-cp x net.minecraft.client.main.Main"));
        // A crash reporter inside a game's folder must give null, not the game.
        assertNull(GameDetector.identify("C:\\Program Files\\Epic Games\\Fortnite\\Engine\\CrashReportClient.exe", ""));
        assertEquals("Celeste",
                GameDetector.identify("/home/me/.local/share/Steam/steamapps/common/Celeste/Celeste.bin.x86_64", ""));
    }

    @Test
    void detectFindsAGameRunningFromASteamLibrary(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("steamapps/common/Unit Arena"));
        Path bin = folder.resolve("UnitArena");
        // A copy of /bin/sleep under a new name gives a real process whose path lies in the game
        // folder; it runs 20 s, and the 300 ms pause gives it time to appear before detect looks.
        Files.copy(Path.of("/bin/sleep"), bin);
        bin.toFile().setExecutable(true);
        Process p = new ProcessBuilder(bin.toString(), "20").start();
        try {
            Thread.sleep(300);
            var game = GameDetector.detect().orElseThrow();
            assertEquals("Unit Arena", game.name());
            assertEquals(bin.toString(), game.path());
        } finally {
            p.destroyForcibly();
        }
    }
}
