/*
 * Builds the main frame: a hand-painted sidebar beside a CardLayout stack of four pages, plus a
 * system tray icon when one can be installed. Navigation goes through show, which records the
 * current page name and closes the editor whenever it is left; the sidebar reads that name, the
 * editor's open clip, the app's job list and the engine status each time it paints. The
 * constructor installs App callbacks (showWindow, openEditor) so other code can raise the window
 * or open a clip. It also repaints the sidebar on engine status changes, job updates and a
 * half-second timer. Closing hides to the tray when that is enabled and a tray exists, otherwise
 * it quits.
 */
package net.privirex.clips.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import net.privirex.clips.core.CaptureEngine;

/**
 * Window shell: a left sidebar (Library / Record / Editor / Settings — the Editor entry is only
 * enabled while a clip is open) with a {@link CardLayout} page stack and a bottom status card
 * showing live engine state + a live recording timer.
 *
 * <p>Closing the window hides to the system tray when {@code minimizeToTray} is on, so instant
 * replay keeps running in the background.
 */
public final class MainWindow extends JFrame {

    private final App app;
    private final CardLayout cards = new CardLayout();
    /**
     * Cards are keyed by the same ids the sidebar items and page use, so show must be given one of
     * those ids.
     */
    private final JPanel pages = new JPanel(cards);

    public final LibraryPanel library;
    public final RecordPanel record;
    public final EditorPanel editor;
    public final SettingsPanel settings;

    private final Sidebar sidebar = new Sidebar();
    /**
     * Starts on library because CardLayout shows the first card added, which is the library panel.
     */
    private String page = "library";

    /**
     * Stays null when the tray is unsupported, there is no icon, or adding it failed;
     * windowClosing then always quits instead of hiding.
     */
    private java.awt.TrayIcon tray;
    /**
     * Makes the tray balloon appear only on the first hide of each run.
     */
    private boolean shownTrayHint;

