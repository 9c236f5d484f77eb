/*
 * Sets up the app's dark, red-accented look and supplies the shared pieces the screens build from.
 * install() loads bundled fonts and images from the classpath into static fields, configures
 * FlatLaf's dark theme, then overrides many UIManager keys with the palette constants. It belongs
 * before any window is built, and it must run before label, heading or button, because those read
 * inter and interBold, which stay null until then. The remaining static helpers format durations,
 * byte counts and ages as display text. GlyphIcon paints every Glyph as scaled vector strokes, so
 * one design serves any icon size.
 */
package net.privirex.clips.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/** Brand palette + icon glyphs (vector, so crisp at any size) + helpers. */
public final class Theme {
    /**
     * Opaque sRGB colours written as 0xRRGGBB. install() maps them onto UIManager keys, and
     * components and icons also use them directly.
     */
    public static final Color BG        = new Color(0x0A0A0C);
    public static final Color PANEL     = new Color(0x101014);
    public static final Color CARD      = new Color(0x15151A);
    public static final Color CARD_HI   = new Color(0x1C1C23);
    public static final Color BORDER    = new Color(0x26262E);
    public static final Color RED       = new Color(0xE11D2E);
    public static final Color RED_HI    = new Color(0xFF4153);
    public static final Color RED_DIM   = new Color(0x5A1017);
    public static final Color TEXT      = new Color(0xF4F4F6);
    public static final Color DIM       = new Color(0x9B9BA6);
    public static final Color FAINT     = new Color(0x5E5E69);
    public static final Color OK        = new Color(0x3DDC84);
    public static final Color GOLD      = new Color(0xFFC53D);
    public static final Color BLUE      = new Color(0x4C8DFF);

    /**
     * Every font is 13pt. If its resource fails to load, font() returns a plain sans-serif font
     * with the requested style instead.
     */
    public static Font inter;
    public static Font interBold;
    public static Font chakra;
    /**
     * These stay null when the PNG cannot be read, so any code that uses them has to handle null.
     */
    public static Image mark;
    public static Image icon;

    private Theme() {}

    public static void install() {
        // chakra is requested as BOLD, but that style only affects the fallback font. A loaded
        // font keeps whatever style its file defines.
        inter = font("/clips/inter-medium.ttf", Font.PLAIN);
        interBold = font("/clips/inter-bold.ttf", Font.BOLD);
        chakra = font("/clips/chakra-bolditalic.ttf", Font.BOLD);
        mark = image("/clips/mark.png");
        icon = image("/clips/icon-128.png");

        // Dark FlatLaf with a red accent.
        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("@accentColor", "#E11D2E");
        extra.put("@background", "#0E0E11");
        extra.put("@foreground", "#F4F4F6");
        FlatLaf.setGlobalExtraDefaults(extra);
        FlatDarkLaf.setup();

        // Uses inter, which was loaded at the top of this method, so the font loads must stay
        // ahead of this line.
        UIManager.put("defaultFont", inter.deriveFont(13f));
        UIManager.put("Component.arc", 10);
        UIManager.put("Button.arc", 10);
        UIManager.put("TextComponent.arc", 10);
        UIManager.put("CheckBox.arc", 6);
        // An arc of 999 is far larger than any bar or thumb height, so the ends round into a full
        // pill shape.
        UIManager.put("ProgressBar.arc", 999);
        UIManager.put("Component.focusWidth", 1);
        UIManager.put("Component.innerFocusWidth", 0);
        UIManager.put("ScrollBar.thumbArc", 999);
        UIManager.put("ScrollBar.thumbInsets", new Insets(2, 2, 2, 2));
        UIManager.put("ScrollBar.width", 10);
        UIManager.put("ScrollBar.track", BG);
        UIManager.put("Panel.background", PANEL);
        UIManager.put("ScrollPane.background", PANEL);
        UIManager.put("Viewport.background", PANEL);
        UIManager.put("TextField.background", CARD);
        UIManager.put("ComboBox.background", CARD);
        UIManager.put("Spinner.background", CARD);
        // Plain buttons get CARD_HI from here. button() paints primary buttons red per instance
        // instead.
        UIManager.put("Button.background", CARD_HI);
        UIManager.put("Button.default.background", RED);
        UIManager.put("Button.default.foreground", Color.WHITE);
        UIManager.put("Button.default.hoverBackground", RED_HI);
        UIManager.put("Component.borderColor", BORDER);
        UIManager.put("Separator.foreground", BORDER);
        UIManager.put("PopupMenu.background", CARD);
        UIManager.put("MenuItem.selectionBackground", RED_DIM);
        UIManager.put("List.selectionBackground", RED_DIM);
        UIManager.put("Slider.thumbColor", RED);
        UIManager.put("Slider.trackValueColor", RED);
        UIManager.put("ProgressBar.foreground", RED);
        UIManager.put("ProgressBar.background", CARD_HI);
        UIManager.put("ToolTip.background", CARD_HI);
        UIManager.put("TitlePane.background", BG);
        UIManager.put("TitlePane.inactiveBackground", BG);
        UIManager.put("RootPane.background", BG);
        UIManager.put("TabbedPane.selectedBackground", CARD);
    }

