/*
 * Wires together the settings, clip library, capture engine, event detectors, cloud sharing and
 * control surfaces, and exposes the actions that hotkeys, voice commands, the local control server
 * and the UI all call. Work that could block leaves the caller's thread: clip saves, recording
 * toggles, highlight scans and beeps each get their own thread, while two daemon loops handle
 * folder imports with cloud notices and game detection. Exports, montages, shrinks and shares go
 * through one single-thread queue whose rows listeners can watch. The engine's status reports land
 * in a volatile snapshot that the control server reads, and results reach the user through notify,
 * which can log, beep and show a toast on the Swing thread. The constructor builds everything,
 * start() brings the loops, hotkeys and server up, and shutdown() stops them and cancels every
 * tracked export.
 */
package net.privirex.clips.ui;

import com.google.gson.JsonObject;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import net.privirex.clips.core.CaptureEngine;
import net.privirex.clips.core.Clip;
import net.privirex.clips.core.CloudShare;
import net.privirex.clips.core.ControlServer;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Exporter;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.GameDetector;
import net.privirex.clips.core.Highlights;
import net.privirex.clips.core.Hotkeys;
import net.privirex.clips.core.Library;
import net.privirex.clips.core.Settings;
import net.privirex.clips.core.VoiceCommands;
import net.privirex.clips.core.WatchFolders;
import net.privirex.clips.events.AutoClipper;
import net.privirex.clips.events.Cs2Integration;
import net.privirex.clips.events.LeagueIntegration;
import net.privirex.clips.events.LiveHighlights;

/** Owns the long-lived components and the "turn it on" logic the UI and the control server share. */
public final class App {
    public final Settings settings;
    public final Library library;
    public final CaptureEngine engine;
    public final Hotkeys hotkeys = new Hotkeys();
    public final ControlServer server = new ControlServer();
    /**
     * Starts as an OFF snapshot so the control server's status call has something to report before
     * the engine's first update arrives.
     */
    public volatile CaptureEngine.Status status = new CaptureEngine.Status(CaptureEngine.State.OFF, false, 0, 0, "", "");

