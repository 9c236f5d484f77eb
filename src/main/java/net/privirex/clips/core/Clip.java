package net.privirex.clips.core;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A clip and its metadata. */
public final class Clip {
    public String id;
    public String file;     // path relative to the clips directory
    public String title;
    public String game;
    public long created;
    public double duration; // seconds
    public int width, height;
    public double fps;
    public long size;
    public boolean hasAudio;
    public int audioTracks;
    public List<String> trackNames = new ArrayList<>();
    public boolean favorite;
    public Kind kind = Kind.IMPORT;
    public String sourceId;
    public List<String> tags = new ArrayList<>();
    public List<Double> markers = new ArrayList<>();
    /** Marker label keyed by {@code key(seconds)}; absent entries are unlabelled. */
    public Map<String, String> markerLabels = new HashMap<>();
    /** Saved trim/cut arrangement. */
    public EditSpec edit;
    /** Upload identity. */
    public String shareId;
    public String shareUrl;
    /** Edit hash recorded with the share. */
    public int shareEditHash;
    public boolean sharePrivate;
    /** Where this clip was imported from. */
    public String importedFrom;

    public enum Kind { REPLAY, RECORDING, EXPORT, IMPORT }

    public static String key(double seconds) {
        return String.format(Locale.ROOT, "%.2f", seconds);
    }

    public String label(double seconds) {
        return markerLabels == null ? null : markerLabels.get(key(seconds));
    }

    @Override public String toString() {
        String name = title == null ? file : title;
        return name + (game == null || game.isBlank() ? "" : "  \u00b7  " + game);
    }

    public Path path(Path clipsDir) {
        return clipsDir.resolve(file.replace('/', File.separatorChar));
    }

    public EditSpec editOrDefault() {
        if (edit == null) edit = EditSpec.whole(duration);
        return edit;
    }

    /** Human resolution label (1080p / 720p / …). */
    public String resolution() {
        if (height <= 0) return "";
        return switch (height) {
            case 2160 -> "4K";
            case 1440 -> "1440p";
            case 1080 -> "1080p";
            case 720 -> "720p";
            default -> width + "\u00d7" + height;
        };
    }
}
