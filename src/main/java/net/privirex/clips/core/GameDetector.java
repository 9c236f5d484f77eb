package net.privirex.clips.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Knows which game is running: by its executable, its game library folder, or a Minecraft launch. */
public final class GameDetector {
    private GameDetector() {
    }

    /** A running game and the program it runs from. */
    public record Game(String name, String path) {}

    /** Games known by their executable, whatever folder they're in. */
    private static final Map<String, String> KNOWN = Map.of(
            "cs2.exe", "Counter-Strike 2",
            "league of legends.exe", "League of Legends",
            "valorant-win64-shipping.exe", "Valorant");

    /** Launchers and their helpers, crash handlers, installers and anti-cheat: never the game. */
    private static final Pattern NOT_GAMES = Pattern.compile("(steam|steamwebhelper|steamservice|epicgameslauncher"
            + "|epicwebhelper|riotclient.*|battle\\.net.*|unitycrashhandler.*|crashreportclient|.*setup.*|.*install.*"
            + "|.*redist.*|unins\\d*|easyanticheat.*|beservice.*|battleye.*|vgc|vgtray)(\\.exe)?");

    /** Folders inside a game library that hold tools, not games. */
    private static final Pattern TOOL_FOLDERS = Pattern.compile(
            "launcher|epic online services|steamworks shared|proton.*|steam ?linux ?runtime.*");

    /** Game libraries: the folder right below is the game. */
    private static final List<String> LIBRARIES = List.of("/steamapps/common/", "/epic games/");

    /** Minecraft launch classes: vanilla, Fabric and Quilt (Knot), Forge and NeoForge. */
    private static final List<String> MINECRAFT = List.of("net.minecraft.client.main.main", "knotclient",
            "cpw.mods.bootstraplauncher", "net.minecraftforge.", "net.neoforged.");

    /** The game's name for a program, or null when it's no game. */
    public static String identify(String exePath, String commandLine) {
        if (exePath == null || exePath.isBlank()) return null;
        String path = exePath.replace('\\', '/');
        String lower = path.toLowerCase(Locale.ROOT);
        String file = lower.substring(lower.lastIndexOf('/') + 1);
        if (KNOWN.containsKey(file)) return KNOWN.get(file);
        if (NOT_GAMES.matcher(file).matches()) return null;
        for (String library : LIBRARIES) {
            int start = lower.indexOf(library);
            if (start < 0) continue;
            start += library.length();
            int end = path.indexOf('/', start);
            if (end < 0) continue;
            String folder = path.substring(start, end);
            return TOOL_FOLDERS.matcher(folder.toLowerCase(Locale.ROOT)).matches() ? null : folder;
        }
        if (file.equals("java") || file.equals("javaw") || file.equals("java.exe") || file.equals("javaw.exe")) {
            String cmd = commandLine == null ? "" : commandLine.toLowerCase(Locale.ROOT);
            for (String launch : MINECRAFT) if (cmd.contains(launch)) return "Minecraft";
        }
        return null;
    }

    /** The first running process that is a game. */
    public static Optional<Game> detect() {
        return ProcessHandle.allProcesses().map(p -> {
            ProcessHandle.Info info = p.info();
            String exe = info.command().orElse(null);
            String name = identify(exe, String.join(" ", info.arguments().orElse(new String[0])));
            return name == null ? null : new Game(name, exe);
        }).filter(Objects::nonNull).findFirst();
    }
}
