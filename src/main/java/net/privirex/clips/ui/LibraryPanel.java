/*
 * Shows the clip library as a Swing panel: a header with search, kind filters, a game picker and a
 * sort picker, above a scrolling grid of clip cards. Every change to those controls, and every
 * library change event, runs refresh, which re-queries the library into the shown list, prunes the
 * selection and rebuilds the grid. The selection is a set of clip ids shared by the cards, the key
 * bindings, drag-out and the context menu, and all of them act on selectedClips, which returns
 * selected clips in display order. Imports run on background threads, and their results come back
 * through the library change callback.
 */
package net.privirex.clips.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.privirex.clips.core.Clip;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Exporter;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Library;

/** The library: search, filters, a grid of clips with scrub-previews, and a
 * selection model (click / ctrl+click / shift+click) that drives the context menu. */
public final class LibraryPanel extends JPanel {

    private final App app;
    private final JTextField search = new JTextField();
    private final JComboBox<String> game = new JComboBox<>();
    /**
     * The chosen label is lowercased and passed to library.query as the sort key, so "Longest"
     * becomes "longest".
     */
    private final JComboBox<String> sort = new JComboBox<>(new String[]{"Newest", "Oldest", "Longest", "Largest", "Name"});
    /**
     * Filter id to toggle button. The insertion order matches the order the buttons are added to
     * the bar.
     */
    private final Map<String, JToggleButton> filters = new LinkedHashMap<>();
    /**
     * The current kind filter id passed to library.query. It starts as "all", which matches the
     * one button created already selected.
     */
    private String filter = "all";
    private final Grid grid = new Grid();
    private final JLabel count = Theme.label("", 12, false, Theme.DIM);
    private final JLabel storage = Theme.label("", 12, false, Theme.DIM);
    /**
     * Insertion order matters here: shift-click uses the first id still in the set as its range
     * anchor.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Keys are "id@modified-millis" of the thumbnail file, so a rewritten file gets a new key and
     * is read again. A null read is not stored by computeIfAbsent, so a missing image is retried
     * on the next paint.
     */
    private final Map<String, Image> thumbCache = new HashMap<>();
    private final Map<String, java.awt.image.BufferedImage> stripCache = new HashMap<>();
    /**
     * Set while refresh repopulates the game combo, so the combo's own action events don't start a
     * nested refresh.
     */
    private boolean updatingGames;
    /**
     * The last query result in display order. Cards, shift-click ranges, Ctrl+A and selectedClips
     * all index into this list, and refresh replaces it.
     */
    private List<Clip> shown = new ArrayList<>();