    /**
     * The style argument matters only on failure. A missing resource gives a null stream, and
     * that, like a corrupt file, ends in the catch. Registering the font also makes its family
     * available by name to other Swing code.
     */
    private static Font font(String path, int style) {
        try (InputStream in = Theme.class.getResourceAsStream(path)) {
            Font f = Font.createFont(Font.TRUETYPE_FONT, in);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
            return f.deriveFont(13f);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, style, 13);
        }
    }

    /**
     * Returns null when the resource is missing or unreadable. ImageIO.read can also return null
     * for a format it does not recognise.
     */
    private static Image image(String path) {
        try (InputStream in = Theme.class.getResourceAsStream(path)) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** High-quality rendering hints for a Graphics2D. */
    public static void hq(Graphics2D g) {
        // GlyphIcon applies these hints to its own Graphics copy, so callers passing a shared
        // context keep these hints afterwards.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    public static JLabel label(String text, float size, boolean bold, Color c) {
        JLabel l = new JLabel(text);
        // Needs install() to have run, because inter and interBold are null until then.
        l.setFont((bold ? interBold : inter).deriveFont(size));
        l.setForeground(c);
        return l;
    }

    public static JLabel heading(String text) {
        // Section headings are uppercased with the default locale, drawn in small bold FAINT text,
        // and spaced 14px above and 6px below.
        JLabel l = label(text.toUpperCase(), 11f, true, FAINT);
        l.setBorder(BorderFactory.createEmptyBorder(14, 0, 6, 0));
        return l;
    }

    /** Brand-styled button (primary = filled red). */
    public static JButton button(String text, Icon icon, boolean primary) {
        JButton b = new JButton(text, icon);
        b.setFont(interBold.deriveFont(13f));
        // Buttons never take keyboard focus, so clicking one leaves focus where it was.
        b.setFocusable(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        if (primary) {
            // Only primary buttons are changed here, with a red fill and white text. Non-primary
            // buttons keep the UIManager defaults set in install().
            b.putClientProperty("JButton.buttonType", null);
            b.setBackground(RED);
            b.setForeground(Color.WHITE);
        }
        b.setIconTextGap(8);
        return b;
    }

    public static JButton iconButton(Icon icon, String tooltip) {
        JButton b = new JButton(icon);
        b.setToolTipText(tooltip);
        b.setFocusable(false);
        // FlatLaf's toolbar button type draws the button without a frame, leaving just the icon.
        b.putClientProperty("JButton.buttonType", "toolBarButton");
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    public static void pad(JComponent c, int t, int l, int b, int r) {
        // Arguments follow EmptyBorder's order: top, left, bottom, right.
        c.setBorder(BorderFactory.createEmptyBorder(t, l, b, r));
    }

    /** Formats seconds as m:ss (or h:mm:ss). */
    public static String time(double sec) {
        // Negative and NaN values become 0, and fractions are truncated, not rounded. For example,
        // 59.99 gives "0:59", and 3725.9 gives s=3725, h=1, m=2, ss=5, so "1:02:05". Hours appear
        // only once h is positive.
        if (sec < 0 || Double.isNaN(sec)) sec = 0;
        int s = (int) sec;
        int h = s / 3600, m = (s / 60) % 60, ss = s % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, ss) : String.format("%d:%02d", m, ss);
    }

    /** Precise m:ss.cc. */
    public static String timeFine(double sec) {
        if (sec < 0 || Double.isNaN(sec)) sec = 0;
        // Rounds to whole centiseconds, and minutes are never wrapped into hours. For example,
        // 125.456 gives cs=12546, m=2, s=5, c=46, so "2:05.46", while 3725 gives "62:05.00".
        int cs = (int) Math.round(sec * 100); // centiseconds
        int m = cs / 6000, s = (cs / 100) % 60, c = cs % 100;
        return String.format("%d:%02d.%02d", m, s, c);
    }

    public static String size(long bytes) {
        // Below 1 MiB the value is whole KB, floored, with a minimum of 1. So 0, 500 or 1536 bytes
        // all show "1 KB", and so does a negative count. Larger values use binary units, for
        // example 5,242,880 gives "5.0 MB".
        if (bytes < 1024 * 1024) return Math.max(1, bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    public static String ago(long epochMs) {
        // Elapsed whole seconds. A timestamp in the future makes d negative, which shows "just
        // now". For example, 7300 seconds gives "2 h ago".
        long d = (System.currentTimeMillis() - epochMs) / 1000;
        if (d < 60) return "just now";
        if (d < 3600) return (d / 60) + " min ago";
        if (d < 86400) return (d / 3600) + " h ago";
        if (d < 604800) return (d / 86400) + (d / 86400 == 1 ? " day ago" : " days ago");
        // From 604800 seconds (seven days) on, the text switches to an absolute date in the
        // default time zone and locale.
        return new SimpleDateFormat("d MMM yyyy").format(new Date(epochMs));
    }

    /* ---------------- Vector glyph icons ---------------- */
    public enum Glyph {
        PLAY, PAUSE, RECORD, STOP, SCISSORS, TRASH, STAR, STAR_FILLED, FOLDER,
        IMPORT, EXPORT, GRID, CAMERA, GEAR, BOOKMARK, BACK, FRAME_PREV,
        FRAME_NEXT, SPLIT, UNDO, REDO, VOLUME, MUTE, COPY, EDIT, CLOCK,
        CHECK, SEARCH, FILM
    }

    public static Icon icon(Glyph g, int size, Color color) {
        // A new record is created on each call. Since it is a record, two icons with the same
        // glyph, size and colour compare equal.
        return new GlyphIcon(g, size, color);
    }

    /**
     * Every glyph is drawn on a 24×24 design grid and scaled to size, so the icon is always
     * square.
     */
    private record GlyphIcon(Glyph glyph, int size, Color color) implements Icon {
        @Override public int getIconWidth() { return size; }
        @Override public int getIconHeight() { return size; }

        @Override public void paintIcon(Component c, Graphics graphics, int x, int y) {
            // Hints, transform, colour and stroke are applied to a copy, which is disposed at the
            // end. The caller's Graphics is left unchanged.
            Graphics2D g = (Graphics2D) graphics.create();
            hq(g);
            g.translate(x, y);
            // The 2-unit stroke scales with the icon. At size 16, s is about 0.667, so lines come
            // out about 1.33px wide.
            double s = size / 24.0;
            g.scale(s, s);
            // Icons on disabled components are drawn in FAINT. With no component, the given colour
            // is always used.
            g.setColor((c == null || c.isEnabled()) ? color : FAINT);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (glyph) {
                case PLAY -> g.fill(poly(7, 4, 20, 12, 7, 20));
                case PAUSE -> {
                    g.fill(new RoundRectangle2D.Double(6, 4, 4, 16, 2, 2));
                    g.fill(new RoundRectangle2D.Double(14, 4, 4, 16, 2, 2));
                }
                case RECORD -> g.fillOval(5, 5, 14, 14);
                case STOP -> g.fill(new RoundRectangle2D.Double(6, 6, 12, 12, 3, 3));
                // SCISSORS and SPLIT share one drawing: a vertical line between two
                // outward-pointing chevrons.
                case SCISSORS, SPLIT -> {
                    g.drawLine(12, 3, 12, 21);
                    g.draw(poly(7, 8, 3, 12, 7, 16));
                    g.draw(poly(17, 8, 21, 12, 17, 16));
                }
                case TRASH -> {
                    g.drawLine(4, 7, 20, 7);
                    g.drawLine(9, 7, 10, 4);
                    g.drawLine(10, 4, 14, 4);
                    g.drawLine(14, 4, 15, 7);
                    g.draw(poly(6, 7, 7, 20, 17, 20, 18, 7));
                    g.drawLine(10, 11, 10, 16);
                    g.drawLine(14, 11, 14, 16);
                }
                // Ten points alternate between outer radius 9.5 and inner radius 4, one every 36°,
                // starting straight up. Sine is subtracted because screen y grows downward, so i=0
                // lands at (12, 3).
                case STAR, STAR_FILLED -> {
                    Path2D p = new Path2D.Double();
                    for (int i = 0; i < 10; i++) {
                        double a = Math.PI / 2 + i * Math.PI / 5;
                        double r = (i % 2 == 0) ? 9.5 : 4.0;
                        double px = 12 + Math.cos(a) * r, py = 12.5 - Math.sin(a) * r;
                        if (i == 0) p.moveTo(px, py); else p.lineTo(px, py);
                    }
                    p.closePath();
                    if (glyph == Glyph.STAR_FILLED) g.fill(p); else g.draw(p);
                }
                case FOLDER -> g.draw(poly(3, 6, 9, 6, 11, 8, 21, 8, 21, 19, 3, 19));
                case IMPORT -> {
                    g.drawLine(12, 3, 12, 15);
                    g.draw(open(7, 10, 12, 15, 17, 10));
                    g.draw(open(4, 15, 4, 20, 20, 20, 20, 15));
                }
                case EXPORT -> {
                    g.drawLine(12, 15, 12, 3);
                    g.draw(open(7, 8, 12, 3, 17, 8));
                    g.draw(open(4, 15, 4, 20, 20, 20, 20, 15));
                }
                case GRID -> {
                    for (int i = 0; i < 2; i++)
                        for (int j = 0; j < 2; j++)
                            g.draw(new RoundRectangle2D.Double(4 + i * 9, 4 + j * 9, 7, 7, 2, 2));
                }
                case CAMERA -> {
                    g.draw(new RoundRectangle2D.Double(3, 6, 13, 12, 3, 3));
                    g.draw(poly(16, 10, 21, 7, 21, 17, 16, 14));
                }
                // A hub of radius 3 and eight spokes every 45°, running from radius 6 to 9.
                // drawLine needs int coordinates, so spoke ends are truncated to whole design
                // units before scaling.
                case GEAR -> {
                    g.drawOval(9, 9, 6, 6);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        g.drawLine((int) (12 + Math.cos(a) * 6), (int) (12 + Math.sin(a) * 6),
                                (int) (12 + Math.cos(a) * 9), (int) (12 + Math.sin(a) * 9));
                    }
                }
                case BOOKMARK -> g.draw(poly(6, 3, 18, 3, 18, 21, 12, 16, 6, 21));
                case BACK -> g.draw(open(15, 4, 7, 12, 15, 20));
                case FRAME_PREV -> {
                    g.fill(poly(16, 5, 8, 12, 16, 19));
                    g.fillRect(5, 5, 2, 14);
                }
                case FRAME_NEXT -> {
                    g.fill(poly(8, 5, 16, 12, 8, 19));
                    g.fillRect(17, 5, 2, 14);
                }
                case UNDO -> {
                    g.draw(open(8, 5, 4, 9, 8, 13));
                    // Arc2D angles run counter-clockwise. Starting at 90° with extent -180 sweeps
                    // clockwise down the right side, and REDO's +180 sweeps down the left.
                    g.draw(new Arc2D.Double(4, 9, 16, 12, 90, -180, Arc2D.OPEN));
                }
                case REDO -> {
                    g.draw(open(16, 5, 20, 9, 16, 13));
                    g.draw(new Arc2D.Double(4, 9, 16, 12, 90, 180, Arc2D.OPEN));
                }
                case VOLUME, MUTE -> {
                    g.fill(poly(3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15));
                    if (glyph == Glyph.VOLUME) {
                        // Two nested arcs spanning -60° to +60° open to the right of the speaker
                        // as sound waves. MUTE draws a cross there instead.
                        g.draw(new Arc2D.Double(10, 7, 8, 10, -60, 120, Arc2D.OPEN));
                        g.draw(new Arc2D.Double(10, 4, 12, 16, -60, 120, Arc2D.OPEN));
                    } else {
                        g.drawLine(15, 9, 21, 15);
                        g.drawLine(21, 9, 15, 15);
                    }
                }
                case COPY -> {
                    g.draw(new RoundRectangle2D.Double(8, 8, 12, 12, 3, 3));
                    g.draw(open(4, 15, 4, 4, 15, 4));
                }
                case EDIT -> g.draw(poly(4, 20, 5, 15, 16, 4, 20, 8, 9, 19));
                case CLOCK -> {
                    g.drawOval(3, 3, 18, 18);
                    g.draw(open(12, 7, 12, 12, 16, 14));
                }
                case CHECK -> g.draw(open(4, 12, 10, 18, 20, 6));
                case SEARCH -> {
                    g.drawOval(4, 4, 12, 12);
                    g.drawLine(14, 14, 20, 20);
                }
                case FILM -> {
                    g.draw(new RoundRectangle2D.Double(3, 4, 18, 16, 3, 3));
                    g.drawLine(7, 4, 7, 20);
                    g.drawLine(17, 4, 17, 20);
                    g.drawLine(3, 12, 21, 12);
                }
            }
            g.dispose();
        }

        /**
         * Same as open() with the last point joined back to the first.
         */
        private static Path2D poly(double... xy) {
            Path2D p = open(xy);
            p.closePath();
            return p;
        }

        /**
         * Takes x,y pairs, so the argument count must be even and at least 2. An odd count would
         * index past the end of the array.
         */
        private static Path2D open(double... xy) {
            Path2D p = new Path2D.Double();
            p.moveTo(xy[0], xy[1]);
            for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
            return p;
        }
    }
}