    /**
     * One worker thread, so queued jobs run strictly one at a time in submission order; daemon, so
     * a pending export does not keep the JVM alive on exit.
     */
    private final ExecutorService exports = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "export");
        t.setDaemon(true);
        return t;
    });
    /** Every export job we know about, for the live queue. */
    private final List<ExportJob> jobs = new CopyOnWriteArrayList<>();
    /**
     * Called directly by jobsChanged on whichever thread changed a job, often the export worker,
     * so listeners must move to the Swing thread themselves if they touch the UI.
     */
    private final List<Runnable> jobListeners = new CopyOnWriteArrayList<>();
    /**
     * No-op defaults until the UI installs real callbacks, so control-server requests that arrive
     * earlier do nothing instead of failing on null.
     */
    public Consumer<Clip> openEditor = c -> {};
    public Runnable showWindow = () -> {};
    /**
     * Written only by the game watcher loop and read from other threads by gameFor, the live
     * watcher supplier and the League polling check.
     */
    public volatile String currentGame;
    public final AutoClipper autoClipper;
    public final Cs2Integration cs2;
    public final LeagueIntegration league;
    public final CloudShare cloud;
    public final LiveHighlights live;
    /** Games that report their own events — the live watcher stands down for these. */
    static final Set<String> EVENT_GAMES = Set.of(
            "Counter-Strike 2", "League of Legends", "Minecraft");
    /**
     * True only while the capture was started by the game watcher, so leaving a game stops a
     * capture the watcher started, not one the user turned on.
     */
    private volatile boolean autoStarted;

    /**
     * Set by the UI after construction and may stay null; notify and saveClipNow check for that
     * before showing anything.
     */
    public Toast toast;
    private VoiceCommands voice;

    public App(Settings settings) {
        this.settings = settings;
        Ffmpeg.configure(settings.ffmpegPath);
        library = new Library(settings);
        engine = new CaptureEngine(settings, library);
        // Each engine status report replaces the whole snapshot, so readers see one consistent
        // record rather than fields from different moments.
        engine.onStatus(s -> status = s);
        // Automatic clip requests all funnel through one place.
        autoClipper = new AutoClipper((secs, title, game, tags) -> {
            // Automatic requests are dropped without a message when capture is off, whereas
            // saveClipNow would throw and trigger an error notice for every detected event.
            if (!engine.isLive()) return;
            saveClipNow(secs, 0, title, game, tags);
        });
        cs2 = new Cs2Integration(autoClipper, settings.gsiToken);
        cloud = new CloudShare(settings);
        // Forward event markers to the capture while it's live.
        autoClipper.onMarker = label -> { if (engine.isLive()) engine.addMarker(label); };
        // The game supplier calls gameFor(null) on each use, so the live watcher always files
        // moments under the game running at that moment.
        live = new LiveHighlights(engine, autoClipper, () -> gameFor(null), library.metaDir().resolve("live"));
        // Upload new clips according to the cloud sync setting.
        library.onAdded(c -> {
            // "all" uploads every new clip, "favorites" uploads exports and favourited clips, and
            // any other value, including an unknown one, uploads nothing.
            boolean sync = switch (settings.cloudSync) {
                case "all" -> true;
                case "favorites" -> c.kind == Clip.Kind.EXPORT || c.favorite;
                default -> false;
            };
            if (sync && cloud.configured()) shareClip(c, false);
        });
        league = new LeagueIntegration(autoClipper);
        // Runs last because it writes into the clipper, cs2, live and league objects, all of which
        // must already exist.
        applyEventSettings();
    }

    /** Pushes the event settings into the live detectors — called on startup and from the settings page. */
    public void applyEventSettings() {
        autoClipper.before = settings.autoClipBefore;
        autoClipper.after = settings.autoClipAfter;
        cs2.headshotsOnly = settings.cs2HeadshotsOnly;
        cs2.deaths = settings.clipDeaths;
        cs2.fullRounds = settings.cs2FullRounds;
        if (live != null) live.threshold = LiveHighlights.thresholdFor(settings.liveSensitivity);
        // Full-round clips need a longer replay window. Only raise it, never shrink.
        if (!"off".equals(settings.cs2FullRounds) && settings.replaySeconds < 150) {
            settings.replaySeconds = 150;
            settings.save();
        }
        league.deaths = settings.clipDeaths;
    }

    /** (Re)starts the voice command listener to match the setting. Returns an error line, or null. */
    public synchronized String applyVoice() {
        // A bad mic or model setting must never take the app down with it.
        try {
            // Turning the setting off closes and drops the listener, so a later re-enable builds a
            // new one instead of reusing a closed instance.
            if (!settings.voiceCommands) {
                if (voice != null) { voice.close(); voice = null; }
                return null;
            }
            if (!VoiceCommands.ready()) return "The speech engine isn't downloaded yet.";
            // An existing listener is reused and only restarted, picking up the current microphone
            // choice each time this is called.
            if (voice == null) voice = new VoiceCommands(VoiceCommands.modelDir());
            voice.start(settings.micDevice, cmd -> {
                switch (cmd) {
                    // Record start and stop check the current state first, so a repeated phrase
                    // never flips recording the wrong way.
                    case CLIP -> saveClip(0, null, null, "voice");
                    case RECORD_START -> { if (!engine.isRecording()) toggleRecording(); }
                    case RECORD_STOP -> { if (engine.isRecording()) toggleRecording(); }
                    case MARKER -> { engine.addMarker("Voice"); notify("Marker added", null, false); }
                }
            });
            return null;
        } catch (Throwable t) {
            // Catching Throwable also covers errors such as a missing native library, which plain
            // Exception would let through.
            return "Voice commands couldn't start: " + t.getMessage();
        }
    }

    /**
     * Slow background work that shouldn't tie up the status poller: folder imports and, every few
     * minutes, your phone uploads and any takedown notices from the share host.
     */
    private void background() {
        // Counts sixty-second passes; with the modulo check below, cloud notices and phone uploads
        // are fetched on the first pass and then every third, about every three minutes.
        int n = 0;
        while (true) {
            try {
                // Folder imports run every pass, about once a minute, and each imported clip gets
                // its own notice.
                for (Clip c : WatchFolders.scan(settings, library)) {
                    notify("Imported " + (c.game != null && !c.game.isBlank() ? c.game + " capture" : "a capture"),
                            c.title, false);
                }
                if (n % 3 == 0 && cloud.configured() && !settings.cloudAccount.isBlank()) {
                    // Report takedowns and clear the dead share links.
                    for (JsonObject note : cloud.newNotices()) {
                        String title = note.has("title") ? note.get("title").getAsString() : "A clip";
                        String why = note.has("reasonText") ? note.get("reasonText").getAsString() : "breaking the rules";
                        notify("Clip removed: " + title, "Taken down for " + why
                                + (note.has("note") && !note.get("note").getAsString().isBlank()
                                ? ": " + note.get("note").getAsString() : ""), true);
                        for (Clip c : library.all()) {
                            // Every clip whose shareId matches the removed clip id loses its share
                            // link and is saved, so the library stops offering a dead URL.
                            if (note.get("clip").getAsString().equals(c.shareId)) {
                                c.shareId = null; c.shareUrl = null; library.update(c);
                            }
                        }
                    }
                    if (settings.pullPhoneUploads) {
                        for (Clip c : cloud.pullPhoneUploads(library)) {
                            notify("From your phone", c.title, false);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and the loop carries on, so a single bad pass never ends
                // background syncing.
                System.err.println("[clips] background sync: " + e.getMessage());
            }
            n++;
            // An interrupt during the pause is the only way this loop ends.
            try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
        }
    }

    public void start() {
        // The library is loaded before any thread that scans or reads it is started.
        library.load();
        Thread bg = new Thread(this::background, "background-sync");
        bg.setDaemon(true);
        bg.start();
        String voiceErr = applyVoice();
        // The error is printed only if voice commands are enabled, although applyVoice returns
        // null when they are off anyway.
        if (voiceErr != null && settings.voiceCommands) System.err.println("[clips] " + voiceErr);
        Thread watcher = new Thread(this::watchGames, "game-watcher");
        watcher.setDaemon(true);
        watcher.start();
        applyHotkeys();
        applyServer();
        // Capture starts at launch only when replay is on, launch start is requested and ffmpeg
        // was found; a failure is shown to the user instead of stopping startup.
        if (settings.replayEnabled && settings.replayOnLaunch && Ffmpeg.available()) {
            try { engine.start(); } catch (Exception e) { notify("Couldn't start capture", e.getMessage(), true); }
        }
    }

    /** Starts the replay when a game opens, and stops it again when you leave. */
    private void watchGames() {
        while (true) {
            try {
                String game = GameDetector.detect()
                        .map(GameDetector.Game::name).orElse(null);
                // The previous value is kept so that only a change of game counts as "a game
                // opened", not every pass while the same game keeps running.
                String before = currentGame;
                currentGame = game;
                if (game != null && !game.equals(before)) {
                    // When a different game appears while capture is already live, nothing is
                    // started and autoStarted keeps its old value.
                    if (settings.autoReplayForGames && settings.replayEnabled && !engine.isLive()
                            && Ffmpeg.available()) {
                        engine.start();
                        autoStarted = true;
                        notify(game + " detected", "Instant replay is on · " + settings.hotkeySaveClip
                                + " saves a clip", false);
                    }
                } else if (game == null && autoStarted
                        && !engine.isRecording() && !settings.replayOnLaunch) {
                    engine.stop();
                    autoStarted = false;
                }
            } catch (Exception e) {
                System.err.println("[clips] game watcher: " + e.getMessage());
            }
            // Keep the live watcher in step — start it when capture is up, stop it when it isn't.
            boolean wantLive = settings.liveHighlights && engine.isLive()
                    && (currentGame == null || !EVENT_GAMES.contains(currentGame));
            if (wantLive && !live.running()) live.start();
            else if (!wantLive && live.running()) live.stop();
            // Poll League once a second while it's the current game.
            for (int i = 0; i < 3; i++) {
                if (settings.leagueEvents && "League of Legends".equals(currentGame)) league.poll();
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
            // League state is cleared on every pass away from that game, so a new match starts
            // fresh.
            if (!"League of Legends".equals(currentGame)) league.reset();
        }
    }

    /** The game a clip is filed under: what the request asked for, then what's running, then the default. */
    String gameFor(String asked) {
        // A blank request counts as not asking, so "" falls through to the running game, and with
        // no running game to settings.defaultGame.
        if (asked != null && !asked.isBlank()) return asked;
        return currentGame != null ? currentGame : settings.defaultGame;
    }

    public void shutdown() {
        // The live watcher is stopped before the engine it was given, and every tracked export is
        // cancelled last.
        live.stop();
        autoClipper.shutdown();
        if (voice != null) voice.close();
        engine.shutdown();
        hotkeys.stop();
        server.stop();
        library.shutdown();
        for (ExportJob j : jobs) j.job.cancel();
    }

    // --- control surfaces ---

    public void applyHotkeys() {
        // Bindings are cleared first so re-applying after a settings change does not stack old
        // keys; when hotkeys.start() reports false, nothing is bound.
        hotkeys.clear();
        if (!hotkeys.start()) return;
        hotkeys.bind(settings.hotkeySaveClip, () -> saveClip(0, null, null, null));
        hotkeys.bind(settings.hotkeyRecord, this::toggleRecording);
        hotkeys.bind(settings.hotkeyMarker, this::marker);
    }

    public void applyServer() {
        // Always stopped first, so a changed port or a disabled setting takes effect on re-apply.
        server.stop();
        if (!settings.controlServer) return;
        try {
            server.start(settings.controlPort, new ControlServer.Handler() {
                @Override public Map<String, Object> status() {
                    // Reads the volatile snapshot once so every field in the reply comes from the
                    // same status report.
                    var s = status;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("app", "Evade Clips");
                    m.put("state", s.state().name().toLowerCase());
                    m.put("recording", s.recording());
                    // Buffered seconds are rounded to a whole number for the reply.
                    m.put("buffered", Math.round(s.bufferedSeconds()));
                    m.put("replaySeconds", settings.replaySeconds);
                    return m;
                }

                @Override public Map<String, Object> clip(int seconds, int after, String title, String game, String tag) throws Exception {
                    Clip c = saveClipNow(seconds, after, title, game, tag);
                    return Map.of("ok", true, "id", c.id, "file", c.path(library.root()).toString(),
                            "duration", c.duration, "title", c.title);
                }

                @Override public Map<String, Object> record(String action, String game) throws Exception {
                    boolean rec = engine.isRecording();
                    // "start", or "toggle" while idle, starts a recording; any other action,
                    // including "toggle" while recording, stops it.
                    if (action.equals("start") || (action.equals("toggle") && !rec)) {
                        startRecording(game);
                        return Map.of("ok", true, "recording", true);
                    }
                    Clip c = stopRecordingNow();
                    // Stopping may yield no clip, in which case the reply carries no id.
                    return c == null ? Map.of("ok", true, "recording", false)
                            : Map.of("ok", true, "recording", false, "id", c.id);
                }

                @Override public void marker() { App.this.marker(); }
                @Override public void marker(String label) { engine.addMarker(label); }

                @Override public boolean open(String id) {
                    SwingUtilities.invokeLater(showWindow);
                    // Without an id, just bring the window forward.
                    if (id == null || id.isBlank()) return true;
                    // "last" means the first clip of the newest-first query over everything; any
                    // other value is looked up as a clip id.
                    var c = id.equals("last")
                            ? library.query("", "all", null, "newest").stream().findFirst().orElse(null)
                            : library.get(id);
                    if (c != null) openEditor.accept(c);
                    return c != null;
                }

                @Override public boolean gameState(String game, String body) {
                    // With CS2 events off this reports success without passing the body on;
                    // otherwise the integration's own result is returned.
                    return !settings.cs2Events || cs2.handle(body);
                }
            });
        } catch (Exception e) {
            System.err.println("[clips] control API unavailable on port " + settings.controlPort + ": " + e.getMessage());
        }
    }

    /** Turns instant replay on or off, off the calling thread. */
    public void toggleReplay(boolean on) {
        // The setting is saved on the calling thread before the engine work starts on its own
        // thread.
        settings.replayEnabled = on;
        settings.save();
        new Thread(() -> {
            try {
                if (on) engine.start();
                else if (!engine.isRecording()) engine.stop();
            } catch (Exception e) {
                notify("Couldn't start capture", e.getMessage(), true);
            }
        }, "replay-toggle").start();
    }

    /** Saves a clip without blocking the calling thread. */
    public void saveClip(int seconds, String title, String game, String tag) {
        new Thread(() -> {
            // Passes the configured after-seconds, so hotkey and voice saves also capture a little
            // of what follows, unlike automatic clips which pass zero.
            try { saveClipNow(seconds, settings.replayAfterSeconds, title, game, tag); }
            catch (Exception e) { notify("Clip not saved", e.getMessage(), true); }
        }, "save-clip").start();
    }

    /**
     * @param seconds how much of the past to keep (0 = the configured default)
     * @param after   how much of the future to wait for before returning
     */
    public Clip saveClipNow(int seconds, int after, String title, String game, String tag) throws Exception {
        // Throwing here lets callers report the failure: saveClip turns it into a notice and the
        // control server answers the request with it.
        if (!engine.isLive()) throw new Exception("Instant replay is off. Turn it on in Record.");
        // The hotkey path would go quiet for the whole wait; say we heard you.
        if (after > 0 && settings.showToast && toast != null)
            SwingUtilities.invokeLater(() -> toast.show("Saving…", "Capturing " + after + " more seconds", false));
        // For example, seconds 0 with a 120-second replay setting keeps the last 120 seconds; the
        // game comes from gameFor.
        Clip c = engine.saveReplay(seconds > 0 ? seconds : settings.replaySeconds, after, title, gameFor(game));
        if (tag != null && !tag.isBlank()) {
            // Tags are comma-separated and trimmed, so "kill, clutch,kill" adds "kill" and
            // "clutch" once each and skips blanks.
            for (String t : tag.split(",")) if (!t.isBlank() && !c.tags.contains(t.trim())) c.tags.add(t.trim());
            library.update(c);
        }
        notify("Clip saved", (c.title == null ? "" : c.title + " · ") + Theme.time(c.duration), false);
        return c;
    }

    public void toggleRecording() {
        new Thread(() -> {
            try {
                if (engine.isRecording()) stopRecordingNow();
                else startRecording(null);
            } catch (Exception e) {
                notify("Recording failed", e.getMessage(), true);
            }
        }, "record-toggle").start();
    }

    public void startRecording(String game) throws Exception {
        engine.startRecording(gameFor(game));
        notify("Recording", "Press " + settings.hotkeyRecord + " to stop", false);
    }

    public Clip stopRecordingNow() throws Exception {
        Clip c = engine.stopRecording();
        if (c != null) notify("Recording saved", Theme.time(c.duration)
                + " · " + Theme.size(c.size), false);
        // If replay is off, the engine was only running for the recording, so it is stopped once
        // no recording remains.
        if (!settings.replayEnabled && !engine.isRecording()) engine.stop();
        // Long takes are where highlight-hunting pays off; short clips don't need it.
        if (c != null && settings.autoHighlights && c.duration >= 45 && c.hasAudio) findHighlights(c, true);
        return c;
    }

    /**
     * Looks for highlight moments in a clip and lays markers on the timeline. Happens in the
     * background either way; quiet mode only speaks up when something was found.
     */
    public void findHighlights(Clip c, boolean quiet) {
        Thread t = new Thread(() -> {
            try {
                List<Highlights.Moment> m =
                        Highlights.detect(c.path(library.root()), c.duration, 0, null);
                // Keep any markers you placed yourself; only drop near-duplicates of these.
                for (var x : m) {
                    boolean dup = false;
                    // Comparison includes markers added earlier in this loop, so with a marker at
                    // 10.0 a moment at 11.5 is skipped and one at 12.5 is kept.
                    for (double have : c.markers) if (Math.abs(have - x.time()) < 2) dup = true;
                    if (!dup) c.markers.add(x.time());
                }
                // Markers are kept in time order after merging, since new moments are appended to
                // the end.
                c.markers.sort(Double::compare);
                if (!m.isEmpty() && !c.tags.contains("highlights")) c.tags.add("highlights");
                // The clip is saved even when nothing was found, and a quiet scan then stays
                // silent.
                library.update(c);
                if (!quiet || !m.isEmpty())
                    notify(m.isEmpty() ? "No highlights found"
                            : "Found " + m.size() + " highlight" + (m.size() == 1 ? "" : "s"), c.title, false);
            } catch (Exception e) {
                if (!quiet) notify("Highlight scan failed", e.getMessage(), true);
            }
        }, "highlights");
        t.setDaemon(true);
        t.start();
    }

    public Path screenshot(Clip c, double t) throws Exception {
        Path dir = library.root().resolve("Screenshots");
        Files.createDirectories(dir);
        // The time goes into the name with two decimals and an underscore, so frame 12.345 of
        // "Ace" gives "Ace 12_35.png", passed through Library.unique in the Screenshots folder.
        Path out = Library.unique(dir, Library.safe(c.title == null ? "Frame" : c.title)
                + " " + String.format("%.2f", t).replace('.', '_') + ".png");
        // With -ss before -i ffmpeg seeks the input, and -frames:v 1 writes a single frame to the
        // PNG.
        Ffmpeg.run(List.of("-ss", Library.fmt(t), "-i", c.path(library.root()).toString(),
                "-frames:v", "1", out.toString()));
        return out;
    }

    /** Drops a marker at the current moment of the capture. */
    public void marker() {
        engine.addMarker();
        notify("Marker added", null, false);
    }

    // --- convenience for the UI ---

    public void notify(String title, String body, boolean error) {
        // Only errors are logged; the sound plays the rising tone for success and the falling tone
        // for errors.
        if (error) System.err.println("[clips] " + title + ": " + body);
        if (settings.playSound) beep(!error);
        if (settings.showToast && toast != null) SwingUtilities.invokeLater(() -> toast.show(title, body, error));
    }

    /** Quick generated tones — no audio asset to ship. */
    static void beep(boolean ok) {
        Thread t = new Thread(() -> {
            try {
                // 44.1 kHz, signed 16-bit, mono, little-endian, matching how the samples are
                // packed below.
                AudioFormat f = new AudioFormat(44100, 16, 1, true, false);
                SourceDataLine line = AudioSystem.getSourceDataLine(f);
                line.open(f);
                line.start();
                double[] tones = ok ? new double[]{880, 1320} : new double[]{330, 220};
                // 6174 bytes hold 3087 samples, about 70 ms per tone, so each beep is two tones of
                // roughly 140 ms in all.
                byte[] buf = new byte[6174];
                for (double tone : tones) {
                    for (int i = 0; i < buf.length / 2; i++) {
                        // The envelope ramps up over the first 200 samples and down over the last
                        // 400, which keeps each tone from clicking at its edges.
                        double env = Math.min(1, Math.min(i / 200.0, (buf.length / 2.0 - i) / 400.0));
                        short s = (short) (Math.sin(2 * Math.PI * tone * i / 44100) * 6000 * env);
                        // Low byte first, then high byte, as the little-endian format requires.
                        buf[2 * i] = (byte) s;
                        buf[2 * i + 1] = (byte) (s >> 8);
                    }
                    line.write(buf, 0, buf.length);
                }
                line.drain();
                line.close();
            } catch (Exception ignored) {}
        }, "beep");
        t.setDaemon(true);
        t.start();
    }

    // --- export queue ---

    /** One export on the queue — tracked for as long as it runs, then left briefly as "Done". */
    public static final class ExportJob {
        /**
         * Fields are volatile because the export worker writes progress, state and result while
         * the UI reads them.
         */
        public final Clip clip;
        public final Exporter.Preset preset;
        public final Path out;
        public volatile String label;
        public final Ffmpeg.Job job = new Ffmpeg.Job();
        public volatile double progress;
        /**
         * Moves from "Queued" to "Exporting", then to "Done", "Cancelled" or "Failed: " with the
         * error message.
         */
        public volatile String state = "Queued";
        public volatile Clip result;
        public volatile boolean done;
        ExportJob(Clip clip, Exporter.Preset preset, Path out) {
            this.clip = clip;
            this.preset = preset;
            this.out = out;
            this.label = preset.label;
        }
    }

    /** The unit of work behind a queued job; returns the resulting clip, if any. */
    interface JobBody { Clip run(ExportJob job) throws Exception; }

    /**
     * Returns a new list, so callers can iterate or keep it while jobs are added and removed.
     */
    public List<ExportJob> jobs() { return new ArrayList<>(jobs); }
    public void onJobs(Runnable r) { jobListeners.add(r); }
    private void jobsChanged() { for (Runnable r : jobListeners) r.run(); }

    /** Queues an export of one edited clip to a preset. */
    public ExportJob export(Clip clip, EditSpec edit, Exporter.Options o,
                            Consumer<ExportJob> onDone) {
        // The output path is fixed before queuing so a failed or cancelled run can delete exactly
        // that file.
        Path out = Exporter.outputFor(library, clip, o.preset);
        // The job works from edit.copy() taken at queue time, not from the edit object passed in.
        EditSpec spec = edit.copy();
        return runJob(new ExportJob(clip, o.preset, out), j -> {
            Exporter.export(clip.path(library.root()), clip, spec, o, out,
                    p -> { j.progress = p; jobsChanged(); }, j.job);
            // The export is added to the library as a new clip titled after the source and preset,
            // carrying the source clip's id.
            return library.addNew(out, Clip.Kind.EXPORT,
                    (clip.title == null ? "Clip" : clip.title) + " · " + o.preset.label, clip.game, null, clip.id);
        }, onDone);
    }

    /** Joins several clips into one montage. Queues the export. */
    public ExportJob montage(List<Clip> clips, String title, Consumer<ExportJob> onDone) {
        // An empty clip list throws at the first list.get(0) below, before anything is queued.
        Path out = Library.unique(library.folder(Clip.Kind.EXPORT), Library.safe(title) + ".mp4");
        Exporter.Options o = new Exporter.Options();
        o.preset = Exporter.Preset.YOUTUBE;
        List<Clip> list = new ArrayList<>(clips);
        // The first clip stands in as the job's clip and supplies the montage's game.
        ExportJob job = new ExportJob(list.get(0), Exporter.Preset.YOUTUBE, out);
        job.label = "Montage";
        return runJob(job, j -> {
            Exporter.montage(list, library.root(), o, out, p -> { j.progress = p; jobsChanged(); }, j.job);
            Clip c = library.addNew(out, Clip.Kind.EXPORT, title, list.get(0).game, null, null);
            if (!c.tags.contains("montage")) { c.tags.add("montage"); library.update(c); }
            return c;
        }, onDone);
    }

    /** Makes smaller copies in place, one job per clip. */
    public void shrink(List<Clip> clips) {
        for (Clip c : clips) {
            // The job's out is this temp file, so a failed shrink removes the temp copy rather
            // than the clip itself.
            Path tmp = library.metaDir().resolve("shrink-" + c.id + ".mp4");
            ExportJob job = new ExportJob(c, Exporter.Preset.SOURCE, tmp); // out used for cleanup
            job.label = "Shrink";
            runJob(job, j -> {
                Path out = Exporter.shrink(c.path(library.root()), c, tmp,
                        p -> { j.progress = p; jobsChanged(); }, j.job);
                // A null result means shrinking would not help; the job still ends as Done with no
                // result.
                if (out == null) { notify("Already compact", c.title + " wouldn't get much smaller", false); return null; }
                long saved = library.replaceFile(c, out);
                notify("Saved " + Theme.size(saved), c.title + " is now "
                        + Theme.size(c.size), false);
                return c;
            }, null);
        }
    }

    /** Uploads a clip and optionally copies its share link. */
    public void shareClip(Clip c, boolean copy) {
        if (!cloud.configured()) { notify("Sharing isn't set up", "Add a share server in Settings → Sharing", true); return; }
        // New uploads start private when that's the default; already-shared clips keep what they were given.
        if (c.shareId == null && settings.sharePrivateByDefault) c.sharePrivate = true;
        ExportJob job = new ExportJob(c, Exporter.Preset.SOURCE, library.metaDir().resolve("share-" + c.id + ".mp4"));
        job.label = "Share";
        runJob(job, j -> {
            // Waits up to 50 × 200 ms, about 10 seconds, for the clip's thumbnail file, then
            // shares anyway.
            for (int i = 0; i < 50 && !Files.exists(library.thumb(c)); i++) Thread.sleep(200);
            String url = cloud.share(c, library, p -> { j.progress = p; jobsChanged(); }, j.job);
            if (copy) {
                // The clipboard is set on the Swing thread; the link notice goes out straight
                // away.
                SwingUtilities.invokeLater(() ->
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null));
                notify("Link copied", url, false);
            }
            return null;
        }, null);
    }

    private ExportJob runJob(ExportJob j, JobBody body, Consumer<ExportJob> onDone) {
        Path out = j.out;
        // The row is listed and announced as Queued before the worker picks it up.
        jobs.add(j);
        jobsChanged();
        exports.submit(() -> {
            j.state = "Exporting";
            jobsChanged();
            try {
                j.result = body.run(j);
                j.state = "Done";
                // Shrink and share jobs report on their own.
                if (!"Shrink".equals(j.label) && !"Share".equals(j.label))
                    notify("Export finished", out.getFileName().toString(), false);
            } catch (Exception e) {
                j.state = j.job.cancelled() ? "Cancelled" : "Failed: " + e.getMessage();
                // Any partial output is removed on failure or cancel; a delete error is ignored so
                // the job can still finish its bookkeeping.
                try { Files.deleteIfExists(out); } catch (Exception ignored) {}
                if (!j.job.cancelled()) notify(j.label + " failed", e.getMessage(), true);
            }
            j.done = true;
            jobsChanged();
            // onDone runs on the Swing thread after done is set, so it sees the final state and
            // result.
            if (onDone != null) SwingUtilities.invokeLater(() -> onDone.accept(j));
            // Keep finished rows around long enough to read, then clear them.
            new Timer(true).schedule(new TimerTask() {
                @Override public void run() { jobs.remove(j); jobsChanged(); }
            }, 15_000);
        });
        return j;
    }
}