    public LibraryPanel(App app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(Theme.PANEL);

        // ─── header ──────────────────────────────────────────────────────
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        Theme.pad(header, 22, 26, 10, 26);

        JPanel top = row();
        top.add(Theme.label("Library", 26, true, Theme.TEXT));
        top.add(Box.createHorizontalStrut(14));
        top.add(count);
        top.add(Box.createHorizontalGlue());
        top.add(storage);
        top.add(Box.createHorizontalStrut(14));
        JButton importBtn = Theme.button("Import", Theme.icon(Theme.Glyph.IMPORT, 16, Theme.TEXT), false);
        importBtn.addActionListener(e -> importDialog());
        top.add(importBtn);
        top.add(Box.createHorizontalStrut(8));
        JButton folderBtn = Theme.button("Folder", Theme.icon(Theme.Glyph.FOLDER, 16, Theme.TEXT), false);
        folderBtn.addActionListener(e -> openFolder(app.library.root()));
        top.add(folderBtn);
        header.add(top);
        header.add(Box.createVerticalStrut(16));

        JPanel bar = row();
        // Client properties read by the look and feel for a placeholder, a leading icon and a
        // clear button. Components that ignore them draw a plain field.
        search.putClientProperty("JTextField.placeholderText", "Search titles, games, tags…");
        search.putClientProperty("JTextField.leadingIcon", Theme.icon(Theme.Glyph.SEARCH, 16, Theme.FAINT));
        search.putClientProperty("JTextField.showClearButton", true);
        search.setMaximumSize(new Dimension(320, 34));
        search.setPreferredSize(new Dimension(320, 34));
        // Every document edit re-queries and rebuilds the grid, so search results follow each
        // keystroke.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refresh(); }
            public void removeUpdate(DocumentEvent e) { refresh(); }
            public void changedUpdate(DocumentEvent e) { refresh(); }
        });
        bar.add(search);
        bar.add(Box.createHorizontalStrut(12));

        for (String[] f : new String[][]{{"all", "All"}, {"favorites", "★ Favorites"}, {"replays", "Replays"},
                {"recordings", "Recordings"}, {"exports", "Exports"}, {"imports", "Imported"}}) {
            JToggleButton b = new JToggleButton(f[1], f[0].equals("all"));
            b.setFocusable(false);
            b.putClientProperty("JButton.buttonType", "roundRect");
            b.setFont(Theme.interBold.deriveFont(12f));
            // Makes the buttons behave like radio buttons. Clicking the already active button
            // toggles it off, but setSelected(x == b) turns it back on, so one filter stays
            // active.
            b.addActionListener(e -> {
                filter = f[0];
                filters.values().forEach(x -> x.setSelected(x == b));
                refresh();
            });
            filters.put(f[0], b);
            bar.add(b);
            bar.add(Box.createHorizontalStrut(6));
        }
        bar.add(Box.createHorizontalGlue());
        game.setMaximumSize(new Dimension(170, 34));
        // Events fired during refresh's repopulation are ignored. Only user picks re-query.
        game.addActionListener(e -> { if (!updatingGames) refresh(); });
        bar.add(game);
        bar.add(Box.createHorizontalStrut(8));
        sort.setMaximumSize(new Dimension(120, 34));
        sort.addActionListener(e -> refresh());
        bar.add(sort);
        header.add(bar);
        add(header, BorderLayout.NORTH);

        // ─── grid ────────────────────────────────────────────────────────
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.getViewport().setBackground(Theme.PANEL);
        add(scroll, BorderLayout.CENTER);

        // ─── drag & drop: files in, files out ────────────────────────────
        TransferHandler th = new TransferHandler() {
            public boolean canImport(TransferSupport s) {
                return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport s) {
                try {
                    // The cast relies on canImport having accepted only javaFileListFlavor. Any
                    // failure while reading the data makes the drop report false.
                    List<File> files = (List<File>) s.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    List<Path> paths = new ArrayList<>();
                    for (File f : files) paths.add(f.toPath());
                    // The import runs off the event thread, and true is returned before it
                    // finishes. The grid updates later through the library onChange callback.
                    new Thread(() -> {
                        List<Clip> added = app.library.importFiles(paths, false);
                        app.notify("Imported " + added.size() + (added.size() == 1 ? " clip" : " clips"), null, false);
                    }, "import").start();
                    return true;
                } catch (Exception e) { return false; }
            }
            public int getSourceActions(JComponent c) { return COPY; }
            protected Transferable createTransferable(JComponent c) {
                return files(selectedClips());
            }
        };
        setTransferHandler(th);
        grid.setTransferHandler(th);

        // Change events can arrive from import threads, so refresh is moved onto the event thread.
        app.library.onChange(() -> SwingUtilities.invokeLater(this::refresh));
        bindKeys();
        refresh();
    }

    /**
     * Horizontal box row aligned left so that rows stacked in the Y-axis header line up on their
     * left edges.
     */
    private static JPanel row() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(LEFT_ALIGNMENT);
        return p;
    }

    // ─── keyboard ────────────────────────────────────────────────────────

    private void bindKeys() {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while any child has focus, the
        // search field included. That is why Delete, Ctrl+A and Ctrl+C check search.hasFocus: it
        // leaves the field's own text editing alone.
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        am.put("delete", action(() -> { if (!search.hasFocus()) deleteSelected(); }));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        // Enter opens only the first selected clip in display order.
        am.put("open", action(() -> { List<Clip> s = selectedClips(); if (!s.isEmpty()) app.openEditor.accept(s.get(0)); }));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
        am.put("rename", action(() -> { List<Clip> s = selectedClips(); if (s.size() == 1) rename(s.get(0)); }));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find");
        am.put("find", action(search::requestFocusInWindow));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "all");
        // Adds every currently shown clip to the selection. Clips hidden by the query are not
        // added.
        am.put("all", action(() -> { if (!search.hasFocus()) { shown.forEach(c -> selected.add(c.id)); grid.repaint(); } }));
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copy");
        am.put("copy", action(() -> { if (!search.hasFocus()) copyFiles(selectedClips()); }));
    }

    private static AbstractAction action(Runnable r) {
        return new AbstractAction() { public void actionPerformed(ActionEvent e) { r.run(); } };
    }

    // ─── data ────────────────────────────────────────────────────────────

    public void refresh() {
        // Repopulates the game list on each refresh, since imports or edits can add or remove
        // games.
        List<String> games = app.library.games();
        updatingGames = true;
        Object cur = game.getSelectedItem();
        game.removeAllItems();
        game.addItem("All games");
        for (String g : games) game.addItem(g);
        // Keeps the previous choice if that game still exists. Otherwise it falls back to "All
        // games", which is the first item added.
        game.setSelectedItem(cur != null && (games.contains(cur) || "All games".equals(cur)) ? cur : "All games");
        updatingGames = false;

        // Null means no game restriction.
        String g = game.getSelectedItem() != null && !"All games".equals(game.getSelectedItem()) ? (String) game.getSelectedItem() : null;
        shown = app.library.query(search.getText(), filter, g, ((String) sort.getSelectedItem()).toLowerCase());
        // Drops ids that the new query hides, so the selection, and with it the shift-click
        // anchor, only refers to visible clips.
        selected.retainAll(shown.stream().map(c -> c.id).toList());

        int total = app.library.all().size();
        // With all 10 clips shown this reads "10 clips", or "1 clip" for a single clip. With 3 of
        // 10 matching it reads "3 of 10".
        count.setText(shown.size() == total
                ? total + (total == 1 ? " clip" : " clips")
                : shown.size() + " of " + total);
        long bytes = app.library.totalBytes();
        // The limit is appended only when it is positive, and the int cast truncates it: a 50.5
        // setting shows "of 50 GB".
        storage.setText(Theme.size(bytes) + (app.settings.storageLimitGb > 0 ? " of " + (int) app.settings.storageLimitGb + " GB" : ""));
        grid.rebuild();
    }

    /**
     * Walks shown rather than the selection set, so the result follows grid order, not click
     * order.
     */
    private List<Clip> selectedClips() {
        List<Clip> out = new ArrayList<>();
        for (Clip c : shown) if (selected.contains(c.id)) out.add(c);
        return out;
    }

    private Image thumb(Clip c) {
        // When the file is missing, fileStamp returns 0 and read returns null. Once the file
        // appears, its timestamp changes the key and the image is loaded.
        return thumbCache.computeIfAbsent(c.id + "@" + fileStamp(app.library.thumb(c)), k -> read(app.library.thumb(c)));
    }

    private java.awt.image.BufferedImage strip(Clip c) {
        return stripCache.computeIfAbsent(c.id + "@" + fileStamp(app.library.strip(c)), k -> read(app.library.strip(c)));
    }

    /**
     * Returns 0 both for a missing file and for any failure reading its time.
     */
    private static long fileStamp(Path p) {
        try { return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() : 0L; } catch (Exception e) { return 0L; }
    }

    private static java.awt.image.BufferedImage read(Path p) {
        // Returns null for a missing file, for any exception, and for formats that ImageIO cannot
        // decode.
        try { return Files.exists(p) ? javax.imageio.ImageIO.read(p.toFile()) : null; } catch (Exception e) { return null; }
    }

    // ─── actions ─────────────────────────────────────────────────────────

    private void importDialog() {
        JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("Import videos");
        // Only the extensions listed in Library.VIDEO_EXT are offered by the filter.
        fc.setFileFilter(new FileNameExtensionFilter("Videos", Library.VIDEO_EXT.toArray(String[]::new)));
        // Cancel or close leaves without importing.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        List<Path> paths = new ArrayList<>();
        for (File f : fc.getSelectedFiles()) paths.add(f.toPath());
        new Thread(() -> {
            List<Clip> added = app.library.importFiles(paths, false);
            app.notify("Imported " + added.size() + (added.size() == 1 ? " clip" : " clips"), null, false);
        }, "import").start();
    }

    private void rename(Clip c) {
        // A null answer means the dialog was cancelled. Any other text, empty included, is passed
        // to library.rename.
        String t = (String) JOptionPane.showInputDialog(this, "Title", "Rename clip", JOptionPane.PLAIN_MESSAGE, null, null, c.title);
        if (t != null) app.library.rename(c, t);
    }

    private void setGame(List<Clip> list) {
        // The dialog is prefilled from the first clip. A cancel leaves every clip unchanged, and
        // the trimmed answer is assigned to each clip in the list.
        String t = (String) JOptionPane.showInputDialog(this, "Game", "Set game", JOptionPane.PLAIN_MESSAGE, null, null,
                list.get(0).game == null ? "" : list.get(0).game);
        if (t == null) return;
        for (Clip c : list) c.game = t.trim();
        app.library.update(list.get(0));
    }

    private void editTags(List<Clip> list) {
        String current = String.join(", ", list.get(0).tags);
        String t = (String) JOptionPane.showInputDialog(this, "Tags, separated by commas (e.g. clutch, 1v3, montage)",
                "Tags", JOptionPane.PLAIN_MESSAGE, null, null, current);
        if (t == null) return;
        List<String> tags = new ArrayList<>();
        // "clutch, 1v3, , clutch" becomes [clutch, 1v3]: blank pieces are dropped, pieces are
        // trimmed, later duplicates are skipped and first-seen order is kept. An empty answer
        // clears all tags.
        for (String s : t.split(",")) if (!s.isBlank() && !tags.contains(s.trim())) tags.add(s.trim());
        // Each clip gets its own copy of the list, so later edits to one clip's tags do not change
        // another's.
        for (Clip c : list) c.tags = new ArrayList<>(tags);
        app.library.update(list.get(0));
    }

    private void deleteSelected() {
        List<Clip> list = selectedClips();
        if (list.isEmpty()) return;
        long favs = list.stream().filter(c -> c.favorite).count();

        // Honour the favourite lock. A favourite in the set either restricts the
        // delete to the rest, or (everything selected is a favourite) stops it
        // entirely with an explanation.
        boolean locked = app.settings.protectFavorites;
        if (locked && favs == list.size()) {
            JOptionPane.showMessageDialog(this,
                    (favs == 1 ? "This clip is a favorite" : "These clips are favorites") + ", so "
                            + (favs == 1 ? "it's" : "they're") + " locked.\n"
                            + "Unfavorite to delete, or turn off \"Protect favorites\" in Settings.",
                    "Favorites are locked", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Number reported as deleted. With the lock on and 3 selected including 1 favourite, del
        // is 2.
        long del = locked ? list.size() - favs : list.size();
        // Names the title only for a single non-favourite. Otherwise the message counts, for
        // example "Delete 2 clips?".
        String msg = del == 1 && list.size() == 1
                ? "Delete \"" + list.get(0).title + "\"?"
                : "Delete " + del + " clip" + (del == 1 ? "" : "s") + "?";
        // The locked case appends, for example, "1 favorite is locked and will be kept." The
        // unlocked case warns that 2 of them are favourites.
        if (favs > 0) msg += locked
                ? "\n" + favs + " favorite" + (favs == 1 ? " is" : "s are") + " locked and will be kept."
                : "\n" + favs + " of them " + (favs == 1 ? "is a favourite." : "are favourites.");
        msg += "\nThey go to the recycle bin where your system has one.";
        if (JOptionPane.showConfirmDialog(this, msg, "Delete", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;
        app.library.delete(list);
        // Cleared after the delete call, since the deleted ids would otherwise linger until the
        // next refresh pruned them.
        selected.clear();
    }

    private void toggleFavorite(List<Clip> list) {
        // If every clip is already a favourite, all are unfavourited. A mixed or
        // empty-of-favourites selection makes every clip a favourite.
        boolean to = !list.stream().allMatch(c -> c.favorite);
        for (Clip c : list) c.favorite = to;
        app.library.update(list.get(0));
    }

    /** Transferable carrying the clip files under {@code root}, so they paste
     * anywhere a file drop is accepted. */
    static Transferable files(List<Clip> clips, Path root) {
        // The File list is built once, from paths resolved against root, when the transferable is
        // created.
        List<File> files = new ArrayList<>();
        for (Clip c : clips) files.add(c.path(root).toFile());
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
            public Object getTransferData(DataFlavor f) { return files; }
        };
    }

    private Transferable files(List<Clip> clips) { return files(clips, app.library.root()); }

    private void copyFiles(List<Clip> list) {
        if (list.isEmpty()) return;
        // Puts the file list on the system clipboard with no owner, so file managers can paste the
        // clips.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(files(list), null);
        app.notify(list.size() == 1 ? "Copied — paste it anywhere" : "Copied " + list.size() + " clips", null, false);
    }

    static void openFolder(Path p) {
        // The directory is created first, so the library root can be opened before any clip
        // exists. On any failure the path is shown in a dialog instead.
        try { Files.createDirectories(p); Desktop.getDesktop().open(p.toFile()); }
        catch (Exception e) { JOptionPane.showMessageDialog(null, p.toString(), "Folder", JOptionPane.INFORMATION_MESSAGE); }
    }

    /** Reveal a file in Explorer/Finder, selected. */
    static void reveal(Path file) {
        try {
            // Tries three ways in order. First the desktop's reveal-in-folder action if supported,
            // then Explorer with /select on Windows, and otherwise the parent folder, which is
            // also the fallback after any exception.
            if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                Desktop.getDesktop().browseFileDirectory(file.toFile());
                return;
            }
            if (Ffmpeg.WINDOWS) { new ProcessBuilder("explorer.exe", "/select,", file.toString()).start(); return; }
        } catch (Exception ignored) {}
        openFolder(file.getParent());
    }

    // ─── context menu ────────────────────────────────────────────────────

    private void showMenu(MouseEvent e, Clip c) {
        // Right-clicking an unselected card replaces the selection with it. Right-clicking inside
        // an existing multi-selection keeps the whole selection, so the menu acts on all of it.
        if (!selected.contains(c.id)) { selected.clear(); selected.add(c.id); grid.repaint(); }
        List<Clip> list = selectedClips();
        JPopupMenu m = new JPopupMenu();

        // Items that take one clip (open, play, rename, highlights, share, show in folder) are
        // added only when exactly one clip is selected.
        if (list.size() == 1) {
            m.add(item("Open in editor", Theme.Glyph.EDIT, () -> app.openEditor.accept(c)));
            m.add(item("Play in system player", Theme.Glyph.PLAY, () -> {
                try { Desktop.getDesktop().open(c.path(app.library.root()).toFile()); } catch (Exception ignored) {}
            }));
            m.addSeparator();
            m.add(item("Rename…", null, () -> rename(c)));
        }
        m.add(item(list.stream().allMatch(x -> x.favorite) ? "Remove from favorites" : "Add to favorites", Theme.Glyph.STAR, () -> toggleFavorite(list)));
        m.add(item("Tags…", null, () -> editTags(list)));

        if (list.size() >= 2) {
            m.addSeparator();
            m.add(item("Make montage from " + list.size() + " clips", Theme.Glyph.FILM, () -> {
                // Sorted by created time on a copy, so the montage joins clips oldest first
                // whatever the selection order. A cancel aborts, and a blank title becomes
                // "Montage".
                List<Clip> ordered = new ArrayList<>(list);
                ordered.sort(Comparator.comparingLong(x -> x.created));
                String t = (String) JOptionPane.showInputDialog(this, "Montage title (clips are joined oldest first, with their edits)",
                        "Make montage", JOptionPane.PLAIN_MESSAGE, null, null, "Montage");
                if (t != null) app.montage(ordered, t.isBlank() ? "Montage" : t, null);
            }));
        }
        if (list.size() == 1) m.add(item("Find highlights", Theme.Glyph.BOOKMARK, () -> app.findHighlights(c, false)));
        m.add(item("Set game…", null, () -> setGame(list)));
        m.addSeparator();
        m.add(item("Copy file" + (list.size() > 1 ? "s" : ""), Theme.Glyph.COPY, () -> copyFiles(list)));
        if (list.size() == 1) {
            m.add(item(c.shareUrl != null ? "Copy share link" : "Share link (paste into Discord)", Theme.Glyph.EXPORT, () -> app.shareClip(c, true)));
            // Visibility toggle: public ↔ private.
            if (c.shareId != null) m.add(item(c.sharePrivate ? "Make the link public (anyone with the link)"
                            : "Make private (only you)", null,
                    () -> new Thread(() -> {
                        try {
                            app.cloud.setVisibility(c, app.library, !c.sharePrivate);
                            app.notify(c.sharePrivate ? "Now private" : "Anyone with the link can watch", c.title, false);
                        } catch (Exception ex) { app.notify("Couldn't change who can see it", ex.getMessage(), true); }
                    }, "visibility").start()));
            if (c.shareUrl != null) m.add(item("Stop sharing", null,
                    () -> new Thread(() -> {
                        try { app.cloud.unshare(c, app.library); app.notify("Link removed", c.title, false); }
                        catch (Exception ex) { app.notify("Couldn't remove the link", ex.getMessage(), true); }
                    }, "unshare").start()));
        } else {
            m.add(item("Upload " + list.size() + " clips to your phone", Theme.Glyph.EXPORT, () -> {
                for (Clip x : list) app.shareClip(x, false);
            }));
        }
        // Batch shrink of every selected clip.
        long total = list.stream().mapToLong(x -> x.size).sum();
        m.add(item("Shrink to save space (" + Theme.size(total) + ")", Theme.Glyph.IMPORT,
                () -> app.shrink(list)));

        // Vertical shorts for TikTok / Reels / YouTube Shorts, one export per
        // selected clip, with the watermark.
        m.add(item("Export vertical for TikTok / Shorts / Reels", Theme.Glyph.EXPORT,
                () -> {
                    for (Clip x : list) {
                        Exporter.Options o = new Exporter.Options();
                        o.preset = Exporter.Preset.SHORTS;
                        o.watermark = Exporter.Watermark.from(app.settings);
                        // The edit is copied, so forcing the aspect below does not change the
                        // clip's saved edit. A clip without an edit exports whole.
                        EditSpec spec = (x.edit != null ? x.edit : EditSpec.whole(x.duration)).copy();
                        // A shorts export wants the whole frame reformatted, not kept 16:9.
                        if (spec.aspect.equals("original")) { spec.aspect = "9:16"; spec.fitMode = "blur"; }
                        app.export(x, spec, o, null);
                    }
                }));

        JMenu export = new JMenu("Quick export");
        export.setIcon(Theme.icon(Theme.Glyph.EXPORT, 16, Theme.DIM));
        // One item per export preset, each exporting every selected clip with GPU on. Here the
        // clip's own edit is passed uncopied.
        for (Exporter.Preset p : Exporter.Preset.values()) {
            export.add(item(p.label, null, () -> {
                for (Clip x : list) {
                    Exporter.Options o = new Exporter.Options();
                    o.preset = p;
                    o.gpu = true;
                    o.watermark = Exporter.Watermark.from(app.settings);
                    EditSpec spec = x.edit != null ? x.edit : EditSpec.whole(x.duration);
                    app.export(x, spec, o, null);
                }
            }));
        }
        m.add(export);

        if (list.size() == 1) m.add(item("Show in folder", Theme.Glyph.FOLDER, () -> reveal(c.path(app.library.root()))));
        m.addSeparator();
        // Deletes through the same path as the Delete key, including the favourite lock dialog.
        m.add(item("Delete" + (list.size() > 1 ? " " + list.size() + " clips" : ""), Theme.Glyph.TRASH, this::deleteSelected));
        m.show(e.getComponent(), e.getX(), e.getY());
    }

    private static JMenuItem item(String text, Theme.Glyph g, Runnable r) {
        JMenuItem i = new JMenuItem(text, g == null ? null : Theme.icon(g, 16, Theme.DIM));
        i.addActionListener(e -> r.run());
        return i;
    }

    // ─── grid ────────────────────────────────────────────────────────────

    private final class Grid extends JPanel implements Scrollable {
        Grid() {
            setLayout(new GridFlow());
            setBackground(Theme.PANEL);
            Theme.pad(this, 4, 26, 26, 26);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Clicking empty space clears the selection (the Explorer way).
                    if (getComponentAt(e.getPoint()) == Grid.this) { selected.clear(); repaint(); }
                    // Focus goes to the grid so the ancestor key bindings keep firing after a
                    // click.
                    requestFocusInWindow();
                }
            });
            setFocusable(true);
        }

        void rebuild() {
            // Cards are recreated on every refresh, so hover and scrub state start fresh each
            // time.
            removeAll();
            if (shown.isEmpty()) add(new Empty());
            else for (Clip c : shown) add(new Card(c));
            revalidate();
            repaint();
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 24; }
        /**
         * Pages by one view height minus 40 px, so a little of the previous page stays visible.
         */
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height - 40; }
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() {
            return getParent() != null && getParent().getHeight() > getPreferredSize().height;
        }
    }

    /**
     * CARD_W is the minimum column width used to count columns. GAP is the spacing both between
     * columns and between rows.
     */
    private static final int CARD_W = 300, CARD_H = 236, GAP = 18;

    /** Lays cards out in equal columns: a 16:9 thumbnail plus a text strip each. */
    private static final class GridFlow implements LayoutManager {
        @Override public void addLayoutComponent(String n, Component c) {}
        @Override public void removeLayoutComponent(Component c) {}
        @Override public Dimension minimumLayoutSize(Container p) { return new Dimension(CARD_W, CARD_H); }

        /**
         * Uses the inner width but never less than CARD_W, so there is at least one column. For
         * 1000 px inside, (1000 + 18) / 318 gives 3 columns.
         */
        private int cols(Container p) {
            Insets in = p.getInsets();
            int w = Math.max(CARD_W, p.getWidth() - in.left - in.right);
            return Math.max(1, (w + GAP) / (CARD_W + GAP));
        }

        /**
         * The width reported is only CARD_W plus insets, since the viewport supplies the real
         * width. Height is ceil(n / cols) rows plus gaps: 7 cards in 3 columns of 248 px give 3 ×
         * 248 + 2 × 18 = 780 plus insets.
         */
        @Override public Dimension preferredLayoutSize(Container p) {
            Insets in = p.getInsets();
            int n = p.getComponentCount();
            // The empty state has a fixed 420 px height.
            if (n == 1 && p.getComponent(0) instanceof Empty) return new Dimension(CARD_W, 420);
            int cols = cols(p);
            int rows = (n + cols - 1) / cols;
            int cw = cardW(p, cols);
            int ch = cardH(cw);
            return new Dimension(in.left + in.right + CARD_W,
                    in.top + in.bottom + rows * ch + Math.max(0, rows - 1) * GAP);
        }

        /**
         * Splits the inner width evenly after the gaps and caps each card at 420. For 1000 px and
         * 3 columns, (1000 - 36) / 3 = 321.
         */
        private int cardW(Container p, int cols) {
            Insets in = p.getInsets();
            int w = p.getWidth() - in.left - in.right;
            return Math.min(420, (w - (cols - 1) * GAP) / cols);
        }

        /**
         * A 16:9 thumbnail over a 68 px text strip. A 321 px card gives 180 + 68 = 248.
         */
        private int cardH(int cw) {
            return (int) (cw * 9 / 16.0) + 68;
        }

        /**
         * Places cards row by row, left to right. Every card gets the same width and height, so
         * rows align.
         */
        @Override public void layoutContainer(Container p) {
            Insets in = p.getInsets();
            if (p.getComponentCount() == 1 && p.getComponent(0) instanceof Empty) {
                // A lone Empty component spans the full inner width so its centred text lands in
                // the middle.
                p.getComponent(0).setBounds(in.left, in.top, p.getWidth() - in.left - in.right, 420);
                return;
            }
            int cols = cols(p);
            int cw = cardW(p, cols);
            int ch = cardH(cw);
            for (int i = 0; i < p.getComponentCount(); i++) {
                int r = i / cols, c = i % cols;
                p.getComponent(i).setBounds(in.left + c * (cw + GAP), in.top + r * (ch + GAP), cw, ch);
            }
        }
    }

    // ─── empty state ─────────────────────────────────────────────────────

    private final class Empty extends JComponent {
        @Override
        protected void paintComponent(Graphics gfx) {
            Graphics2D g = (Graphics2D) gfx;
            Theme.hq(g);
            int cx = getWidth() / 2;
            // The view counts as filtered when there is search text, a kind filter other than
            // "all", or a game chosen past index 0, which is "All games". This picks the "No clips
            // match" wording over the first-run hints.
            boolean filtered = !search.getText().isBlank() || !filter.equals("all") || game.getSelectedIndex() > 0;
            Theme.icon(Theme.Glyph.FILM, 56, Theme.FAINT).paintIcon(this, g, cx - 28, 90);
            g.setFont(Theme.interBold.deriveFont(20f));
            g.setColor(Theme.TEXT);
            String a = filtered ? "No clips match" : "No clips yet";
            // Each line is centred by measuring its width in the current font.
            g.drawString(a, cx - g.getFontMetrics().stringWidth(a) / 2, 190);
            g.setFont(Theme.inter.deriveFont(14f));
            g.setColor(Theme.DIM);
            String b = filtered ? "Try a different search or filter." :
                    "Press " + app.settings.hotkeySaveClip + " in game to save the last " + app.settings.replaySeconds + " seconds,";
            g.drawString(b, cx - g.getFontMetrics().stringWidth(b) / 2, 220);
            if (!filtered) {
                String c = "press " + app.settings.hotkeyRecord + " to record, or drop video files here.";
                g.drawString(c, cx - g.getFontMetrics().stringWidth(c) / 2, 242);
            }
        }
    }

    // ─── a clip card ─────────────────────────────────────────────────────

    private final class Card extends JComponent {
        final Clip clip;
        boolean hover;
        /**
         * -1 means not scrubbing. Otherwise it is the cursor's fraction across the card, from 0 up
         * to 0.999.
         */
        double scrub = -1;
        /**
         * Eased from 0 to 1 by animate. It drives the background blend, the thumbnail zoom, and
         * the fade-in of the resolution badge and star.
         */
        float hoverAnim;
        Timer anim;

        Card(Clip clip) {
            this.clip = clip;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Any non-null tooltip registers the card with the tooltip manager, so the
            // per-position getToolTipText override below is consulted.
            setToolTipText("");
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover = true; animate(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; scrub = -1; animate(); }
                @Override public void mouseMoved(MouseEvent e) {
                    int th = thumbH();
                    // Scrubs only with hover preview enabled and the cursor over the thumbnail.
                    // The clamp to 0.999 keeps the frame index (scrub × 10) at most 9. For
                    // example, x = 150 on a 300 px card gives 0.5, which is frame 5.
                    scrub = app.settings.hoverPreview && e.getY() < th
                            ? Math.max(0, Math.min(0.999, e.getX() / (double) getWidth())) : -1;
                    repaint();
                }
                @Override public void mousePressed(MouseEvent e) {
                    LibraryPanel.this.grid.requestFocusInWindow();
                    // The popup trigger is checked on both press and release, because platforms
                    // differ in which event carries it.
                    if (e.isPopupTrigger()) { showMenu(e, clip); return; }
                    if (!SwingUtilities.isLeftMouseButton(e)) return;
                    // star toggle
                    if (starHit(e.getX(), e.getY())) { clip.favorite = !clip.favorite; app.library.update(clip); return; }
                    if (e.isControlDown() || e.isMetaDown()) {
                        // Ctrl or Cmd toggles this card: remove returns false when the id was
                        // absent, and then it is added.
                        if (!selected.remove(clip.id)) selected.add(clip.id);
                    } else if (e.isShiftDown() && !selected.isEmpty()) {
                        // The anchor is the oldest id still selected. With the anchor at index 2
                        // and a click at 5, indices 2 through 5 are added, and earlier selections
                        // stay. An anchor no longer shown gives -1, and the i >= 0 check then
                        // selects from 0.
                        int a = indexOf(selected.iterator().next()), b = shown.indexOf(clip);
                        for (int i = Math.min(a, b); i <= Math.max(a, b); i++) if (i >= 0) selected.add(shown.get(i).id);
                    } else if (!selected.contains(clip.id) || e.getClickCount() == 1) {
                        selected.clear();
                        selected.add(clip.id);
                    }
                    grid.repaint();
                    if (e.getClickCount() == 2) app.openEditor.accept(clip);
                }
                @Override public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()) showMenu(e, clip);
                }
                @Override public void mouseDragged(MouseEvent e) {
                    // Dragging an unselected card drags only that card. The panel is the drag
                    // source, so createTransferable packages selectedClips.
                    if (!selected.contains(clip.id)) { selected.clear(); selected.add(clip.id); }
                    getTransferHandler().exportAsDrag(LibraryPanel.this, e, TransferHandler.COPY);
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            // Shares the panel's handler, so files dropped onto a card import like drops on empty
            // space.
            setTransferHandler(LibraryPanel.this.getTransferHandler());
        }

        /**
         * Returns -1 when the id is not in the shown list. Shift-click tolerates this.
         */
        private int indexOf(String id) { for (int i = 0; i < shown.size(); i++) if (shown.get(i).id.equals(id)) return i; return -1; }

        void animate() {
            // Stops any running timer so enter and exit animations never run at once.
            if (anim != null) anim.stop();
            anim = new Timer(15, e -> {
                // Each 15 ms tick moves a quarter of the remaining distance toward 1 (hover) or 0.
                // From 0 this gives 0.25, then 0.44, then 0.58, and it is within 0.01 after 17
                // ticks, about a quarter second, when it snaps and stops.
                hoverAnim += ((hover ? 1 : 0) - hoverAnim) * 0.25f;
                if (Math.abs(hoverAnim - (hover ? 1 : 0)) < 0.01) { hoverAnim = hover ? 1 : 0; ((Timer) e.getSource()).stop(); }
                repaint();
            });
            anim.start();
        }

        /**
         * Thumbnail height at 16:9 of the card width: a 320 px card gives 180.
         */
        int thumbH() { return (int) (getWidth() * 9 / 16.0); }
        /**
         * A 40 × 40 px zone in the top-right corner that covers the star's 30 px circle.
         */
        boolean starHit(int x, int y) { return x > getWidth() - 40 && y < 40; }

        @Override
        public String getToolTipText(MouseEvent e) {
            // Returning null outside the star zone hides the tooltip elsewhere on the card.
            return starHit(e.getX(), e.getY())
                    ? (clip.favorite ? "Unfavorite" + (app.settings.protectFavorites ? " (favorites are locked against deletion)" : "")
                    : "Favorite (locks it against deletion)") : null;
        }

        @Override
        protected void paintComponent(Graphics gfx) {
            // Draws on a copy, so clip and stroke changes stay off the shared Graphics. The copy
            // is disposed at the end.
            Graphics2D g = (Graphics2D) gfx.create();
            Theme.hq(g);
            int w = getWidth(), th = thumbH();
            boolean sel = selected.contains(clip.id);

            // card
            RoundRectangle2D shape = new RoundRectangle2D.Double(0, 0, w, getHeight(), 14, 14);
            g.setColor(hoverAnim > 0 ? blend(Theme.CARD, Theme.CARD_HI, hoverAnim) : Theme.CARD);
            g.fill(shape);

            // thumbnail
            g.setClip(new RoundRectangle2D.Double(0, 0, w, th + 14, 14, 14));
            g.clipRect(0, 0, w, th);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, th);
            java.awt.image.BufferedImage strip = scrub >= 0 ? LibraryPanel.this.strip(clip) : null;
            if (strip != null) {
                // The strip image holds 10 equal frames side by side. For a 1600 px strip, fw is
                // 160, and scrub 0.5 draws source x 800 to 960 stretched over the thumbnail.
                int n = 10, fw = strip.getWidth() / n;
                int i = (int) (scrub * n);
                g.drawImage(strip, 0, 0, w, th, i * fw, 0, (i + 1) * fw, strip.getHeight(), null);
            } else {
                Image t = thumb(clip);
                if (t != null) {
                    // Drawn stretched to the 16:9 slot so every card matches.
                    double z = 1 + 0.03 * hoverAnim; // subtle zoom on hover
                    // At full hover the image is 3% larger and offset by half the excess, so it
                    // grows from the centre and the overflow is clipped.
                    int dw = (int) (w * z), dh = (int) (th * z);
                    g.drawImage(t, (w - dw) / 2, (th - dh) / 2, dw, dh, null);
                } else {
                    Theme.icon(Theme.Glyph.FILM, 36, Theme.FAINT).paintIcon(this, g, w / 2 - 18, th / 2 - 18);
                }
            }
            // bottom shade and scrub progress line
            g.setPaint(new GradientPaint(0, th - 50f, new Color(0, 0, 0, 0), 0, th, new Color(0, 0, 0, 170)));
            g.fillRect(0, th - 50, w, 50);
            if (scrub >= 0) {
                g.setColor(Theme.RED);
                g.fillRect(0, th - 3, (int) (w * scrub), 3);
            }
            // The clip is cleared, so badges and text can draw over the whole card.
            g.setClip(null);

            // duration
            g.setFont(Theme.interBold.deriveFont(11.5f));
            // While scrubbing, the badge shows the time under the cursor: scrub 0.5 on a 40 s clip
            // shows 20 s. The x position places the badge's right edge 10 px from the card edge.
            String dur = Theme.time(scrub >= 0 ? scrub * clip.duration : clip.duration);
            badge(g, dur, w - 10 - g.getFontMetrics().stringWidth(dur) - 12, th - 30, new Color(0, 0, 0, 190), Theme.TEXT);

            // kind badge + resolution (resolution only on hover)
            String kind = switch (clip.kind) {
                // Kinds not listed, such as imports, get no badge.
                case REPLAY -> "REPLAY"; case RECORDING -> "REC"; case EXPORT -> "EXPORT"; default -> null; };
            int bx = 10;
            // bx moves past the kind badge plus 6 px, so the resolution badge sits next to it.
            if (kind != null) bx = badge(g, kind, bx, 10,
                    clip.kind == Clip.Kind.EXPORT ? new Color(42, 78, 154, 220) : new Color(225, 29, 46, 215), Color.WHITE) + 6;
            String res = clip.resolution();
            // Shown only once hover passes 0.05, and faded in through an alpha composite on a
            // separate copy, so the rest of the card stays opaque.
            if (!res.isEmpty() && hoverAnim > 0.05) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, hoverAnim));
                badge(g2, res + (clip.fps > 0 ? " · " + Math.round(clip.fps) + "fps" : ""), bx, 10, new Color(0, 0, 0, 170), Theme.TEXT);
                g2.dispose();
            }

            // markers ticks
            if (!clip.markers.isEmpty()) {
                g.setColor(Theme.GOLD);
                for (double m : clip.markers) {
                    // Converts marker seconds to x: a marker at 10 s on a 40 s clip on a 300 px
                    // card lands at 75. The 0.01 floor avoids dividing by a zero duration.
                    int mx = (int) (m / Math.max(0.01, clip.duration) * w);
                    g.fillRect(mx - 1, th - 6, 3, 6);
                }
            }

            // star
            if (clip.favorite || hoverAnim > 0.05) {
                Graphics2D g2 = (Graphics2D) g.create();
                if (!clip.favorite) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, hoverAnim));
                g2.setColor(new Color(0, 0, 0, 150));
                g2.fillOval(w - 38, 8, 30, 30);
                Theme.icon(clip.favorite ? Theme.Glyph.STAR_FILLED : Theme.Glyph.STAR, 18,
                        clip.favorite ? Theme.GOLD : Color.WHITE).paintIcon(this, g2, w - 32, 13);
                g2.dispose();
            }

            // text
            g.setFont(Theme.interBold.deriveFont(14f));
            g.setColor(Theme.TEXT);
            // The three text rows at th + 26, 46 and 62 fit inside the 68 px strip that cardH adds
            // under the thumbnail.
            g.drawString(ellipsize(g, clip.title == null ? "" : clip.title, w - 28), 14, th + 26);
            g.setFont(Theme.inter.deriveFont(12f));
            g.setColor(Theme.DIM);
            StringBuilder meta = new StringBuilder();
            if (clip.game != null && !clip.game.isBlank()) meta.append(clip.game).append("  ·  ");
            meta.append(Theme.ago(clip.created)).append("  ·  ").append(Theme.size(clip.size));
            g.drawString(ellipsize(g, meta.toString(), w - 28), 14, th + 46);
            if (!clip.tags.isEmpty()) {
                g.setFont(Theme.inter.deriveFont(11f));
                g.setColor(Theme.RED_HI);
                g.drawString(ellipsize(g, "#" + String.join("  #", clip.tags), w - 28), 14, th + 62);
            }

            if (sel) {
                g.setColor(Theme.RED);
                g.setStroke(new BasicStroke(2.5f));
                // The outline is inset by half its 2.5 px stroke, so the whole stroke stays inside
                // the card bounds.
                g.draw(new RoundRectangle2D.Double(1.25, 1.25, w - 2.5, getHeight() - 2.5, 14, 14));
            }
            g.dispose();
        }

        /**
         * Returns the badge's right edge, so callers can place the next badge after it.
         */
        private int badge(Graphics2D g, String text, int x, int y, Color bg, Color fg) {
            int tw = g.getFontMetrics().stringWidth(text);
            g.setColor(bg);
            g.fill(new RoundRectangle2D.Double(x, y, tw + 12, 20, 8, 8));
            g.setColor(fg);
            g.drawString(text, x + 6, y + 14);
            return x + tw + 12;
        }
    }

    /**
     * Drops one character at a time until the text plus the ellipsis fits. At least one character
     * is always kept, even if that still overflows.
     */
    static String ellipsize(Graphics2D g, String s, int max) {
        if (g.getFontMetrics().stringWidth(s) <= max) return s;
        while (s.length() > 1 && g.getFontMetrics().stringWidth(s + "…") > max) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Linear interpolation per channel: t = 0 gives a, t = 1 gives b, and 0.5 gives the midpoint.
     * The result is always opaque, because alpha is not blended.
     */
    static Color blend(Color a, Color b, float t) {
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }
}
