/*
 * Holds every user setting as public fields that Gson writes to and reads from settings.json, with
 * each field's initializer as its default. The settings page and the rest of the program read and
 * change one shared instance, then call save() to write the whole object back. load() fills in
 * what a saved file lacks: defaults where there is no file or it can't be read, an empty watch
 * list, and a one-time GSI token that it saves at once. appDir() picks the folder per platform
 * unless a test has set an override.
 */
package net.privirex.clips.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Everything the user can set, stored with Gson as settings.json in the app folder. */
public final class Settings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Static, so Gson neither writes nor reads it; it is volatile so an override set on one thread
     * is seen by appDir() on any other.
     */
    private static volatile Path appDirOverride;

    // --- library ---
    public String clipsFolder = Path.of(System.getProperty("user.home"), "Videos", "Evade Clips").toString();
    public String ffmpegPath = "";
    /** GB; 0 = no limit. */
    public double storageLimitGb = 50;
    public boolean protectFavorites = true;
    public boolean hoverPreview = true;
    public String defaultGame = "";

    // --- capture ---
    /** "screen", "window", "region", or the test sources "test", "test-noise", "test-calm", "test-bursts". */
    public String source = "screen";
    public int monitor = 0;
    public String windowTitle = "";
    public int regionX = 0, regionY = 0, regionW = 1280, regionH = 720;
    public int fps = 60;
    /** Output height; 0 = native. */
    public int resolution = 1080;
    /** 1..3 */
    public int quality = 2;
    /** "auto", "h264" or "hevc". */
    public String codec = "auto";
    public String encoder = "";
    public double replayBitrateMbps = 0.0;
    public double recordBitrateMbps = 0.0;
    public boolean captureCursor = true;

    // --- audio ---
    public boolean recordSystemAudio = true;
    public String systemAudioDevice = "";
    public boolean recordMic = true;
    public String micDevice = "";
    public double micVolume = 1.0;
    public boolean recordVoice = false;
    public String voiceDevice = "";

    // --- replay ---
    public boolean replayEnabled = true;
    public int replaySeconds = 30;
    public int replayAfterSeconds = 0;
    public boolean replayOnLaunch = false;
    public boolean autoReplayForGames = true;

    // --- app ---
    public boolean showToast = true;
    public boolean playSound = true;
    public boolean minimizeToTray = true;

    // --- hotkeys ---
    public String hotkeySaveClip = "Alt+F10";
    public String hotkeyRecord = "Alt+F9";
    public String hotkeyMarker = "Alt+F8";

    // --- control API ---
    public boolean controlServer = true;
    /**
     * The settings page limits this to 1024..65535; it is also the port handed to the CS2 config
     * install.
     */
    public int controlPort = 47990;

    // --- events ---
    public int autoClipBefore = 20;
    public int autoClipAfter = 4;
    public boolean clipDeaths = false;
    public boolean cs2Events = true;
    public boolean cs2HeadshotsOnly = false;
    /** "off", "kills" or "all". */
    public String cs2FullRounds = "off";
    /**
     * Filled in by load() when blank and shared by the CS2 config and the control server, so
     * changing it means installing the CS2 config again.
     */
    public String gsiToken = "";
    public boolean leagueEvents = true;
    public boolean liveHighlights = false;
    /** "low", "medium" or "high". */
    public String liveSensitivity = "medium";
    public boolean autoHighlights = true;

    // --- voice ---
    public boolean voiceCommands = false;

    // --- sharing ---
    public String cloudUrl = "";
    public String cloudRegisterSecret = "";
    public String cloudAccount = "";
    public String cloudKey = "";
    public String cloudViewToken = "";
    public String cloudBase = "";
    /** "off", "favorites" or "all". */
    public String cloudSync = "off";
    public boolean sharePrivateByDefault = false;
    public boolean pullPhoneUploads = true;

    // --- watermark ---
    public boolean watermarkEnabled = false;
    public String watermarkText = "";
    public String watermarkImage = "";
    public String watermarkPosition = "bottom-right";
    /** % of the frame. */
    public double watermarkSize = 4.0;
    public double watermarkOpacity = 0.85;
    /** % of the short side. */
    public double watermarkMargin = 2.0;

    // --- console captures ---
    public List<String> watchFolders = new ArrayList<>();

    /** The per-user app-data folder (or the one a test pointed us at). */
    public static Path appDir() {
        // Example without an override on Linux with XDG_CONFIG_HOME unset and user.home /home/u:
        // the result is /home/u/.config/evade-clips. On Windows without APPDATA the folder falls
        // back to the home directory.
        Path o = appDirOverride;
        if (o != null) return o;
        String home = System.getProperty("user.home");
        if (Ffmpeg.WINDOWS) {
            String appData = System.getenv("APPDATA");
            return Path.of(appData != null ? appData : home, "Evade Clips");
        }
        if (System.getProperty("os.name", "").toLowerCase().contains("mac"))
            return Path.of(home, "Library", "Application Support", "Evade Clips");
        String xdg = System.getenv("XDG_CONFIG_HOME");
        return Path.of(xdg != null && !xdg.isBlank() ? xdg : Path.of(home, ".config").toString(), "evade-clips");
    }

    public static void overrideAppDir(Path dir) { appDirOverride = dir; }

    private static Path file() { return appDir().resolve("settings.json"); }

    /** The saved settings, or the defaults when there are none (or they can't be read). */
    public static Settings load() {
        Settings s = null;
        try {
            // Gson returns null for an empty file, and the null check below turns that, a missing
            // file and a parse failure into the defaults alike. Fields the file leaves out keep
            // their initializers, because Gson builds the object with the no-argument constructor.
            if (Files.exists(file())) s = GSON.fromJson(Files.readString(file()), Settings.class);
        } catch (Exception e) {
            System.err.println("[clips] settings unreadable, using defaults: " + e.getMessage());
        }
        if (s == null) s = new Settings();
        // An explicit "watchFolders": null in the file would otherwise leave a null list for the
        // watch-folder scan and the settings page.
        if (s.watchFolders == null) s.watchFolders = new ArrayList<>();
        // The CS2 config and the control server must agree on one token, made once.
        if (s.gsiToken == null || s.gsiToken.isBlank()) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            s.gsiToken = HexFormat.of().formatHex(b);
            s.save();
        }
        return s;
    }

    public synchronized void save() {
        // The full JSON goes to settings.json.tmp first and only then replaces settings.json, so a
        // failed write leaves the previous file in place. Failures are only logged, so callers
        // can't tell whether the save worked.
        try {
            Files.createDirectories(appDir());
            Path tmp = file().resolveSibling("settings.json.tmp");
            Files.writeString(tmp, GSON.toJson(this));
            Files.move(tmp, file(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[clips] couldn't save settings: " + e.getMessage());
        }
    }

    /**
     * Read each time from clipsFolder, so it follows a change made on the settings page.
     */
    public Path clipsDir() { return Path.of(clipsFolder); }
}
