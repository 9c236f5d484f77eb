/*
 * Draws a clip's edit as a horizontal track and turns mouse input into trims, seeks and menu edits
 * on a shared EditSpec. setClip loads the duration, segments, markers and filmstrip and resets the
 * view. zoom and offset define a visible window of duration/zoom seconds, and timeAt and xAt
 * convert between that window and pixels for every paint and hit test. Segments are changed in
 * place on the EditSpec's list, with beforeEdit before each change and afterEdit after it, while
 * onSeek reports times during scrubbing and trimming.
 */
package net.privirex.clips.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.privirex.clips.core.EditSpec;

/** "CapCut" timeline: time ruler, thumbnail filmstrip, waveform, trim band, marker lane and playhead.
    Zoom (ctrl+wheel), drag trim edges, drag anywhere to scrub, right-click to split /
    change speed / delete, markers show triangle pins. Purely visual: callers do the work. */
public final class Timeline extends JComponent {
    /**
     * Pixel heights of the ruler, filmstrip and waveform bands, the horizontal inset of the track,
     * and the distance in pixels within which a trim edge can be grabbed.
     */
    private static final int RULER = 22, STRIP = 58, WAVE = 34, PAD = 12, EDGE = 7;

    /**
     * Clip length in seconds; setClip keeps it at least 0.01, so the divisions in timeAt, xAt and
     * the paint code never divide by zero.
     */
    private double duration = 1;
    private EditSpec edit;
    private List<Double> markers = List.of();
    /**
     * Optional marker label lookup; a null result draws a bare pin, and the tooltip then falls
     * back to the word Marker.
     */
    public Function<Double, String> labelOf = t -> null;
    private double playhead;
    private BufferedImage strip;
    private BufferedImage wave;
    private int stripFrames = 10;
    /**
     * zoom is held between 1 and 60, and the visible span is duration/zoom; clampView keeps
     * offset, the left edge, between 0 and duration minus that span.
     */
    private double zoom = 1, offset;            // view window in seconds

    /**
     * -1 means no trim drag is active; otherwise this indexes edit.segments, and dragStartEdge
     * says whether the start or the end is moving.
     */
    private int dragSeg = -1;                   // segment being trimmed + which edge
    private boolean dragStartEdge;
    private boolean scrubbing;
    private double dragOrigin;

    public DoubleConsumer onSeek = t -> {};
    /**
     * Run before and after each segment change, from a trim drag or the context menu, so callers
     * can snapshot state and then react.
     */
    public Runnable beforeEdit = () -> {}, afterEdit = () -> {};

