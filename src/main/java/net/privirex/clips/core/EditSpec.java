package net.privirex.clips.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The non-destructive edit. The source file is never modified;
 * everything below is applied on export.
 */
public final class EditSpec {

    public static final class Segment {
        public double start;
        public double end;
        public double speed = 1.0;   // 4.0 means 4x faster

        public Segment() {}
        public Segment(double start, double end, double speed) {
            this.start = start;
            this.end = end;
            this.speed = speed;
        }

        public double length() { return Math.max(0, end - start); }
        public double outputLength() { return length() / speed; }
        public Segment copy() { return new Segment(start, end, speed); }
    }

    /** A picture-in-picture clip over the main video. */
    public static final class Overlay {
        public String file = "";
        public double start;
        public double inPoint;            // where it starts inside the overlay clip
        public double length;             // kept length
        public double x = 0.82, y = 0.2;
        public double scale = 0.30;
        public double opacity = 1.0;
        public boolean audio;             // off by default
        public double volume = 1.0;

        public Overlay copy() {
            Overlay o = new Overlay();
            o.file = file; o.start = start; o.inPoint = inPoint; o.length = length;
            o.x = x; o.y = y; o.scale = scale; o.opacity = opacity;
            o.audio = audio; o.volume = volume;
            return o;
        }
    }

    /** A burned-in subtitle. */
    public static final class Caption {
        public String text = "";
        public double start;
        public double end;
        public String position = "bottom";
        public String style = "clean";
        public Caption() {}
        public Caption(String text, double start, double end, String position, String style) {
            this.text = text; this.start = start; this.end = end;
            this.position = position; this.style = style;
        }
        public Caption copy() { return new Caption(text, start, end, position, style); }
    }

    public List<Segment> segments = new ArrayList<>();

    /** Picture-in-picture clips over the main video. */
    public List<Overlay> overlays = new ArrayList<>();

    /** Burned-in captions. */
    public List<Caption> captions = new ArrayList<>();
    /** A full-frame colour effect. */
    public String effect = "none";

    public double voiceVolume = 1.0;

    /** The shape we export. */
    public String aspect = "original";
    /** How a fixed shape is filled when the source's shape differs. */
    public String fitMode = "crop";
    /** Where the crop sits, 0..1. */
    public double cropX = 0.5;
    /** 1 = no zoom. */
    public double zoom = 1.0;

    public double volume = 1.0;
    public double micVolume = 1.0;
    public boolean mute;

    public double fadeIn;        // seconds
    public double fadeOut;

    public String titleText = "";
    public String titlePosition = "bottom";
    public double titleSeconds = 3.0;

    public static EditSpec whole(double duration) {
        EditSpec e = new EditSpec();
        e.segments.add(new Segment(0, duration, 1.0));
        return e;
    }

    public double outputDuration() {
        double d = 0;
        for (Segment s : segments) d += s.outputLength();
        return d;
    }

    public boolean isUntouched(double duration) {
        return segments.size() == 1
                && segments.get(0).start <= 0.01
                && segments.get(0).end >= duration - 0.01
                && segments.get(0).speed == 1.0
                && aspect.equals("original") && zoom == 1.0
                && volume == 1.0 && micVolume == 1.0
                && !mute && fadeIn == 0 && fadeOut == 0
                && titleText.isBlank()
                && captions.isEmpty() && overlays.isEmpty()
                && "none".equals(effect) && voiceVolume == 1.0;
    }

    public EditSpec copy() {
        EditSpec e = new EditSpec();
        for (Segment s : segments) e.segments.add(s.copy());
        e.aspect = aspect;
        e.fitMode = fitMode;
        e.cropX = cropX;
        e.zoom = zoom;
        e.volume = volume;
        e.micVolume = micVolume;
        e.voiceVolume = voiceVolume;
        e.mute = mute;
        e.effect = effect;
        for (Caption c : captions) e.captions.add(c.copy());
        for (Overlay o : overlays) e.overlays.add(o.copy());
        e.fadeIn = fadeIn;
        e.fadeOut = fadeOut;
        e.titleText = titleText;
        e.titlePosition = titlePosition;
        e.titleSeconds = titleSeconds;
        return e;
    }

    /** Index of the segment containing source-time t, or -1 if it was cut out. */
    public int segmentAt(double t) {
        for (int i = 0; i < segments.size(); i++) {
            Segment s = segments.get(i);
            if (t >= s.start - 1e-6 && t < s.end) return i;
        }
        return -1;
    }

    /** Splits the segment containing t at t. Returns true if anything happened. */
    public boolean splitAt(double t) {
        int i = segmentAt(t);
        if (i < 0) return false;
        Segment s = segments.get(i);
        if (t - s.start < 0.1 || s.end - t < 0.1) return false;
        Segment right = new Segment(t, s.end, s.speed);
        s.end = t;
        segments.add(i + 1, right);
        return true;
    }

    /** Maps a source-time to where it lands on the exported timeline. */
    public double toOutput(double t) {
        double out = 0;
        for (Segment s : segments) {
            if (t >= s.end) { out += s.outputLength(); continue; }
            if (t >= s.start) out += (t - s.start) / s.speed;
            break;
        }
        return out;
    }

    public void sort() {
        segments.sort((a, b) -> Double.compare(a.start, b.start));
    }
}
