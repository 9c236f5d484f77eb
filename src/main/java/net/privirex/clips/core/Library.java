/*
 * Keeps an in-memory list of clip metadata, saved as a JSON index in a hidden folder under the
 * library root, and keeps it in step with the video files on disk. load reads the index and drops
 * unusable entries. It then calls rescan, which removes entries whose files are gone, adds
 * unindexed videos, queues missing thumbnails, saves and notifies listeners. New files enter
 * through addExisting (probe, build the Clip, queue thumbnails) or addNew, which also applies
 * markers, inherits from a source clip, trims storage and fires the added-listeners. Thumbnails
 * are rendered by ffmpeg on a small background pool, and each finished job fires the change
 * listeners.
 */
package net.privirex.clips.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** All clip metadata + the on-disk library folder layout. */
public final class Library {
    /**
     * Compared against the lowercased result of ext(), so "CLIP.MP4" matches; both rescan and
     * importFiles filter with this set.
     */
    public static final Set<String> VIDEO_EXT =
        Set.of("mp4", "mkv", "mov", "webm", "avi", "m4v", "flv", "ts", "gif");

    /**
     * Indented output keeps library.json readable, and load tolerates the hand edits this invites.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Settings settings;
    /**
     * Copy-on-write lets all, query, games and totalBytes iterate without the lock while
     * synchronized methods mutate; each iteration sees a snapshot.
     */
    private final List<Clip> clips = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Daemon threads mean pending thumbnail jobs do not keep the JVM alive; shutdown interrupts
     * them explicitly.
     */
    private final ExecutorService thumbs = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "thumbnails");
        t.setDaemon(true);
        return t;
    });

    public Library(Settings settings) {
        this.settings = settings;
    }

    // --- paths ---------------------------------------------------------

    public Path root() { return settings.clipsDir(); }
    /**
     * Every derived path hangs off root(), so a changed clips folder in settings moves the
     * metadata with it; rescan excludes this folder from the video scan.
     */
    public Path metaDir() { return root().resolve(".evadeclips"); }
    public Path thumbsDir() { return metaDir().resolve("thumbs"); }
    public Path bufferDir() { return metaDir().resolve("buffer"); }

    /** Folder inside the library for a kind. */
    public Path folder(Clip.Kind kind) {
        // kindFor maps paths back to kinds by prefix-matching these same folders, so the two must
        // stay in sync.
        return root().resolve(switch (kind) {
            case REPLAY -> "Replays";
            case RECORDING -> "Recordings";
            case EXPORT -> "Exports";
            case IMPORT -> "Imported";
        });
    }

    // --- observers -----------------------------------------------------

    public void onChange(Runnable r) { listeners.add(r); }

    private final List<Consumer<Clip>> addedListeners = new CopyOnWriteArrayList<>();
    /** Fired once for each clip added through addNew. */
    public void onAdded(Consumer<Clip> l) { addedListeners.add(l); }

    /**
     * Listeners run on the caller's thread, which for thumbnail jobs is a pool thread, not the
     * thread that made the change.
     */
    public void changed() {
        for (Runnable r : listeners) r.run();
    }

    // --- load / save ----------------------------------------------------

    public synchronized void load() {
        // Cleared first so a parse failure leaves an empty list for rescan to rebuild, not stale
        // entries.
        clips.clear();
        Path f = metaDir().resolve("library.json");
        try {
            if (Files.exists(f)) {
                List<Clip> list = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8),
                    new TypeToken<List<Clip>>(){}.getType());
                if (list != null) for (Clip c : list) {
                    // tolerate junk in hand-edited / older library files
                    if (c == null || c.id == null || c.file == null) continue;
                    // Defaulting null collections here lets the rest of the class call addAll,
                    // contains and put without null checks.
                    if (c.tags == null) c.tags = new ArrayList<>();
                    if (c.markers == null) c.markers = new ArrayList<>();
                    if (c.trackNames == null) c.trackNames = new ArrayList<>();
                    if (c.markerLabels == null) c.markerLabels = new HashMap<>();
                    // Entries without a kind are treated as imports, the same fallback kindFor
                    // uses.
                    if (c.kind == null) c.kind = Clip.Kind.IMPORT;
                    clips.add(c);
                }
            }
        } catch (Exception e) {
            // a broken library file must never take the app down — start fresh,
            // rescan() will rebuild the list from the files on disk
            System.err.println("[clips] library index unreadable, rebuilding: " + e.getMessage());
        }
        // Runs even when the index is missing or unreadable, so the list is rebuilt from the
        // folders.
        rescan();
    }

    public synchronized void save() {
        try {
            Files.createDirectories(metaDir());
            Path f = metaDir().resolve("library.json");
            // Writing to a temp file and renaming it atomically means a crash leaves either the
            // old or the new index, never a half-written one.
            Path tmp = metaDir().resolve("library.json.tmp");
            // Serializes a copy of the list, so concurrent mutation cannot affect the output
            // mid-write.
            Files.writeString(tmp, GSON.toJson(new ArrayList<>(clips)), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On any IO failure the previous library.json stays untouched and the in-memory list
            // is still current.
            System.err.println("[clips] could not save library: " + e.getMessage());
        }
    }

    // --- scan ------------------------------------------------------------

    /** Reconcile the index with what's actually on disk. */
    public synchronized void rescan() {
        // Entries whose stored path cannot even be resolved are kept, not dropped, so a bad path
        // does not silently lose metadata.
        clips.removeIf(c -> {
            try { return !Files.exists(c.path(root())); }
            catch (InvalidPathException e) { return false; /* unusable path; keep it */ }
        });
        // Holds the same forward-slash relative strings that rel() produces, so on-disk paths can
        // be matched against stored ones.
        Set<String> known = new HashSet<>();
        for (Clip c : clips) known.add(c.file);
        if (Files.isDirectory(root())) {
            // Depth 2 covers files in root and one folder below, e.g. Replays/a.mp4 but not
            // Replays/sub/a.mp4.
            try (Stream<Path> s = Files.walk(root(), 2)) {
                s.filter(Files::isRegularFile)
                 .filter(p -> !p.startsWith(metaDir()))
                 .filter(p -> VIDEO_EXT.contains(ext(p)))
                 .filter(p -> !known.contains(rel(p)))
                 .forEach(p -> {
                     // Null title and game make addExisting use the file name and the default game
                     // (empty for imports); one unprobeable file is only logged and skipped.
                     try { addExisting(p, kindFor(p), null, null); }
                     catch (IOException e) { System.err.println("[clips] skipped " + p.getFileName() + ": " + e.getMessage()); }
                 });
            } catch (IOException ignored) {}
        }
        // Also covers thumbnails deleted by hand or interrupted by shutdown.
        for (Clip c : clips) {   // backfill missing thumbnails
            try { if (!Files.exists(thumb(c))) queueThumbnails(c); }
            catch (InvalidPathException ignored) {}
        }
        save();
        changed();
    }

    private Clip.Kind kindFor(Path p) {
        // E.g. root/Exports/a.mp4 gives EXPORT, while root/Other/a.mp4 or root/a.mp4 falls through
        // to IMPORT.
        if (p.startsWith(folder(Clip.Kind.REPLAY))) return Clip.Kind.REPLAY;
        if (p.startsWith(folder(Clip.Kind.RECORDING))) return Clip.Kind.RECORDING;
        if (p.startsWith(folder(Clip.Kind.EXPORT))) return Clip.Kind.EXPORT;
        return Clip.Kind.IMPORT;
    }

    // --- queries -------------------------------------------------------

    public List<Clip> all() { return new ArrayList<>(clips); }
    /**
     * Linear scan; returns null for an unknown id.
     */
    public Clip get(String id) {
        for (Clip c : clips) if (c.id.equals(id)) return c;
        return null;
    }

    public List<String> games() {
        // Case-insensitive set: "Valorant" and "valorant" collapse to whichever spelling is seen
        // first.
        Set<String> g = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Clip c : clips) if (c.game != null && !c.game.isBlank()) g.add(c.game);
        return new ArrayList<>(g);
    }

    public List<String> allTags() {
        Set<String> g = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Clip c : clips) g.addAll(c.tags);
        return new ArrayList<>(g);
    }

    public long totalBytes() {
        long t = 0;
        for (Clip c : clips) t += c.size;
        return t;
    }

    /** Filtering + sorting of the library. */
    public List<Clip> query(String search, String filter, String game, String sort) {
        // Lowercased with ROOT so matching does not depend on the default locale.
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<Clip> out = new ArrayList<>();
        for (Clip c : clips) {
            // A null or unrecognised filter lets every kind through.
            switch (filter == null ? "all" : filter) {
                case "favorites" -> { if (!c.favorite) continue; }
                case "replays" -> { if (c.kind != Clip.Kind.REPLAY) continue; }
                case "recordings" -> { if (c.kind != Clip.Kind.RECORDING) continue; }
                case "exports" -> { if (c.kind != Clip.Kind.EXPORT) continue; }
                case "imports" -> { if (c.kind != Clip.Kind.IMPORT) continue; }
                default -> {}
            }
            if (game != null && !game.isBlank() && !game.equalsIgnoreCase(c.game)) continue;
            if (!q.isEmpty()) {
                // Title, game, tags and relative file path are joined into one lowercase haystack
                // for substring search.
                String hay = (c.title + " " + c.game + " " + String.join(" ", c.tags) + " " + c.file)
                    .toLowerCase(Locale.ROOT);
                boolean all = true;
                // Every word must appear somewhere: "ace val" matches title "Ace round" with game
                // "Valorant", but "ace csgo" does not.
                for (String word : q.split("\\s+")) if (!hay.contains(word)) { all = false; break; }
                if (!all) continue;
            }
            out.add(c);
        }
        // Null or unknown sort falls back to newest first; List.sort is stable, so ties keep index
        // order.
        Comparator<Clip> cmp = switch (sort == null ? "newest" : sort) {
            case "oldest" -> Comparator.comparingLong((Clip c) -> c.created);
            case "longest" -> Comparator.comparingDouble((Clip c) -> c.duration).reversed();
            case "largest" -> Comparator.comparingLong((Clip c) -> c.size).reversed();
            case "name" -> Comparator.comparing((Clip c) -> c.title == null ? "" : c.title, String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparingLong((Clip c) -> c.created).reversed();
        };
        out.sort(cmp);
        return out;
    }

    // --- add / mutate -----------------------------------------------------

    public synchronized Clip addExisting(Path file, Clip.Kind kind, String title, String game) throws IOException {
        // Probing first means an unreadable file throws before any Clip is created or added.
        Ffmpeg.MediaInfo info = Ffmpeg.probe(file);
        Clip c = new Clip();
        // Twelve characters of the UUID string: eight hex digits, the hyphen and three more; the
        // id also names the thumbnail files.
        c.id = UUID.randomUUID().toString().substring(0, 12);
        c.file = rel(file);
        c.kind = kind;
        // File modification time stands in for creation; addNew overwrites it with the current
        // time.
        c.created = Files.getLastModifiedTime(file).toMillis();
        c.title = title != null ? title : prettyName(file);
        c.game = game != null ? game : (kind == Clip.Kind.IMPORT ? "" : settings.defaultGame);
        applyInfo(c, info, file);
        clips.add(c);
        // Queued before returning, so the thumbnail job may start before the caller has finished
        // filling the clip.
        queueThumbnails(c);
        return c;
    }

    public Clip addNew(Path file, Clip.Kind kind, String title, String game, List<Double> markers, String sourceId)
            throws IOException {
        return addNew(file, kind, title, game, markers, null, sourceId);
    }

    public Clip addNew(Path file, Clip.Kind kind, String title, String game, List<Double> markers,
                       Map<Double, String> labels, String sourceId) throws IOException {
        Clip c;
        // The lock covers adding, markers, the storage limit and saving so no other synchronized
        // operation interleaves; listeners run after release.
        synchronized (this) {
            c = addExisting(file, kind, title, game);
            c.created = System.currentTimeMillis();
            if (markers != null) c.markers.addAll(markers);
            // Label keys go through Clip.key, the same key form used for markerLabels elsewhere.
            if (labels != null) labels.forEach((time, label) -> c.markerLabels.put(Clip.key(time), label));
            c.sourceId = sourceId;
            if (sourceId != null) {
                Clip src = get(sourceId);
                // A found source clip's game overrides the game argument, and its tags are
                // appended.
                if (src != null) { c.tags.addAll(src.tags); c.game = src.game; }
            }
            // Runs after the clip is in the list so its size counts toward the limit, while
            // passing it as keep protects it from deletion.
            enforceLimit(c);
            save();
        }
        changed();
        // Each listener is isolated, so one throwing does not stop the others or the return.
        for (Consumer<Clip> l : addedListeners) {
            try { l.accept(c); } catch (Exception e) { System.err.println("[clips] " + e); }
        }
        return c;
    }

    public List<Clip> importFiles(List<Path> files, boolean move) {
        List<Clip> added = new ArrayList<>();
        for (Path f : files) {
            if (!VIDEO_EXT.contains(ext(f))) continue;
            try {
                // Files already inside the library stay in place; others get a non-clashing name
                // in Imported.
                Path dest = f.startsWith(root()) ? f : unique(folder(Clip.Kind.IMPORT), f.getFileName().toString());
                if (!dest.equals(f)) {
                    Files.createDirectories(dest.getParent());
                    if (move) Files.move(f, dest); else Files.copy(f, dest);
                }
                Clip existing = null;
                // Reuses an existing entry for that path, so importing a file already in the
                // library adds no duplicate.
                for (Clip c : clips) if (c.file.equals(rel(dest))) existing = c;
                added.add(existing != null ? existing : addExisting(dest, Clip.Kind.IMPORT, null, null));
            } catch (IOException e) {
                System.err.println("[clips] import failed for " + f + ": " + e.getMessage());
            }
        }
        // addExisting does not save, so the index is written once after the whole batch, including
        // failed files.
        save();
        changed();
        return added;
    }

    private void applyInfo(Clip c, Ffmpeg.MediaInfo info, Path file) throws IOException {
        c.duration = info.duration();
        c.width = info.width();
        c.height = info.height();
        c.fps = info.fps();
        c.hasAudio = info.hasAudio();
        c.audioTracks = info.audioTracks();
        c.trackNames = new ArrayList<>(info.trackNames());
        // Size comes from the file system rather than the probe, and totalBytes and enforceLimit
        // rely on it.
        c.size = Files.size(file);
    }

    public void update(Clip c) { save(); changed(); }

    public void rename(Clip c, String title) {
        // A blank title resets to the file name without extension; otherwise surrounding
        // whitespace is trimmed.
        c.title = title.isBlank() ? prettyName(c.path(root())) : title.trim();
        update(c);
    }

    /** Swap in a smaller re-encode of the clip's file. Returns bytes saved. */
    public long replaceFile(Clip c, Path smaller) throws IOException {
        Path old = c.path(root());
        long before = c.size;
        // The shrunk copy replaces the original under an .mp4 name; if another
        // file already has that name, a unique one is picked instead.
        Path dest = old.resolveSibling(prettyName(old) + ".mp4");
        if (!dest.equals(old) && Files.exists(dest)) dest = unique(old.getParent(), prettyName(old) + ".mp4");
        Files.move(smaller, dest.equals(old) ? old : dest, StandardCopyOption.REPLACE_EXISTING);
        // The original is removed only when the new file took a different name.
        if (!dest.equals(old)) Files.deleteIfExists(old);

        Ffmpeg.MediaInfo info = Ffmpeg.probe(dest);
        c.file = rel(dest);
        applyInfo(c, info, dest);
        if (!c.tags.contains("shrunk")) c.tags.add("shrunk");
        save();
        changed();
        // Positive when the re-encode is smaller, since applyInfo has just refreshed c.size.
        return before - c.size;
    }

    /** Delete the given clips (files + metadata). Returns how many were removed. */
    public int delete(List<Clip> list) {
        int n = 0;
        for (Clip c : list) {
            // Protected favourites are skipped and not counted in the result.
            if (c.favorite && settings.protectFavorites) continue;
            Path p = c.path(root());
            boolean gone = false;
            try {   // prefer the recycle bin where the platform has one
                if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH))
                    gone = Desktop.getDesktop().moveToTrash(p.toFile());
            } catch (Exception ignored) {}
            try {
                // A missing file still counts as gone, so stale entries can be removed.
                if (!gone) gone = Files.deleteIfExists(p) || !Files.exists(p);
            } catch (IOException ignored) {}
            // When neither trash nor delete succeeds, the entry stays in the index.
            if (gone) {
                clips.remove(c);
                try { Files.deleteIfExists(thumb(c)); Files.deleteIfExists(strip(c)); } catch (IOException ignored) {}
                n++;
            }
        }
        save();
        changed();
        return n;
    }

    /** Delete the oldest non-favorite, non-export clips (replays first) until under the storage limit. */
    private void enforceLimit(Clip keep) {
        if (settings.storageLimitGb <= 0) return;
        // The setting is scaled by 1024 three times, so 1 becomes 1,073,741,824 bytes.
        long limit = (long) (settings.storageLimitGb * 1024 * 1024 * 1024);
        if (totalBytes() <= limit) return;
        List<Clip> victims = new ArrayList<>();
        for (Clip c : clips) {
            // Favourites, exports and the clip just added are never candidates.
            if (c.favorite || c == keep || c.kind == Clip.Kind.EXPORT) continue;
            victims.add(c);
        }
        // false sorts before true, so all replays come first, each group oldest first.
        victims.sort(Comparator.comparing((Clip c) -> c.kind != Clip.Kind.REPLAY)
            .thenComparingLong(c -> c.created));
        long total = totalBytes();
        List<Clip> remove = new ArrayList<>();
        // Greedy: stops once under the limit, and may end still over it if candidates run out.
        for (Clip v : victims) {
            if (total <= limit) break;
            remove.add(v);
            total -= v.size;
        }
        // Unlike delete, files are removed directly rather than sent to the trash, and the index
        // is saved later by the caller.
        for (Clip c : remove) {
            try {
                Files.deleteIfExists(c.path(root()));
                Files.deleteIfExists(thumb(c));
                Files.deleteIfExists(strip(c));
            } catch (IOException ignored) {}
            clips.remove(c);
        }
        if (!remove.isEmpty())
            System.err.println("[clips] storage limit: removed " + remove.size() + " old clip(s)");
    }

    // --- thumbnails -------------------------------------------------------

    public Path thumb(Clip c) { return thumbsDir().resolve(c.id + ".jpg"); }
    public Path strip(Clip c) { return thumbsDir().resolve(c.id + "-strip.jpg"); }

    public void queueThumbnails(Clip c) {
        thumbs.submit(() -> {
            // Firing changed after each job lets views pick up the new images.
            try { makeThumbnails(c); changed(); }
            catch (Exception e) { System.err.println("[clips] thumbnail failed for " + c.file + ": " + e.getMessage()); }
        });
    }

    /** One representative frame + a 10-frame hover strip. */
    void makeThumbnails(Clip c) throws IOException {
        Files.createDirectories(thumbsDir());
        Path src = c.path(root());
        // Takes a frame 40% in, clamped to 0.1 s before the end: 10 s gives 4.0, 0.1 s gives 0.
        double at = Math.min(c.duration * 0.4, Math.max(0, c.duration - 0.1));
        Ffmpeg.run(List.of(
            "-ss", fmt(at), "-i", src.toString(),
            "-frames:v", "1",
            "-vf", "scale=480:270:force_original_aspect_ratio=decrease,pad=480:270:(ow-iw)/2:(oh-ih)/2:color=black",
            "-q:v", "4", thumb(c).toString()));
        // Clips of 0.5 s or less get no strip.
        if (c.duration > 0.5) {
            // E.g. a 20 s clip gives 0.5 fps, one frame every 2 s; tile joins the ten frames into
            // one 1920x108 image.
            double rate = STRIP_FRAMES / c.duration;   // spread the strip frames over the whole clip
            Ffmpeg.run(List.of(
                "-i", src.toString(),
                "-vf", "fps=" + fmt(rate)
                    + ",scale=192:108:force_original_aspect_ratio=decrease,pad=192:108:(ow-iw)/2:(oh-ih)/2:color=black,tile=" + STRIP_FRAMES + "x1",
                "-frames:v", "1", "-q:v", "5", strip(c).toString()));
        }
    }

    public static final int STRIP_FRAMES = 10;

    // --- helpers ----------------------------------------------------------

    public String rel(Path p) {
        // Both sides are made absolute and normalized so "./" or ".." segments do not produce
        // different keys.
        Path r = root().toAbsolutePath().normalize().relativize(p.toAbsolutePath().normalize());
        // Forward slashes keep stored paths the same across platforms, matching the strings rescan
        // compares.
        return r.toString().replace(File.separatorChar, '/');
    }

    public static String ext(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // No dot gives "", and "clip.MP4" gives "mp4".
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** `dir/name` made unique by appending " (2)", " (3)", ... */
    public static Path unique(Path dir, String name) {
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps leading-dot names whole: "a.mp4" becomes "a (2).mp4", then "a (3).mp4".
        if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
        Path p = dir.resolve(name);
        int i = 2;
        while (Files.exists(p)) { p = dir.resolve(base + " (" + i + ")" + ext); i++; }
        return p;
    }

    public static String stampName(String game, String ext) {
        String g = (game == null || game.isBlank()) ? "Clip" : safe(game);
        // Local time with hyphens in the time part, giving names like "Clip yyyy-MM-dd
        // HH-mm-ss.mp4" without colons.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
        return g + " " + ts + "." + ext;
    }

    /**
     * Strips \ / : * ? " < > | and trims.
     */
    public static String safe(String s) { return s.replaceAll("[\\\\/:*?\"<>|]", "").trim(); }

    static String prettyName(Path file) {
        String n = file.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // "match.final.mp4" gives "match.final"; a name with only a leading dot is returned
        // unchanged.
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /**
     * ROOT keeps '.' as the decimal separator whatever the default locale, as ffmpeg arguments
     * need.
     */
    public static String fmt(double d) { return String.format(Locale.ROOT, "%.3f", d); }

    /**
     * Interrupts running thumbnail jobs and discards queued ones.
     */
    public void shutdown() { thumbs.shutdownNow(); }
}