    public Timeline() {
        setPreferredSize(new Dimension(800, 144));
        setOpaque(true);
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Presses do nothing until an edit is set; the right button or the platform popup
                // trigger opens the segment menu instead of scrubbing.
                requestFocusInWindow();
                if (edit == null) return;
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) { menu(e); return; }
                // Trim edges are only hit below the ruler, so a press on the ruler always scrubs
                // even when it lines up with an edge.
                int[] hit = e.getY() > RULER ? edgeAt(e.getX()) : null;   // the ruler only scrubs
                if (hit != null) {
                    // beforeEdit runs once at press time and afterEdit only on release, so a whole
                    // drag counts as one edit however many moves it spans.
                    beforeEdit.run();
                    dragSeg = hit[0]; dragStartEdge = hit[1] == 0;
                    dragOrigin = dragStartEdge ? edit.segments.get(dragSeg).start : edit.segments.get(dragSeg).end;
                    return;
                }
                scrubbing = true;
                onSeek.accept(clampT(timeAt(e.getX())));
            }
            @Override public void mouseDragged(MouseEvent e) {
                if (edit == null) return;
                double t = clampT(timeAt(e.getX()));
                if (dragSeg >= 0) {
                    EditSpec.Segment s = edit.segments.get(dragSeg);
                    // The moving edge is bounded by the neighbouring segments, or by 0 and
                    // duration at the ends, and keeps the segment at least 0.1 s long. Example: a
                    // 2–5 s segment whose predecessor ends at 1 s, with its start dragged to 0.4
                    // s, gets max(1, min(0.4, 4.9)) = 1.
                    double lo = dragSeg > 0 ? edit.segments.get(dragSeg - 1).end : 0;
                    double hi = dragSeg < edit.segments.size() - 1 ? edit.segments.get(dragSeg + 1).start : duration;
                    if (dragStartEdge) s.start = Math.max(lo, Math.min(t, s.end - 0.1));
                    else s.end = Math.min(hi, Math.max(t, s.start + 0.1));
                    onSeek.accept(dragStartEdge ? s.start : s.end);   // frame preview while trimming
                    repaint();
                } else if (scrubbing) onSeek.accept(t);
            }
            @Override public void mouseReleased(MouseEvent e) {
                // Both flags are cleared on every release; afterEdit fires only if a trim was in
                // progress.
                if (dragSeg >= 0) afterEdit.run();
                dragSeg = -1; scrubbing = false;
            }
            @Override public void mouseMoved(MouseEvent e) {
                String tip = null;
                // A marker within 6 px horizontally and in the top 38 px gets a tooltip; when
                // several match, the last one in the list wins.
                for (double m : markers) if (Math.abs(xAt(m) - e.getX()) < 6 && e.getY() < 38) {
                    String l = labelOf.apply(m);
                    tip = (l == null ? "Marker" : l) + " · " + Theme.timeFine(m);
                }
                setToolTipText(tip);
                // Uses the same edge test and below-ruler condition as mousePressed, so the resize
                // cursor appears exactly where a press would start a trim.
                boolean onEdge = edgeAt(e.getX()) != null && e.getY() > RULER;
                setCursor(onEdge ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : Cursor.getDefaultCursor());
            }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                if (e.isControlDown() || e.isMetaDown()) {
                    // Zooms around the pointer: the time under the cursor is read first, then
                    // offset is solved so that time stays under the same x. Example: duration 100
                    // s, zoom going from 1 to 1.25, pointer a quarter of the way along over 25 s
                    // gives vis 80 and offset 25 - 0.25*80 = 5.
                    double at = timeAt(e.getX());
                    zoom = Math.max(1, Math.min(60, zoom * (e.getWheelRotation() < 0 ? 1.25 : 0.8)));
                    double vis = duration / zoom;
                    offset = at - (double) (e.getX() - PAD) / trackW() * vis;
                } else offset += e.getWheelRotation() * duration / zoom * 0.1;
                // Both paths end in clampView, which can move the pointer-anchored offset near the
                // ends of the clip.
                clampView(); repaint();
            }
        };
        addMouseListener(ma); addMouseMotionListener(ma); addMouseWheelListener(ma);
    }

    /**
     * Loads a new clip and resets zoom and offset to show all of it. The waveform is cleared and
     * must be supplied again through setWave, and a null marker list becomes empty.
     */
    public void setClip(double duration, EditSpec edit, List<Double> markers, BufferedImage strip, int stripFrames) {
        this.duration = Math.max(0.01, duration);
        this.edit = edit;
        this.markers = markers == null ? List.of() : markers;
        this.strip = strip;
        this.stripFrames = stripFrames;
        wave = null; zoom = 1; offset = 0;
        repaint();
    }
    public void setEdit(EditSpec e) { edit = e; repaint(); }
    public void setWave(BufferedImage w) { wave = w; repaint(); }
    public void setMarkers(List<Double> m) { markers = m; repaint(); }
    public void setPlayhead(double t) {
        playhead = t;
        // keep the playhead on screen when zoomed, CapCut-style page
        double vis = duration / zoom;
        // Example: vis 20 s, offset 0, playhead at 25 s gives offset 25 - 2 = 23, placing the
        // playhead a tenth of the way in from the left edge.
        if (zoom > 1 && (t < offset || t > offset + vis)) { offset = t - vis * 0.1; clampView(); }
        repaint();
    }
    /** keyboard / button zoom centred on the playhead */
    public void zoomBy(double k) { zoom = Math.max(1, Math.min(60, zoom * k)); offset = playhead - (duration / zoom) / 2; clampView(); repaint(); }

    /**
     * At zoom 1 the upper bound is 0, so offset is forced to 0; the window can't scroll past
     * either end of the clip.
     */
    private void clampView() { offset = Math.max(0, Math.min(offset, duration - duration / zoom)); }
    private int trackW() { return Math.max(1, getWidth() - PAD * 2); }
    /**
     * timeAt and xAt are inverses that map pixels from PAD across trackW onto seconds from offset
     * to offset + duration/zoom; trackW is at least 1, so a component with no size still yields
     * finite values.
     */
    private double timeAt(int x) { return offset + (double) (x - PAD) / trackW() * (duration / zoom); }
    private double xAt(double t) { return PAD + (t - offset) / (duration / zoom) * trackW(); }
    private double clampT(double t) { return Math.max(0, Math.min(duration, t)); }

    /**
     * Returns {segment index, 0 for start or 1 for end} for the first edge within EDGE pixels.
     * Each segment's start is checked before its end, so where two segments touch, the end of the
     * earlier one is grabbed.
     */
    private int[] edgeAt(int x) {
        if (edit == null) return null;
        for (int i = 0; i < edit.segments.size(); i++) {
            EditSpec.Segment s = edit.segments.get(i);
            if (Math.abs(xAt(s.start) - x) <= EDGE) return new int[]{i, 0};
            if (Math.abs(xAt(s.end) - x) <= EDGE) return new int[]{i, 1};
        }
        return null;
    }

    /**
     * Builds a context menu for the time under the pointer: inside a kept segment it offers split,
     * delete and speed choices; inside a cut gap it offers to restore that gap.
     */
    private void menu(MouseEvent e) {
        double t = clampT(timeAt(e.getX()));
        JPopupMenu m = new JPopupMenu();
        int seg = edit.segmentAt(t);
        if (seg >= 0) {
            m.add(item("Split here", () -> { beforeEdit.run(); edit.splitAt(t); afterEdit.run(); }));
            // Delete is offered only while more than one segment exists, so the edit can't be left
            // empty.
            if (edit.segments.size() > 1)
                m.add(item("Delete this part", () -> { beforeEdit.run(); edit.segments.remove(seg); afterEdit.run(); }));
            m.addSeparator();
            for (double sp : new double[]{0.25, 0.5, 0.75, 1, 1.5, 2, 4}) {
                // Labels read like Slow-mo 0.5× or Speed up 2×, and 1 is labelled Normal speed.
                String label = sp == 1 ? "Normal speed" : (sp < 1 ? "Slow-mo " : "Speed up ") + fmtSpeed(sp);
                JMenuItem it = item(label, () -> { beforeEdit.run(); edit.segments.get(seg).speed = sp; afterEdit.run(); });
                // The comparison is exact, so the check mark appears only when the stored speed
                // equals one of these listed values.
                if (edit.segments.get(seg).speed == sp)
                    it.setIcon(Theme.icon(Theme.Glyph.CHECK, 14, Theme.RED));
                m.add(it);
            }
        } else {
            m.add(item("Restore this part", () -> { beforeEdit.run();
                double lo = 0, hi = duration;
                // The restored range runs from the latest segment end at or before t to the
                // earliest segment start at or after t, defaulting to 0 and duration. Example:
                // segments 0–3 and 7–10 with t = 5 add a 3–7 segment at speed 1, and sort puts it
                // back in order.
                for (EditSpec.Segment s : edit.segments) { if (s.end <= t) lo = Math.max(lo, s.end); if (s.start >= t) hi = Math.min(hi, s.start); }
                edit.segments.add(new EditSpec.Segment(lo, hi, 1)); edit.sort(); afterEdit.run(); }));
        }
        m.show(this, e.getX(), e.getY());
    }

    private static JMenuItem item(String t, Runnable r) { JMenuItem i = new JMenuItem(t); i.addActionListener(e -> r.run()); return i; }
    /**
     * Whole speeds print without a decimal, so 2 gives 2× and 0.25 stays 0.25×.
     */
    static String fmtSpeed(double s) { return (s == Math.floor(s) ? String.valueOf((int) s) : String.valueOf(s)) + "×"; }

    @Override protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the Graphics, so the clip, stroke and paint changes below don't leak
        // to the caller; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.hq(g);
        int w = getWidth();
        g.setColor(Theme.BG);
        g.fillRect(0, 0, w, getHeight());
        int tw = trackW(), y0 = 28;

        // ruler ticks
        g.setFont(Theme.inter.deriveFont(10.5f));
        double vis = duration / zoom;
        // Aims for a tick about every 90 px by rounding the seconds per 90 px up to a listed step.
        // Example: 60 s visible over 720 px gives 7.5, so ticks fall every 10 s; fine time labels
        // are used only for steps under 1 s.
        double step = niceStep(vis / Math.max(1, tw / 90.0));
        // Ticks start at the first multiple of the step at or after offset; the epsilon keeps a
        // tick at the right edge from being lost to rounding.
        for (double t = Math.ceil(offset / step) * step; t <= offset + vis + 1e-9; t += step) {
            int x = (int) xAt(t);
            g.setColor(Theme.BORDER); g.drawLine(x, RULER - 6, x, RULER);
            g.setColor(Theme.FAINT);
            String s = step < 1 ? Theme.timeFine(t) : Theme.time(t);
            g.drawString(s, x + 3, RULER - 8);
        }

        // filmstrip clipped to a rounded track
        Shape track = new RoundRectangle2D.Double(PAD, y0, tw, STRIP + WAVE, 10, 10);
        // Frames, waveform and cut shading are clipped to the rounded track, so anything off the
        // view or past its corners is cut off.
        g.setClip(track);
        g.setColor(Theme.CARD); g.fill(track);
        if (strip != null) {
            int n = stripFrames;
            // The strip image holds stripFrames thumbnails side by side. Thumbnail i covers
            // i*duration/n to (i+1)*duration/n and is skipped when that range is entirely off
            // screen.
            int fw = strip.getWidth() / n;
            double frameDur = duration / n;
            for (int i = 0; i < n; i++) {
                int x1 = (int) xAt(i * frameDur), x2 = (int) Math.ceil(xAt((i + 1) * frameDur));
                if (x2 < PAD || x1 > PAD + tw) continue;
                // each thumbnail tiled at a fixed width
                int tileW = 103;
                // Covers the thumbnail's time span from left to right with tiles at most tileW
                // pixels wide. Each tile uses a source width of fw*dw/tileW, so a full tile draws
                // the whole thumbnail and a narrower last tile draws a proportional left part.
                for (int x = x1; x < x2; x += tileW) {
                    int dw = Math.min(tileW, x2 - x);
                    g.drawImage(strip, x, y0, x + dw, y0 + STRIP, i * fw, 0,
                            i * fw + (int) ((double) (fw * dw) / tileW), strip.getHeight(), null);
                }
            }
        }
        // waveform
        int wy = y0 + STRIP;
        g.setColor(new Color(0x0E0E12)); g.fillRect(PAD, wy, tw, WAVE);
        if (wave != null) {
            // The waveform image spans the whole clip, so only the columns for offset to
            // offset+vis are stretched across the track; the source is kept at least one pixel
            // wide.
            int sx1 = (int) (offset / duration * wave.getWidth());
            int sx2 = (int) ((offset + vis) / duration * wave.getWidth());
            g.drawImage(wave, PAD, wy + 2, PAD + tw, wy + WAVE - 2, sx1, 0, Math.max(sx1 + 1, sx2), wave.getHeight(), null);
        }
        // cut regions hatched + dimmed
        if (edit != null) {
            // Shades the gap before the first segment, the gaps between segments and the gap after
            // the last one, which relies on the segments being in time order.
            double prev = 0;
            for (EditSpec.Segment s : edit.segments) { hatch(g, prev, s.start, y0); prev = s.end; }
            hatch(g, prev, duration, y0);
        }
        // Clipping ends here, so the outlines, handles, markers and playhead below can draw over
        // the track without being cut at its corners.
        g.setClip(null);

        // keep segments + trim handles
        if (edit != null) {
            for (int i = 0; i < edit.segments.size(); i++) {
                EditSpec.Segment s = edit.segments.get(i);
                double x1 = xAt(s.start), x2 = xAt(s.end);
                g.setColor(Theme.RED);
                g.setStroke(new BasicStroke(2f));
                g.draw(new RoundRectangle2D.Double(x1, y0, Math.max(2, x2 - x1), STRIP + WAVE, 8, 8));
                handle(g, x1, y0, true); handle(g, x2, y0, false);
                // A centred badge appears only for non-normal speeds: blue for slow motion, gold
                // for speed-up.
                if (s.speed != 1) {
                    String lbl = fmtSpeed(s.speed);
                    g.setFont(Theme.interBold.deriveFont(11f));
                    int lw = g.getFontMetrics().stringWidth(lbl) + 10;
                    int lx = (int) ((x1 + x2) / 2 - lw / 2.0);
                    g.setColor(s.speed < 1 ? Theme.BLUE : Theme.GOLD);
                    g.fill(new RoundRectangle2D.Double(lx, y0 + 4, lw, 17, 8, 8));
                    g.setColor(Color.BLACK);
                    g.drawString(lbl, lx + 5, y0 + 17);
                }
            }
        }

        // marker lane + pins
        g.setColor(Theme.GOLD);
        for (double m : markers) {
            double x = xAt(m);
            // Markers more than 4 px outside the track are skipped; their labels are shifted left
            // so they stay inside the component's right edge.
            if (x < PAD - 4 || x > PAD + tw + 4) continue;
            Path2D tri = new Path2D.Double();
            tri.moveTo(x - 5, y0 - 8); tri.lineTo(x + 5, y0 - 8); tri.lineTo(x, y0 - 1); tri.closePath();
            g.fill(tri);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{3, 3}, 0));
            g.drawLine((int) x, y0, (int) x, y0 + STRIP + WAVE);
            String l = labelOf.apply(m);
            if (l != null) {
                g.setFont(Theme.interBold.deriveFont(10.5f));
                int lw = g.getFontMetrics().stringWidth(l) + 8;
                int lx = (int) Math.min(x + 6, getWidth() - lw - 2);
                g.setColor(new Color(0, 0, 0, 190));
                g.fill(new RoundRectangle2D.Double(lx, y0 + STRIP - 18, lw, 15, 6, 6));
                g.setColor(Theme.GOLD);
                g.drawString(l, lx + 4, y0 + STRIP - 7);
            }
        }

        // playhead
        double px = xAt(playhead);
        // The playhead is drawn only while it lies within a pixel of the track.
        if (px >= PAD - 1 && px <= PAD + tw + 1) {
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2f));
            g.drawLine((int) px, y0 - 4, (int) px, y0 + STRIP + WAVE + 4);
            Path2D head = new Path2D.Double();
            head.moveTo(px - 6, y0 - 12);
            head.lineTo(px + 6, y0 - 12);
            head.lineTo(px + 6, y0 - 6);
            head.lineTo(px, y0 - 1);
            head.lineTo(px - 6, y0 - 6);
            head.closePath();
            g.fill(head);
        }

        // zoom window indicator when zoomed
        if (zoom > 1) {
            // The bar along the bottom shows where the visible window sits and how wide it is, in
            // proportion to the whole clip, and is at least 20 px wide.
            int bw = (int) (tw / zoom), bx = (int) (PAD + offset / duration * tw);
            g.setColor(Theme.BORDER);
            g.fill(new RoundRectangle2D.Double(bx, getHeight() - 6, Math.max(20, bw), 4, 4, 4));
        }
        g.dispose();
    }

    private void hatch(Graphics2D g, double a, double b, int y0) {
        // Empty or reversed ranges are skipped; other ranges are filled with the shared hatch
        // texture across both bands.
        if (b - a <= 1e-6) return;
        double x1 = xAt(a), x2 = xAt(b);
        g.setPaint(HATCH);
        g.fill(new Rectangle2D.Double(x1, y0, x2 - x1, STRIP + WAVE));
    }
    /**
     * An 8×8 tile with a dark translucent fill and a faint diagonal line, repeated across every
     * cut region.
     */
    private static final TexturePaint HATCH;
    static {
        BufferedImage h = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = h.createGraphics();
        g.setColor(new Color(0, 0, 0, 165)); g.fillRect(0, 0, 8, 8);
        g.setColor(new Color(255, 255, 255, 22)); g.setStroke(new BasicStroke(2f));
        g.drawLine(0, 8, 8, 0); g.dispose();
        HATCH = new TexturePaint(h, new Rectangle2D.Double(0, 0, 8, 8));
    }

    /**
     * Draws an 8 px red tab just inside the segment at its left or right edge, with a light grip
     * bar centred vertically.
     */
    private void handle(Graphics2D g, double x, int y0, boolean left) {
        g.setColor(Theme.RED);
        double hw = 8;
        g.fill(new RoundRectangle2D.Double(left ? x - 1 : x - hw + 1, y0, hw, STRIP + WAVE, 6, 6));
        g.setColor(new Color(255, 255, 255, 200));
        double cx = left ? x + 3 : x - 3;
        g.fillRoundRect((int) cx - 1, y0 + (STRIP + WAVE) / 2 - 8, 2, 16, 2, 2);
    }

    /**
     * Returns the smallest listed interval at or above raw, and one hour when raw is larger than
     * all of them.
     */
    private static double niceStep(double raw) {
        double[] steps = {0.1, 0.25, 0.5, 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600};
        for (double s : steps) if (s >= raw) return s;
        return 3600;
    }
}