    public MainWindow(App app) {
        super("Evade Clips");
        this.app = app;
        // The window listener below decides between hiding and quitting, so Swing must not close
        // the frame itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        if (Theme.icon != null) setIconImage(Theme.icon);
        setMinimumSize(new Dimension(1100, 720));
        setSize(1380, 860);
        setLocationRelativeTo(null);
        getContentPane().setBackground(Theme.BG);

        library = new LibraryPanel(app);
        record = new RecordPanel(app);
        editor = new EditorPanel(app);
        settings = new SettingsPanel(app);
        pages.add(library, "library");
        pages.add(record, "record");
        pages.add(editor, "editor");
        pages.add(settings, "settings");

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.BG);
        root.add(sidebar, BorderLayout.WEST);
        pages.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER));
        root.add(pages, BorderLayout.CENTER);
        setContentPane(root);

        // Wire App → UI callbacks.
        app.showWindow = () -> {
            setVisible(true);
            // Clears only the iconified bit, so a maximized window comes back maximized.
            if ((getExtendedState() & JFrame.ICONIFIED) != 0) setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
            // Sets always-on-top only for the toFront call and then clears it, so the window comes
            // forward without staying pinned above others.
            setAlwaysOnTop(true); toFront(); requestFocus(); setAlwaysOnTop(false);
        };
        // Callers may not be on the event thread, so the page change is queued; a null clip closes
        // the editor and falls back to the library.
        app.openEditor = clip -> SwingUtilities.invokeLater(() -> {
            if (clip == null) { editor.close(); show("library"); }
            else { editor.open(clip); show("editor"); }
        });

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                if (app.settings.minimizeToTray && tray != null) {
                    setVisible(false);
                    // show closes the editor's clip when it switches away from the editor page.
                    if (page.equals("editor")) show("library");   // leaving the editor page closes it
                    if (!shownTrayHint) {
                        tray.displayMessage("Evade Clips is still running",
                                "Instant replay keeps going. Right-click the tray icon to quit.",
                                java.awt.TrayIcon.MessageType.INFO);
                        shownTrayHint = true;
                    }
                } else quit();
            }
        });

        installTray();

        // Live sidebar updates: engine status, job list, and a 2 Hz timer for the REC pulse.
        app.engine.onStatus(s -> SwingUtilities.invokeLater(sidebar::repaint));
        app.onJobs(() -> SwingUtilities.invokeLater(sidebar::repaint));
        // The REC dot pulse and recording time change without any event, so this 500 ms timer
        // keeps repainting the sidebar.
        new Timer(500, e -> sidebar.repaint()).start();
    }

    public void show(String name) {
        // Closing the editor also disables its sidebar entry, because enabled checks
        // editor.clip(); editor to settings closes it, editor to editor does not.
        if (page.equals("editor") && !name.equals("editor")) editor.close();
        page = name;
        cards.show(pages, name);
        sidebar.repaint();
    }

    public String page() { return page; }

    /**
     * The frame hides at once while app.shutdown runs on a separate thread named quit, so the
     * caller is not blocked; System.exit runs only after shutdown returns.
     */
    void quit() {
        setVisible(false);
        new Thread(() -> { app.shutdown(); System.exit(0); }, "quit").start();
    }

    private void installTray() {
        // Without tray support or an icon the method returns early, tray stays null and closing
        // always quits.
        if (!java.awt.SystemTray.isSupported() || Theme.icon == null) return;
        java.awt.PopupMenu menu = new java.awt.PopupMenu();
        java.awt.MenuItem open = new java.awt.MenuItem("Open Evade Clips");
        open.addActionListener(e -> SwingUtilities.invokeLater(() -> { setVisible(true); toFront(); }));
        java.awt.MenuItem save = new java.awt.MenuItem("Save replay");
        // Save and record call App directly; only the actions that show the window are queued
        // through invokeLater.
        save.addActionListener(e -> app.saveClip(0, null, null, null));
        java.awt.MenuItem rec = new java.awt.MenuItem("Start / stop recording");
        rec.addActionListener(e -> app.toggleRecording());
        java.awt.MenuItem quit = new java.awt.MenuItem("Quit");
        quit.addActionListener(e -> quit());
        menu.add(open);
        menu.addSeparator();
        menu.add(save);
        menu.add(rec);
        menu.addSeparator();
        menu.add(quit);
        tray = new java.awt.TrayIcon(Theme.icon, "Evade Clips", menu);
        tray.setImageAutoSize(true);
        // The icon's own action event reopens the window like the Open item.
        tray.addActionListener(e -> SwingUtilities.invokeLater(() -> { setVisible(true); toFront(); }));
        // If the platform refuses the icon, tray is reset so windowClosing falls back to quitting.
        try { java.awt.SystemTray.getSystemTray().add(tray); } catch (java.awt.AWTException e) { tray = null; }
    }

    // ─── sidebar ───────────────────────────────────────────────────────────────

    private final class Sidebar extends JComponent {
        /**
         * Each Item pairs the page id passed to show with its label and glyph; all layout and hit
         * areas come from paintComponent.
         */
        private record Item(String id, String label, Theme.Glyph glyph) {}

        private final List<Item> items = List.of(
                new Item("library", "Library", Theme.Glyph.GRID),
                new Item("record", "Record", Theme.Glyph.CAMERA),
                new Item("editor", "Editor", Theme.Glyph.SCISSORS),
                new Item("settings", "Settings", Theme.Glyph.GEAR));
        /**
         * Rebuilt on every paint with one rectangle per item in the same order, so index i matches
         * items; before the first paint it is empty and clicks do nothing.
         */
        private final List<Rectangle> hits = new ArrayList<>();
        /**
         * Index of the enabled item under the pointer, or -1 for none.
         */
        private int hover = -1;
        /**
         * Replaced on each paint with the status card's bounds, which also make the cursor a hand
         * and open Record on click.
         */
        private Rectangle statusHit = new Rectangle();

        Sidebar() {
            setPreferredSize(new Dimension(220, 100));
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    int h = -1;
                    for (int i = 0; i < hits.size(); i++)
                        if (hits.get(i).contains(e.getPoint()) && enabled(i)) h = i;
                    // Repaints only when the hovered row actually changes, not on every mouse
                    // move.
                    if (h != hover) { hover = h; repaint(); }
                    setCursor(h >= 0 || statusHit.contains(e.getPoint()) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
                }
                @Override public void mouseExited(MouseEvent e) { hover = -1; repaint(); }
                @Override public void mouseClicked(MouseEvent e) {
                    // The disabled Editor row is skipped here as it is for hover.
                    for (int i = 0; i < hits.size(); i++) if (hits.get(i).contains(e.getPoint()) && enabled(i)) MainWindow.this.show(items.get(i).id);
                    if (statusHit.contains(e.getPoint())) MainWindow.this.show("record");
                }
            };
            addMouseListener(ma); addMouseMotionListener(ma);
        }

        /**
         * Every item except editor is always enabled; editor needs a clip open in the editor
         * panel.
         */
        private boolean enabled(int i) { return !items.get(i).id.equals("editor") || editor.clip() != null; }

        @Override protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the graphics so font, colour and hint changes do not leak; the
            // copy is disposed at the end.
            Graphics2D g = (Graphics2D) graphics.create();
            Theme.hq(g);
            int w = getWidth(), h = getHeight();
            g.setColor(Theme.BG); g.fillRect(0, 0, w, h);

            // Brand wordmark
            if (Theme.mark != null) g.drawImage(Theme.mark, 22, 24, 30, 30, null);
            g.setFont(Theme.chakra.deriveFont(22f));
            g.setColor(Theme.TEXT);
            g.drawString("EVADE", 60, 46);
            // Measuring the first word with its trailing space places the red word one space after
            // it.
            int ww = g.getFontMetrics().stringWidth("EVADE ");
            g.setColor(Theme.RED); g.drawString("CLIPS", 60 + ww, 46);

            // Nav
            hits.clear();
            // Rows start at y 88, are 42 px tall and step by 48, leaving 6 px gaps: 88, 136, 184,
            // 232.
            int y = 88;
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                Rectangle r = new Rectangle(12, y, w - 24, 42);
                hits.add(r);
                boolean active = page.equals(it.id);
                boolean en = enabled(i);
                // Only the active or hovered row gets a background; the active one uses the
                // brighter card colour.
                if (active || hover == i) {
                    g.setColor(active ? Theme.CARD_HI : Theme.CARD);
                    g.fill(new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 12, 12));
                }
                // Red accent bar, 3 px wide, inset 10 px from the row's top and bottom.
                if (active) { g.setColor(Theme.RED); g.fill(new RoundRectangle2D.Double(r.x, r.y + 10, 3, r.height - 20, 3, 3)); }
                // Disabled wins over active, active over the default dim colour; an active icon is
                // drawn red instead.
                Color fg = !en ? Theme.FAINT : active ? Theme.TEXT : Theme.DIM;
                Theme.icon(it.glyph, 18, active ? Theme.RED : fg).paintIcon(this, g, r.x + 16, r.y + 12);
                g.setFont((active ? Theme.interBold : Theme.inter).deriveFont(14f));
                g.setColor(fg);
                g.drawString(it.label, r.x + 46, r.y + 27);

                if (it.id.equals("library")) {
                    // Clip count badge: pill width is the text width plus 12 and the text starts 6
                    // px inside the pill's left edge.
                    String n = String.valueOf(app.library.all().size());
                    g.setFont(Theme.interBold.deriveFont(11f));
                    int nw = g.getFontMetrics().stringWidth(n) + 12;
                    g.setColor(Theme.CARD_HI);
                    g.fill(new RoundRectangle2D.Double(r.x + r.width - nw - 10, r.y + 12, nw, 18, 9, 9));
                    g.setColor(Theme.DIM); g.drawString(n, r.x + r.width - nw - 4, r.y + 25);
                }
                y += 48;
            }

            // Export jobs strip
            int by = h - 96;
            for (App.ExportJob job : app.jobs()) {
                by -= 46;
                g.setColor(Theme.CARD);
                g.fill(new RoundRectangle2D.Double(12, by, w - 24, 40, 10, 10));
                g.setFont(Theme.inter.deriveFont(11.5f));
                g.setColor(Theme.DIM);
                // Finished jobs show their state text; running ones show rounded progress, so
                // 0.427 becomes "43%".
                g.drawString(LibraryPanel.ellipsize(g, job.label + " · " + (job.done ? job.state : Math.round(job.progress * 100.0) + "%"), w - 48), 24, by + 17);
                g.setColor(Theme.CARD_HI);
                g.fill(new RoundRectangle2D.Double(24, by + 26, w - 48, 5, 5, 5));
                // Finished with a null result is gold, finished with a result is OK green, running
                // is red; a finished bar is always full width.
                g.setColor(job.done && job.result == null ? Theme.GOLD : job.done ? Theme.OK : Theme.RED);
                g.fill(new RoundRectangle2D.Double(24, by + 26, (w - 48) * (job.done ? 1.0 : job.progress), 5, 5, 5));
            }

            // Status card — click to open Record
            CaptureEngine.Status st = app.status;
            statusHit = new Rectangle(12, h - 84, w - 24, 68);
            g.setColor(Theme.CARD);
            g.fill(new RoundRectangle2D.Double(statusHit.x, statusHit.y, statusHit.width, statusHit.height, 14, 14));
            boolean live = st.state() == CaptureEngine.State.LIVE;
            // Colour precedence: recording red, then live OK, then error gold, else faint.
            Color dot = st.recording() ? Theme.RED : live ? Theme.OK : st.state() == CaptureEngine.State.ERROR ? Theme.GOLD : Theme.FAINT;
            // Alpha factor swings between 0.10 and 1.00 with a period of 2π·300 ≈ 1885 ms, sampled
            // by the 500 ms repaints.
            float pulse = (float) (0.55 + 0.45 * Math.sin(System.currentTimeMillis() / 300.0));
            g.setColor(st.recording() ? new Color(dot.getRed(), dot.getGreen(), dot.getBlue(), (int) (255 * pulse)) : dot);
            g.fillOval(28, h - 63, 10, 10);
            g.setFont(Theme.interBold.deriveFont(13f));
            g.setColor(Theme.TEXT);
            // The headline follows the same precedence: recording with elapsed time, then live,
            // then starting, else off.
            String headline = st.recording() ? "REC " + Theme.time(st.recordingSeconds())
                    : live ? "Replay on"
                    : st.state() == CaptureEngine.State.STARTING ? "Starting…" : "Replay off";
            g.drawString(headline, 46, h - 54);
            g.setFont(Theme.inter.deriveFont(11.5f));
            g.setColor(Theme.DIM);
            // A detected game name wins; otherwise when live it shows the save hotkey and replay
            // length, and when not live the text depends on autoReplayForGames.
            String sub = app.currentGame != null ? app.currentGame
                    : live ? app.settings.hotkeySaveClip + " saves " + RecordPanel.label(app.settings.replaySeconds)
                    : app.settings.autoReplayForGames ? "Waiting for a game" : "Click to set up capture";
            g.drawString(LibraryPanel.ellipsize(g, sub, w - 56), 28, h - 34);
            g.dispose();
        }
    }
}
