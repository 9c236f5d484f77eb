/*
 * Edits one open clip as a Swing panel: open() copies the clip's EditSpec into a working `edit`,
 * and the inspector, the timeline callbacks and the key bindings change that copy. Most changes
 * call snapshot() before they mutate (pushing a full copy onto the undo stack) and edited() after,
 * which re-sorts the spec, updates the preview filter, timeline and labels, and restarts a 400 ms
 * timer that writes the spec back through the library. A 30 ms Swing timer drives the transport:
 * with "Preview edits" on, it jumps over cut ranges and plays each kept segment at its own speed,
 * while VideoView paints the frame with the crop, title, overlays and captions on top. The
 * `loading` flag is raised while values are pushed into controls, so their listeners don't record
 * those values as edits. Waveforms, overlay thumbnails, highlight scans and frame grabs run on
 * their own threads; results that touch the editor are handed back to the event thread and dropped
 * if another clip has been opened since.
 */
package net.privirex.clips.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import net.privirex.clips.core.Clip;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Exporter;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Highlights;
import net.privirex.clips.core.Library;

/**
 * The editor. Cuts are non-destructive: the clip's {@link EditSpec} lists what to KEEP, so every
 * cut, speed change and marker can be undone, and the original file is never touched.
 */
public final class EditorPanel extends JPanel {

    private final App app;
    /**
     * The clip being edited, or null when none is open; most actions and key bindings return early
     * on null.
     */
    private Clip clip;
    /**
     * Working copy of the clip's spec. Undo, redo, reset and the highlight reel replace this
     * object outright, so code must not hold a reference to it across those calls.
     */
    private EditSpec edit;
    /**
     * Full spec copies, newest at the head (push adds to the front); snapshot() caps it at 100 by
     * dropping the oldest from the tail.
     */
    private final Deque<EditSpec> undo = new ArrayDeque<>();
    /**
     * Filled only by undo(); any new snapshot() or split() empties it, as is usual for a linear
     * history.
     */
    private final Deque<EditSpec> redo = new ArrayDeque<>();

    private final VideoView view = new VideoView();
    /**
     * Built in the constructor because its listener closes over the view and this panel.
     */
    private final VideoPlayer player;
    private final Timeline timeline = new Timeline();

    private final JLabel timeLabel = Theme.label("0:00.00 / 0:00.00", 12.5f, true, Theme.TEXT);
    private final JLabel outLabel = Theme.label("", 12.5f, false, Theme.DIM);
    private final JButton playBtn = Theme.iconButton(Theme.icon(Theme.Glyph.PLAY, 22, Theme.TEXT), "Play / pause (Space)");
    /**
     * When selected, tick() and togglePlay() skip cut ranges and play each kept segment at its
     * speed; when off, the source plays straight through at 1×.
     */
    private final JToggleButton previewEdits = new JToggleButton("Preview edits", true);

    // Inspector
    private final JTextField titleField = new JTextField();
    private final JTextField gameField = new JTextField();
    private final JTextField tagsField = new JTextField();
    private final JToggleButton favBtn = new JToggleButton();
    private final JButton undoBtn = Theme.iconButton(Theme.icon(Theme.Glyph.UNDO, 18, Theme.TEXT), "Undo (Ctrl+Z)");
    private final JButton redoBtn = Theme.iconButton(Theme.icon(Theme.Glyph.REDO, 18, Theme.TEXT), "Redo (Ctrl+Y)");

    /**
     * Item labels are parsed by stripping "×", so "1.5×" becomes 1.5; tick() selects items with
     * Timeline.fmtSpeed, so these strings have to match what that method produces.
     */
    private final JComboBox<String> speed = new JComboBox<>(new String[]{"0.25×", "0.5×", "0.75×", "1×", "1.5×", "2×", "4×"});
    private final ButtonGroup aspectGroup = new ButtonGroup();
    /**
     * Keyed by the value stored in edit.aspect ("original", "16:9", …), not the button label, so
     * loadControls can select the right button from the spec.
     */
    private final Map<String, JToggleButton> aspectBtns = new LinkedHashMap<>();
    private final JComboBox<String> fitMode = new JComboBox<>(new String[]{"Crop", "Blurred background"});
    /**
     * Slider 0..100 maps to edit.cropX 0.0..1.0, the horizontal position of the crop window; 50
     * centres it.
     */
    private final JSlider cropX = new JSlider(0, 100, 50);
    /**
     * Slider 100..300 maps to edit.zoom 1.0..3.0; cropRect divides the crop size by this factor.
     */
    private final JSlider zoom = new JSlider(100, 300, 100);
    /**
     * 0..200 maps to a gain of 0.0..2.0, so 100 leaves the level unchanged; micVol and voiceVol
     * below use the same scale.
     */
    private final JSlider volume = new JSlider(0, 200, 100);
    private final JCheckBox mute = new JCheckBox("Mute");
    /**
     * The row panels are kept so loadControls can hide the mic and voice-chat sliders for clips
     * without those tracks.
     */
    private final JSlider micVol = new JSlider(0, 200, 100); private JComponent micRow;
    private final JSlider voiceVol = new JSlider(0, 200, 100); private JComponent voiceRow;
    /**
     * Stored effect keys, parallel by index to the labels in the `effect` combo below ("bw" pairs
     * with "Black & white"); both arrays must keep the same order.
     */
    private static final String[] EFFECTS = {"none", "vibrant", "cinematic", "bw", "retro", "warm", "cool"};
    private final JComboBox<String> effect = new JComboBox<>(new String[]{
        "None", "Vibrant", "Cinematic", "Black & white", "Retro", "Warm", "Cool"});
    // Video overlays — a second video on top (facecam, reaction, PiP).
    private final DefaultListModel<String> ovModel = new DefaultListModel<>();
    private final JList<String> ovList = new JList<>(ovModel);
    private final JComboBox<String> ovPos = new JComboBox<>(new String[]{
        "Top right", "Top left", "Bottom right", "Bottom left", "Center"});
    /**
     * 10..100 maps to overlay.scale 0.1..1.0, a fraction of the displayed frame width.
     */
    private final JSlider ovSize = new JSlider(10, 100, 30);
    /**
     * 10..100 maps to overlay.opacity 0.1..1.0, used as the alpha of the preview composite.
     */
    private final JSlider ovOpacity = new JSlider(10, 100, 100);
    private final JCheckBox ovAudio = new JCheckBox("Use its sound");
    /**
     * First-frame thumbnails keyed by overlay file path; concurrent because overlay-frame threads
     * fill it while paintComponent reads it on the event thread.
     */
    private final Map<String, BufferedImage> ovFrames = new ConcurrentHashMap<>();
    private boolean resizingOverlay; // the size slider re-places the overlay; the slider's own change is the undo step

    // Captions
    private final DefaultListModel<String> capModel = new DefaultListModel<>();
    private final JList<String> capList = new JList<>(capModel);
    private final JTextField capText = new JTextField();
    private final JComboBox<String> capStyle = new JComboBox<>(new String[]{"Clean", "Subtitle", "Meme"});
    private final JComboBox<String> capPos = new JComboBox<>(new String[]{"Bottom", "Center", "Top"});
    /**
     * Rendered caption images keyed by text, style, position and area size; only paintComponent
     * touches it, and it is emptied once it grows past 64 entries.
     */
    private final Map<String, BufferedImage> capPreview = new HashMap<>();
    /**
     * Both fade sliders count tenths of a second, so 0..30 stands for 0.0..3.0 s; a value of 15
     * stores 1.5.
     */
    private final JSlider fadeIn = new JSlider(0, 30, 0);
    private final JSlider fadeOut = new JSlider(0, 30, 0);
    private final JTextField titleText = new JTextField();
    private final JComboBox<String> titlePos = new JComboBox<>(new String[]{"Bottom", "Center", "Top"});
    /**
     * Index maps to titleSeconds {2, 3, 5, 0}, where 0 means the title stays for the whole output.
     */
    private final JComboBox<String> titleSecs = new JComboBox<>(new String[]{"First 2 s", "First 3 s", "First 5 s", "Whole clip"});

    private final JComboBox<Exporter.Preset> preset = new JComboBox<>(Exporter.Preset.values());
    private final JLabel presetInfo = Theme.label("", 12f, false, Theme.DIM);
    private final JCheckBox gpu = new JCheckBox("Use GPU encoder when possible", true);
    private final JCheckBox watermark = new JCheckBox("Add my watermark");
    private final JButton exportBtn = Theme.button("Export", Theme.icon(Theme.Glyph.EXPORT, 16, Color.WHITE), true);
    /**
     * Range 0..1000 so job.progress (0..1) shows in tenths of a percent.
     */
    private final JProgressBar progress = new JProgressBar(0, 1000);
    private final JLabel exportStatus = Theme.label(" ", 12f, false, Theme.DIM);
    private final JPanel exportDone = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /**
     * The export last started from this panel; open() forgets it, and exportOrCancel() uses it to
     * decide between starting and cancelling.
     */
    private App.ExportJob currentJob;

    private boolean loading; // suppress feedback while loading edit values into controls
    /**
     * Cached render of the title overlay, rebuilt only when titlePreviewKey (text, position and
     * area size) changes.
     */
    private BufferedImage titlePreview;
    private String titlePreviewKey = "";
    private final Timer saveLater;

    public EditorPanel(App app) {
        super(new BorderLayout());
        this.app = app;
        setBackground(Theme.PANEL);

        // setFrame only stores into a volatile field and calls repaint(), which Swing allows from
        // any thread; the end-of-media callback is posted to the event thread because it changes
        // the play button.
        player = new VideoPlayer(new VideoPlayer.Listener() {
            @Override public void frame(BufferedImage img, double sec) {
                view.setFrame(img);
            }
            @Override public void ended() {
                SwingUtilities.invokeLater(EditorPanel.this::updatePlayIcon);
            }
        });
        // coalesce rapid edits (slider drags) into one library write
        saveLater = new Timer(400, e -> { if (clip != null) { clip.edit = edit; app.library.update(clip); } });
        // Single shot: edited() calls restart(), so a burst of changes leads to one write 400 ms
        // after the last change.
        saveLater.setRepeats(false);

        add(topBar(), BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        Theme.pad(center, 0, 20, 0, 0);
        center.add(view, BorderLayout.CENTER);
        center.add(transport(), BorderLayout.SOUTH);

        // Timeline + its toolbar share ONE south panel, framed by a top border.
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(Theme.BG);
        bottom.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER));
        bottom.add(timelineBar(), BorderLayout.NORTH);
        // Focusable so clicks on the timeline can take focus away from a text field, which brings
        // the single-letter shortcuts back.
        timeline.setFocusable(true);
        bottom.add(timeline, BorderLayout.CENTER);

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.add(center, BorderLayout.CENTER);
        main.add(bottom, BorderLayout.SOUTH);
        add(main, BorderLayout.CENTER);

        JScrollPane insp = new JScrollPane(inspector());
        insp.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER));
        // Only the width matters in the EAST slot; BorderLayout stretches the height to fill the
        // panel.
        insp.setPreferredSize(new Dimension(340, 100));
        insp.getVerticalScrollBar().setUnitIncrement(20);
        // FitWidth tracks the viewport width, so a horizontal scrollbar would never be needed.
        insp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        add(insp, BorderLayout.EAST);

        // The timeline reports seeks and wraps its own drag edits in snapshot/edited, so changes
        // made on the timeline join the same undo history as inspector changes.
        timeline.onSeek = t -> { player.seek(t); timeline.setPlayhead(t); updateTime(t); };
        timeline.beforeEdit = this::snapshot;
        timeline.afterEdit = this::edited;

        // Runs for as long as the panel exists; tick() does nothing while no clip is open.
        new Timer(30, e -> tick()).start();
        bindKeys();
        // Job callbacks from the app are moved to the event thread before the export controls are
        // touched.
        app.onJobs(() -> SwingUtilities.invokeLater(this::updateJob));
    }

    // ---- layout ----

    private JComponent topBar() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setOpaque(false);
        Theme.pad(p, 14, 16, 12, 20);

        JButton back = Theme.iconButton(Theme.icon(Theme.Glyph.BACK, 20, Theme.TEXT), "Back to library (Esc)");
        // Same action as Esc: hands null to app.openEditor.
        back.addActionListener(e -> app.openEditor.accept(null));
        p.add(back);
        p.add(Box.createHorizontalStrut(8));

        titleField.setFont(Theme.interBold.deriveFont(20f));
        titleField.putClientProperty("JComponent.outline", null);
        titleField.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        titleField.setBackground(Theme.PANEL);
        titleField.setMaximumSize(new Dimension(520, 38));
        titleField.setToolTipText("Click to rename");
        // Enter commits the rename and hands focus to the video so single-letter shortcuts work
        // again; key() ignores unmodified keys while a text component has focus.
        titleField.addActionListener(e -> { commitMeta(); view.requestFocusInWindow(); });
        titleField.addFocusListener(new FocusAdapter() { @Override public void focusLost(FocusEvent e) { commitMeta(); } });
        p.add(titleField);
        favBtn.setIcon(Theme.icon(Theme.Glyph.STAR, 20, Theme.DIM));
        favBtn.setSelectedIcon(Theme.icon(Theme.Glyph.STAR_FILLED, 20, Theme.GOLD));
        favBtn.putClientProperty("JButton.buttonType", "toolBarButton");
        favBtn.setFocusable(false);
        favBtn.setToolTipText("Favorite (favorites are never auto-deleted)");
        // The favourite flag is written to the library at once and stays outside the edit spec, so
        // undo does not affect it.
        favBtn.addActionListener(e -> { if (clip != null) { clip.favorite = favBtn.isSelected(); app.library.update(clip); } });
        p.add(favBtn);

        p.add(Box.createHorizontalGlue());
        JButton copy = Theme.button("Copy", Theme.icon(Theme.Glyph.COPY, 16, Theme.TEXT), false);
        copy.setToolTipText("Copy the original file to paste into Discord, a browser or a folder");
        copy.addActionListener(e -> {
            if (clip == null) return;
            Toolkit.getDefaultToolkit().getSystemClipboard()
                   .setContents(LibraryPanel.files(List.of(clip), app.library.root()), null);
            app.notify("Copied — paste it anywhere", null, false);
        });
        p.add(copy);
        p.add(Box.createHorizontalStrut(8));
        JButton show = Theme.button("Show file", Theme.icon(Theme.Glyph.FOLDER, 16, Theme.TEXT), false);
        show.addActionListener(e -> { if (clip != null) LibraryPanel.reveal(clip.path(app.library.root())); });
        p.add(show);
        p.add(Box.createHorizontalStrut(8));
        JButton vertical = Theme.button("Make vertical", null, false);
        vertical.setToolTipText("One click: 9:16 for TikTok, Shorts and Reels (blurred background keeps the whole frame), ready to export");
        vertical.addActionListener(e -> makeVertical());
        p.add(vertical);

        p.add(Box.createHorizontalStrut(8));
        JButton share = Theme.button("Share link", Theme.icon(Theme.Glyph.EXPORT, 16, Color.WHITE), true);
        share.setToolTipText("Upload with your edits and copy a link that plays right in Discord");
        // Metadata and the current spec are saved synchronously before sharing, so the upload sees
        // the latest edits even while saveLater is still counting down.
        share.addActionListener(e -> {
            if (clip == null) return;
            commitMeta();
            clip.edit = edit;
            app.library.update(clip);
            app.shareClip(clip, true);
        });
        p.add(share);
        return p;
    }

    private JComponent transport() {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        Theme.pad(p, 8, 0, 8, 0);

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        left.setOpaque(false);
        JButton prev = Theme.iconButton(Theme.icon(Theme.Glyph.FRAME_PREV, 18, Theme.TEXT), "Previous frame (←)");
        prev.addActionListener(e -> step(-1));
        JButton next = Theme.iconButton(Theme.icon(Theme.Glyph.FRAME_NEXT, 18, Theme.TEXT), "Next frame (→)");
        next.addActionListener(e -> step(1));
        playBtn.addActionListener(e -> togglePlay());
        left.add(prev); left.add(playBtn); left.add(next);
        left.add(Box.createHorizontalStrut(10));
        left.add(timeLabel);
        p.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);
        right.add(outLabel);
        right.add(Box.createHorizontalStrut(14));
        JToggleButton muteBtn = new JToggleButton(Theme.icon(Theme.Glyph.VOLUME, 18, Theme.TEXT));
        muteBtn.setSelectedIcon(Theme.icon(Theme.Glyph.MUTE, 18, Theme.DIM));
        muteBtn.putClientProperty("JButton.buttonType", "toolBarButton");
        muteBtn.setFocusable(false);
        muteBtn.setToolTipText("Mute preview");
        // Mutes the preview player only; edit.mute, which export uses, is the inspector's Mute
        // checkbox.
        muteBtn.addActionListener(e -> player.setMuted(muteBtn.isSelected()));
        right.add(muteBtn);
        JSlider pv = new JSlider(0, 100, 80);
        pv.setPreferredSize(new Dimension(90, 20));
        pv.setFocusable(false);
        // Preview volume from 0..100 to 0.0..1.0; the player is set to 0.8 right after so it
        // matches the slider's starting value of 80.
        pv.addChangeListener(e -> player.setVolume(pv.getValue() / 100f));
        player.setVolume(0.8f);
        right.add(pv);
        p.add(right, BorderLayout.EAST);
        return p;
    }

    private JComponent timelineBar() {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        Theme.pad(p, 8, 10, 0, 14);

        JPanel l = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        l.setOpaque(false);
        JButton split = Theme.button("Split", Theme.icon(Theme.Glyph.SPLIT, 16, Theme.TEXT), false);
        split.setToolTipText("Split at the playhead (S)");
        split.addActionListener(e -> split());
        JButton del = Theme.button("Delete", Theme.icon(Theme.Glyph.TRASH, 16, Theme.TEXT), false);
        del.setToolTipText("Cut out the part under the playhead (Delete)");
        del.addActionListener(e -> deletePart());
        JButton in = Theme.button("Set start", null, false);
        in.setToolTipText("Start this part at the playhead (I)");
        in.addActionListener(e -> setIn());
        JButton out = Theme.button("Set end", null, false);
        out.setToolTipText("End this part at the playhead (O)");
        out.addActionListener(e -> setOut());
        JButton mark = Theme.iconButton(Theme.icon(Theme.Glyph.BOOKMARK, 18, Theme.GOLD), "Add marker at playhead (M)");
        mark.addActionListener(e -> addMarker());
        JButton hl = Theme.button("Highlights", Theme.icon(Theme.Glyph.STAR, 16, Theme.GOLD), false);
        hl.setToolTipText("Find the action and keep only it (H). Undo brings everything back.");
        hl.addActionListener(e -> highlightReel());
        JButton shot = Theme.iconButton(Theme.icon(Theme.Glyph.CAMERA, 18, Theme.TEXT), "Save this frame as a PNG (P)");
        shot.addActionListener(e -> frameGrab());
        undoBtn.addActionListener(e -> undo());
        redoBtn.addActionListener(e -> redo());
        // The buttons are added in this order, so the toolbar reads left to right in the same
        // sequence.
        for (Component c : new Component[]{split, del, in, out, hl, mark, shot, undoBtn, redoBtn}) l.add(c);
        p.add(l, BorderLayout.WEST);

        JPanel r = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        r.setOpaque(false);
        previewEdits.setFocusable(false);
        previewEdits.setToolTipText("Skip cut parts and play speed changes while previewing");
        r.add(previewEdits);
        JButton zin = Theme.button("+", null, false), zout = Theme.button("−", null, false);
        zin.setToolTipText("Zoom in (Ctrl+scroll)"); zout.setToolTipText("Zoom out");
        // Zooming out divides by the same factor, so one + followed by one − returns to the
        // earlier scale.
        zin.addActionListener(e -> timeline.zoomBy(1.6)); zout.addActionListener(e -> timeline.zoomBy(1 / 1.6));
        r.add(zout); r.add(zin);
        p.add(r, BorderLayout.EAST);
        return p;
    }

    /** Inspector whose width always follows the viewport's. */
    static final class FitWidth extends JPanel implements Scrollable {
        /**
         * Tracking the viewport width makes the panel always lay out at the visible width, so long
         * rows wrap or squeeze instead of scrolling sideways; height is not tracked, so the
         * inspector scrolls vertically, a page at a time by the visible height.
         */
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 20; }
        public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return r.height; }
        public boolean getScrollableTracksViewportWidth() { return true; }
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    private JComponent inspector() {
        JPanel p = new FitWidth();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Theme.PANEL);
        Theme.pad(p, 6, 18, 24, 18);

        section(p, "Details");
        field(p, "Game", gameField);
        tagsField.putClientProperty("JTextField.placeholderText", "clutch, 1v3, montage");
        field(p, "Tags", tagsField);
        // Game and tags are committed on Enter and on focus loss, so switching clips or controls
        // never leaves typed metadata unsaved.
        for (JTextField f : new JTextField[]{gameField, tagsField}) {
            f.addActionListener(e -> commitMeta());
            f.addFocusListener(new FocusAdapter() { @Override public void focusLost(FocusEvent e) { commitMeta(); } });
        }

        section(p, "Speed of this part");
        speed.setSelectedItem("1×");
        // Applies the chosen speed to the segment under the playhead. Ignored while loading, which
        // tick() raises whenever it syncs this combo to the current segment; choosing the speed
        // the segment already has records no undo step.
        speed.addActionListener(e -> {
            if (loading || edit == null) return;
            int i = edit.segmentAt(player.time());
            if (i < 0) return;
            // Example: "0.5×" with the sign removed parses to 0.5.
            double v = Double.parseDouble(((String) speed.getSelectedItem()).replace("×", ""));
            if (edit.segments.get(i).speed == v) return;
            snapshot();
            edit.segments.get(i).speed = v;
            edited();
        });
        add(p, hint("Split around a kill, then slow it down. Right-click the timeline for more."));
        add(p, speed);

        section(p, "Frame");
        // one segmented row of aspect ratios
        JPanel aspects = new JPanel(new GridLayout(1, 5, 4, 0));
        aspects.setOpaque(false);
        for (String[] a : new String[][]{{"original", "Original"}, {"16:9", "16:9"}, {"9:16", "9:16"}, {"1:1", "1:1"}, {"4:5", "4:5"}}) {
            JToggleButton b = new JToggleButton(a[1]);
            b.setFont(Theme.interBold.deriveFont(11.5f));
            b.setFocusable(false);
            b.setMargin(new Insets(4, 2, 4, 2));
            // a[0] is the stored aspect value and a[1] the label; the ButtonGroup keeps exactly
            // one button selected.
            b.addActionListener(e -> { if (!loading) { snapshot(); edit.aspect = a[0]; edited(); } });
            aspectGroup.add(b); aspectBtns.put(a[0], b); aspects.add(b);
        }
        add(p, aspects);
        add(p, Box.createVerticalStrut(8));

        // Index 0 is "Crop" and stored as "crop"; the other entry is stored as "blur".
        fitMode.addActionListener(e -> { if (!loading) { snapshot(); edit.fitMode = fitMode.getSelectedIndex() == 0 ? "crop" : "blur"; edited(); } });
        field(p, "Fit", fitMode);
        // cropX goes from 0 (crop window at the left edge) to 1 (right edge), since cropRect
        // offsets the window by (displayed width − crop width) × cropX.
        slider(p, "Position", cropX, v -> edit.cropX = v / 100.0);
        slider(p, "Zoom", zoom, v -> edit.zoom = v / 100.0);

        // the preview applies the look through the player's video filter
        effect.addActionListener(e -> {
            if (loading || edit == null) return;
            snapshot(); edit.effect = EFFECTS[effect.getSelectedIndex()]; edited();
        });
        field(p, "Look", effect);

        section(p, "Audio");
        slider(p, "Volume", volume, v -> edit.volume = v / 100.0);
        // per-track levels; the mic row only shows for clips with 2+ audio tracks
        slider(p, "Your mic", micVol, v -> edit.micVolume = v / 100.0);
        // slider() ends by adding the whole row as the panel's last child, so the last component
        // right now is the mic row.
        micRow = (JComponent) p.getComponent(p.getComponentCount() - 1);
        slider(p, "Voice chat", voiceVol, v -> edit.voiceVolume = v / 100.0);
        voiceRow = (JComponent) p.getComponent(p.getComponentCount() - 1);
        mute.setOpaque(false);
        mute.addActionListener(e -> { if (!loading) { snapshot(); edit.mute = mute.isSelected(); edited(); } });
        add(p, mute);
        // Divided by 10, so a slider value of 15 is stored as a 1.5 s fade.
        slider(p, "Fade in", fadeIn, v -> edit.fadeIn = v / 10.0);
        slider(p, "Fade out", fadeOut, v -> edit.fadeOut = v / 10.0);

        section(p, "Video overlays");
        add(p, hint("Put a second video on top: your facecam, a reaction, another angle. It starts at the playhead."));
        ovList.setVisibleRowCount(3);
        ovList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Waits until the selection settles before pushing the chosen overlay's values into the
        // controls.
        ovList.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) loadOverlay(); });
        JScrollPane ovScroll = new JScrollPane(ovList);
        ovScroll.setPreferredSize(new Dimension(200, 64));
        add(p, ovScroll);
        add(p, Box.createVerticalStrut(6));
        JPanel ovBtns = new JPanel(new GridLayout(1, 3, 4, 0));
        ovBtns.setOpaque(false);
        JButton ovFromLib = Theme.button("From library", null, false);
        JButton ovFromFile = Theme.button("From file", null, false);
        JButton ovDel = Theme.button("Remove", null, false);
        ovFromLib.addActionListener(e -> addOverlayFromLibrary());
        ovFromFile.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            // Offers only the video extensions the library itself recognises.
            fc.setFileFilter(new FileNameExtensionFilter("Videos", Library.VIDEO_EXT.toArray(String[]::new)));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) addOverlay(fc.getSelectedFile().toPath());
        });
        ovDel.addActionListener(e -> {
            // Removing is recorded for undo, and the list is rebuilt from the spec afterwards.
            EditSpec.Overlay o = selectedOverlay();
            if (o != null) { snapshot(); edit.overlays.remove(o); edited(); refreshOverlays(); }
        });
        for (JButton b : new JButton[]{ovFromLib, ovFromFile, ovDel}) {
            b.setFont(Theme.interBold.deriveFont(11.5f));
            b.setMargin(new Insets(4, 2, 4, 2));
            ovBtns.add(b);
        }
        add(p, ovBtns);
        add(p, Box.createVerticalStrut(6));
        // Places the overlay's centre in frame-relative 0..1 coordinates with a 3% margin; half of
        // scale is used for both axes. Example: scale 0.3 and "Top right" give x = 1 − 0.03 − 0.15
        // = 0.82 and y = 0.03 + 0.15 = 0.18.
        ovPos.addActionListener(e -> {
            EditSpec.Overlay o = selectedOverlay();
            if (loading || o == null) return;
            // When the size slider re-runs this listener it has already taken a snapshot, so none
            // is taken here.
            if (!resizingOverlay) snapshot();
            double m = 0.03, half = o.scale / 2, hh = o.scale / 2;
            switch (ovPos.getSelectedIndex()) {
                case 0 -> { o.x = 1 - m - half; o.y = m + hh; }
                case 1 -> { o.x = m + half;     o.y = m + hh; }
                case 2 -> { o.x = 1 - m - half; o.y = 1 - m - hh; }
                case 3 -> { o.x = m + half;     o.y = 1 - m - hh; }
                default -> { o.x = 0.5; o.y = 0.5; }
            }
            edited();
        });
        field(p, "Position", ovPos);
        // JComboBox fires an action event even when the same index is selected again, so this
        // reruns the position listener to re-anchor the resized overlay; the flag keeps that
        // listener from adding a second undo step.
        slider(p, "Size", ovSize, v -> { EditSpec.Overlay o = selectedOverlay(); if (o != null) { o.scale = v / 100.0; resizingOverlay = true; ovPos.setSelectedIndex(ovPos.getSelectedIndex()); resizingOverlay = false; } });
        slider(p, "Opacity", ovOpacity, v -> { EditSpec.Overlay o = selectedOverlay(); if (o != null) o.opacity = v / 100.0; });
        ovAudio.setOpaque(false);
        // Whether the overlay's own audio is used; recorded for undo like the other overlay
        // settings.
        ovAudio.addActionListener(e -> { EditSpec.Overlay o = selectedOverlay(); if (!loading && o != null) { snapshot(); o.audio = ovAudio.isSelected(); edited(); } });
        add(p, ovAudio);

        section(p, "Captions");
        add(p, hint("Text that shows between two moments. Meme style is big and loud; Subtitle sits on a dark box."));
        capList.setVisibleRowCount(4);
        capList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Waits until the caption selection settles, then loads its text, style and position into
        // the editors below.
        capList.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) loadCaption(); });
        JScrollPane capScroll = new JScrollPane(capList);
        capScroll.setPreferredSize(new Dimension(200, 84));
        add(p, capScroll);
        add(p, Box.createVerticalStrut(6));
        JPanel capBtns = new JPanel(new GridLayout(1, 4, 4, 0));
        capBtns.setOpaque(false);
        JButton capAdd = Theme.button("Add", null, false);
        JButton capDel = Theme.button("Remove", null, false);
        JButton capFrom = Theme.button("Start", null, false);
        JButton capTo = Theme.button("End", null, false);
        capAdd.setToolTipText("Add a caption at the playhead (C)");
        capFrom.setToolTipText("Caption starts at the playhead");
        capTo.setToolTipText("Caption ends at the playhead");
        capAdd.addActionListener(e -> addCaption());
        capDel.addActionListener(e -> { EditSpec.Caption c = selectedCaption(); if (c != null) { snapshot(); edit.captions.remove(c); edited(); refreshCaptions(); } });
        // The start is clamped to at least 0.2 s before the end: with end 4.0 and the playhead at
        // 5.0, the start becomes 3.8.
        capFrom.addActionListener(e -> { EditSpec.Caption c = selectedCaption(); if (c != null) { snapshot(); c.start = Math.min(player.time(), c.end - 0.2); edited(); refreshCaptions(); } });
        // Mirror of Start: the end stays at least 0.2 s after the start, whatever the playhead
        // says.
        capTo.addActionListener(e -> { EditSpec.Caption c = selectedCaption(); if (c != null) { snapshot(); c.end = Math.max(player.time(), c.start + 0.2); edited(); refreshCaptions(); } });
        for (JButton b : new JButton[]{capAdd, capDel, capFrom, capTo}) { b.setFont(Theme.interBold.deriveFont(11.5f)); b.setMargin(new Insets(4, 2, 4, 2)); capBtns.add(b); }
        add(p, capBtns);
        add(p, Box.createVerticalStrut(6));
        capText.putClientProperty("JTextField.placeholderText", "Caption text");
        // Each keystroke edits the caption directly without a snapshot. Only the visible row is
        // rewritten, because refreshCaptions would clear the model and reload this field while the
        // user is typing.
        capText.getDocument().addDocumentListener(new DocumentListener() {
            void changed() {
                EditSpec.Caption c = selectedCaption();
                if (loading || c == null) return;
                c.text = capText.getText();
                edited();
                updateCaptionRow();
            }
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }
        });
        add(p, capText);
        add(p, Box.createVerticalStrut(6));
        // The label is stored lower-cased ("Subtitle" becomes "subtitle"), which is the form
        // loadCaption matches when it selects the item again.
        capStyle.addActionListener(e -> { EditSpec.Caption c = selectedCaption(); if (!loading && c != null) { c.style = ((String) capStyle.getSelectedItem()).toLowerCase(); edited(); } });
        field(p, "Style", capStyle);
        capPos.addActionListener(e -> { EditSpec.Caption c = selectedCaption(); if (!loading && c != null) { c.position = ((String) capPos.getSelectedItem()).toLowerCase(); edited(); } });
        field(p, "Position", capPos);

        section(p, "Title");
        titleText.putClientProperty("JTextField.placeholderText", "e.g. 1v4 clutch");
        // Typing updates the title live with no snapshot per keystroke, so the text itself has no
        // undo steps of its own.
        titleText.getDocument().addDocumentListener(new DocumentListener() {
            void changed() { if (!loading) { edit.titleText = titleText.getText(); edited(); } }
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }
        });
        add(p, titleText);
        add(p, Box.createVerticalStrut(6));
        titlePos.addActionListener(e -> { if (!loading) { snapshot(); edit.titlePosition = ((String) titlePos.getSelectedItem()).toLowerCase(); edited(); } });
        field(p, "Position", titlePos);
        // Index picks from {2, 3, 5, 0} seconds; 0 stands for "Whole clip".
        titleSecs.addActionListener(e -> { if (loading) return; snapshot(); edit.titleSeconds = new double[]{2, 3, 5, 0}[titleSecs.getSelectedIndex()]; edited(); });
        field(p, "Show", titleSecs);

        section(p, "Export");
        // Starts on the source-quality preset; changing it only refreshes the info text and the
        // GPU checkbox.
        preset.setSelectedItem(Exporter.Preset.SOURCE);
        preset.addActionListener(e -> updatePresetInfo());
        add(p, preset);
        add(p, Box.createVerticalStrut(6));
        presetInfo.setVerticalAlignment(SwingConstants.TOP);
        add(p, presetInfo);
        gpu.setOpaque(false);
        gpu.setToolTipText("Much faster. Size-targeted presets always use x264 for an exact file size.");
        add(p, gpu);
        watermark.setOpaque(false);
        // Starts from the saved setting; options() reads this checkbox for each export without
        // changing the setting.
        watermark.setSelected(app.settings.watermarkEnabled);
        watermark.setToolTipText("Your own text or logo, set up in Settings. Evade Clips never adds a watermark of its own.");
        add(p, watermark);

        add(p, Box.createVerticalStrut(10));
        // Full width at a fixed 40 px height inside the vertical BoxLayout.
        exportBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        exportBtn.addActionListener(e -> exportOrCancel());
        add(p, exportBtn);
        add(p, Box.createVerticalStrut(8));
        progress.setVisible(false);
        add(p, progress);
        add(p, exportStatus);
        exportDone.setOpaque(false);
        exportDone.setVisible(false);
        add(p, exportDone);

        JButton reset = Theme.button("Reset all edits", null, false);
        // Replaces the spec with one that keeps the whole clip; the snapshot makes this undoable,
        // and loadControls puts every control back to the defaults.
        reset.addActionListener(e -> {
            if (edit == null) return;
            snapshot();
            edit = EditSpec.whole(clip.duration);
            edited();
            loadControls();
        });
        add(p, Box.createVerticalStrut(18));
        add(p, reset);
        // Glue at the end pushes the sections to the top when the viewport is taller than the
        // content.
        p.add(Box.createVerticalGlue());
        return p;
    }

    private static void add(JPanel p, JComponent c) {
        // BoxLayout along Y needs the same X alignment on every child, or the rows drift sideways.
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Everything except labels and checkboxes is stretched to the full width but pinned to its
        // preferred height, so BoxLayout never makes fields taller.
        if (!(c instanceof JLabel) && !(c instanceof JCheckBox))
            c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        p.add(c);
    }

    private static void add(JPanel p, Component c) {
        // Routes Swing components, struts included, through the stretching overload; plain AWT
        // components are added as they are.
        if (c instanceof JComponent jc) add(p, jc); else p.add(c);
    }

    private static void section(JPanel p, String title) {
        add(p, Theme.heading(title));
    }

    private static JLabel hint(String text) {
        // The fixed body width inside HTML makes the label wrap instead of widening the inspector.
        JLabel l = Theme.label("<html><body style='width:250px'>" + text + "</body></html>", 11.5f, false, Theme.FAINT);
        Theme.pad(l, 0, 0, 6, 0);
        return l;
    }

    private static void field(JPanel p, String label, JComponent c) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        JLabel l = Theme.label(label, 12.5f, false, Theme.DIM);
        // A fixed 70 px label column lines the controls up under each other.
        l.setPreferredSize(new Dimension(70, 20));
        row.add(l, BorderLayout.WEST);
        row.add(c, BorderLayout.CENTER);
        Theme.pad(row, 0, 0, 6, 0);
        add(p, row);
    }

    /**
     * Wires a slider to a field of the edit; `apply` converts the raw slider value and writes it.
     * The one-element array is the mutable flag the lambda needs to remember a drag in progress.
     */
    private void slider(JPanel p, String label, JSlider s, IntConsumer apply) {
        s.setOpaque(false);
        s.setFocusable(false);
        boolean[] dragging = {false};
        s.addChangeListener(e -> {
            if (loading || edit == null) return;
            // a drag becomes exactly ONE undo step: snapshot on the first frame of the drag
            // (before anything changes), not once per mouse-move that Swing echoes as events.
            if (s.getValueIsAdjusting() && !dragging[0]) { snapshot(); dragging[0] = true; }
            // On release after a drag the snapshot already exists, so only the flag is reset; a
            // single click on the track with no drag takes its one snapshot here. apply and edited
            // run on every event, so the preview follows the drag live.
            if (!s.getValueIsAdjusting()) { if (!dragging[0]) snapshot(); dragging[0] = false; }
            apply.accept(s.getValue());
            edited();
        });
        field(p, label, s);
    }

    // ---- opening ----

    public void open(Clip c) {
        // The player is closed first so no frame of the previous clip lands in the view after the
        // switch.
        player.close();
        // `clip` still points to the previous clip here, so unsaved title, game and tags go to
        // that clip.
        commitMeta();
        // an edit still waiting on the coalescing timer is saved to the clip it was made on
        if (saveLater.isRunning()) { saveLater.stop(); saveLater.getActionListeners()[0].actionPerformed(null); }
        // From here on commitMeta and saveLater act on the new clip.
        clip = c;
        // Undo and redo history belongs to one clip and does not carry over.
        undo.clear();
        redo.clear();
        // Null only clears state; `edit` keeps its old value, and the clip-null guards elsewhere
        // keep it unused.
        if (c == null) return;
        // A copy, so edits don't show up in the clip's stored spec until saveLater or an export
        // writes them back.
        edit = c.editOrDefault().copy();
        // Clamps segments to the current duration: with a duration of 10, 9.5–12 becomes 9.5–10,
        // and 11–12 becomes 10–10, which the next line removes.
        for (EditSpec.Segment s : edit.segments) { s.end = Math.min(s.end, c.duration); s.start = Math.min(s.start, s.end); }
        // Slivers shorter than 50 ms are dropped; if nothing is left, the clip falls back to a
        // single whole-clip segment.
        edit.segments.removeIf(s -> s.length() < 0.05);
        if (edit.segments.isEmpty()) edit = EditSpec.whole(c.duration);

        // Must come after `clip` and `edit` are set, since it reads both.
        loadControls();
        Path file = c.path(app.library.root());
        view.setFrame(null);
        // The source size sets the aspect ratio the view letterboxes to before the first frame
        // arrives.
        view.setSource(c.width, c.height);
        BufferedImage strip = null;
        // The thumbnail strip is optional; if it is missing or unreadable the timeline gets null.
        try { if (Files.exists(app.library.strip(c))) strip = ImageIO.read(app.library.strip(c).toFile()); } catch (Exception ignored) {}
        timeline.setClip(c.duration, edit, c.markers, strip, Library.STRIP_FRAMES);
        timeline.labelOf = c::label;
        timeline.setPlayhead(0);
        player.open(file, c.duration, c.fps, c.hasAudio, c.width, c.height);
        player.setAudioTracks(c.audioTracks);
        updateTime(0);
        updatePlayIcon();
        loadWaveform(c, file);
        exportDone.setVisible(false);
        exportStatus.setText(" ");
        // This panel stops showing progress for any export started from the previous clip.
        currentJob = null;
        updateJob();
        // Focus goes to the video after the current event has finished, so the shortcuts work at
        // once.
        SwingUtilities.invokeLater(view::requestFocusInWindow);
    }

    public void close() {
        commitMeta();
        // Metadata is saved before the player is released.
        player.close();
    }

    public Clip clip() { return clip; }

    private void loadWaveform(Clip c, Path file) {
        // The waveform is cached as a PNG per clip id and made with ffmpeg's showwavespic filter
        // only when it does not exist yet. It is applied only if the same clip is still open, and
        // any failure leaves the timeline without a waveform.
        if (!c.hasAudio) return;
        Path wav = app.library.thumbsDir().resolve(c.id + "-wave.png");
        new Thread(() -> {
            try {
                if (!Files.exists(wav)) {
                    Files.createDirectories(wav.getParent());
                    Ffmpeg.run(List.of("-i", file.toString(), "-filter_complex",
                            "aformat=channel_layouts=mono,compand=gain=4,showwavespic=s=2400x120:colors=0xE11D2E",
                            "-frames:v", "1", wav.toString()));
                }
                BufferedImage img = ImageIO.read(wav.toFile());
                SwingUtilities.invokeLater(() -> { if (clip == c) timeline.setWave(img); });
            } catch (Exception ignored) {}
        }, "waveform").start();
    }

    private void loadControls() {
        // Raised for the whole reload so every listener fired by these setValue and setSelected
        // calls returns without recording an edit.
        loading = true;
        titleField.setText(clip.title);
        gameField.setText(clip.game == null ? "" : clip.game);
        tagsField.setText(String.join(", ", clip.tags));
        favBtn.setSelected(clip.favorite);
        JToggleButton ab = aspectBtns.get(edit.aspect);
        // An aspect value with no button leaves whatever button was selected before.
        if (ab != null) ab.setSelected(true);
        fitMode.setSelectedIndex(edit.fitMode.equals("blur") ? 1 : 0);
        cropX.setValue((int) Math.round(edit.cropX * 100));
        zoom.setValue((int) Math.round(edit.zoom * 100));
        volume.setValue((int) Math.round(edit.volume * 100));
        micVol.setValue((int) Math.round(edit.micVolume * 100));
        // The mic slider is only shown for clips with at least two audio tracks; the voice-chat
        // slider only when a track is named exactly "Voice chat".
        micRow.setVisible(clip.audioTracks >= 2);
        voiceVol.setValue((int) Math.round(edit.voiceVolume * 100));
        voiceRow.setVisible(clip.trackNames.contains("Voice chat"));
        // An unknown effect key gives indexOf −1, which is clamped to 0, so the combo shows
        // "None".
        effect.setSelectedIndex(Math.max(0, Arrays.asList(EFFECTS).indexOf(edit.effect)));
        // a freshly opened clip has its in-app recipe applied immediately, not waiting for an edit
        player.setVideoFilter(Exporter.effectFilter(edit.effect));
        refreshCaptions();
        refreshOverlays();
        // Starts thumbnail loads for the overlays in the spec; files that are already cached
        // return at once.
        for (EditSpec.Overlay o : edit.overlays) loadOverlayFrame(o.file);
        mute.setSelected(edit.mute);
        fadeIn.setValue((int) Math.round(edit.fadeIn * 10));
        fadeOut.setValue((int) Math.round(edit.fadeOut * 10));
        titleText.setText(edit.titleText);
        titlePos.setSelectedIndex(switch (edit.titlePosition) { case "center" -> 1; case "top" -> 2; default -> 0; });
        // Reverse of the titleSecs mapping; any value other than 2, 5 or 0 shows as "First 3 s".
        titleSecs.setSelectedIndex(edit.titleSeconds == 2 ? 0 : edit.titleSeconds == 5 ? 2 : edit.titleSeconds == 0 ? 3 : 1);
        loading = false;
        // These run after `loading` is lowered because they only set enabled states and text, not
        // edit values.
        updateControlsEnabled();
        updatePresetInfo();
        updateUndo();
    }

    private void updateControlsEnabled() {
        // Fit only matters when the output has its own aspect ratio.
        boolean framed = !edit.aspect.equals("original");
        fitMode.setEnabled(framed);
        // && binds tighter than ||, so Position is enabled when cropping to a set ratio, or
        // whenever zoom is above 1 even on "original".
        cropX.setEnabled(framed && edit.fitMode.equals("crop") || edit.zoom > 1.001);
    }

    private void commitMeta() {
        // Writes only when something changed, so focus changes that edit nothing don't touch the
        // library.
        if (clip == null) return;
        String t = titleField.getText().trim();
        String g = gameField.getText().trim();
        List<String> tags = new ArrayList<>();
        // Tags are split on commas, trimmed, and blanks and repeats dropped: "clutch, , 1v3,
        // clutch" gives [clutch, 1v3].
        for (String s : tagsField.getText().split(","))
            if (!s.isBlank() && !tags.contains(s.trim())) tags.add(s.trim());
        boolean changed = !t.equals(clip.title) || !g.equals(clip.game == null ? "" : clip.game) || !tags.equals(clip.tags);
        if (!changed) return;
        // An empty title keeps the old one, but an empty game is stored as empty.
        if (!t.isEmpty()) clip.title = t;
        clip.game = g;
        clip.tags = tags;
        app.library.update(clip);
    }

    // ---- edit operations (all go through snapshot/edited for undo) ----

    private void snapshot() {
        // Must run before the mutation: it stores the spec as it was. The cap of 100 drops the
        // oldest entry from the tail.
        if (edit == null) return;
        undo.push(edit.copy());
        if (undo.size() > 100) undo.removeLast();
        redo.clear();
        updateUndo();
    }

    private void edited() {
        // Sorting comes first so the timeline, the preview and the pending save all see the spec
        // in its sorted form.
        edit.sort();
        player.setVideoFilter(Exporter.effectFilter(edit.effect));
        timeline.setEdit(edit);
        updateControlsEnabled();
        updatePresetInfo();
        updateUndo();
        view.repaint();
        // Restarting, not starting, keeps pushing the single write back while edits keep coming.
        saveLater.restart();
    }

    private void undo() {
        if (undo.isEmpty()) return;
        // The current state goes to redo. loadControls then shows the restored values with
        // `loading` raised, and edited() refreshes the preview and schedules the save.
        redo.push(edit.copy());
        edit = undo.pop();
        loadControls();
        edited();
    }

    private void redo() {
        if (redo.isEmpty()) return;
        // Mirror of undo; pushing straight onto undo instead of calling snapshot() keeps the redo
        // stack and does not apply the 100-entry cap.
        undo.push(edit.copy());
        edit = redo.pop();
        loadControls();
        edited();
    }

    private void updateUndo() {
        undoBtn.setEnabled(!undo.isEmpty());
        redoBtn.setEnabled(!redo.isEmpty());
    }

    private void split() {
        if (edit == null) return;
        // The copy is taken before splitAt because splitAt changes the spec; it is kept only when
        // a split happened, so a split in a gap or at an edge adds no undo step.
        EditSpec before = edit.copy();
        if (edit.splitAt(player.time())) {
            undo.push(before);
            redo.clear();
            edited();
        }
    }

    private void deletePart() {
        if (edit == null) return;
        int i = edit.segmentAt(player.time());
        // Only removes a part when another one stays, so the export never ends up with no
        // segments.
        if (i >= 0 && edit.segments.size() > 1) {
            snapshot();
            // after deleting, continue from the next part (or the previous one if this was the last)
            double nextStart = i + 1 < edit.segments.size() ? edit.segments.get(i + 1).start : edit.segments.get(i - 1).start;
            edit.segments.remove(i);
            edited();
            seekTo(nextStart);
        } else if (edit.segments.size() <= 1) {
            app.notify("Split first", "Press S at both ends of the part you want to cut", false);
        }
    }

    private void setIn() {
        int i = edit == null ? -1 : edit.segmentAt(player.time());
        if (i < 0) return;
        snapshot();
        // The part's start moves to the playhead; segmentAt found the playhead inside this part,
        // so the new start is within it.
        edit.segments.get(i).start = player.time();
        edited();
    }

    private void setOut() {
        if (edit == null) return;
        double t = player.time();
        int i = edit.segmentAt(t);
        if (i < 0) return;
        snapshot();
        // The end is kept at least 0.1 s after the part's start.
        edit.segments.get(i).end = Math.max(edit.segments.get(i).start + 0.1, t);
        edited();
    }


    /** One click to a vertical, editable 9:16 for TikTok, Shorts and Reels, using the
     *  "Blurred background" fit so the whole frame is kept, with the Shorts preset selected. */
    private void makeVertical() {
        if (edit == null) return;
        // loadControls runs before edited() so the aspect buttons and Fit combo show the new
        // values; selecting the preset afterwards fires its listener, which refreshes the info
        // text.
        snapshot();
        edit.aspect = "9:16";
        edit.fitMode = "blur";
        edit.cropX = 0.5;
        loadControls();
        edited();
        preset.setSelectedItem(Exporter.Preset.SHORTS);
        app.notify("Vertical 9:16", "Switch Fit to Crop to fill the screen instead · Export when ready", false);
    }

    // ---- overlays ----

    private EditSpec.Overlay selectedOverlay() {
        int i = ovList.getSelectedIndex();
        // Bounds-checked against the spec because after undo or redo the list can briefly be out
        // of step with edit.overlays.
        return edit != null && i >= 0 && i < edit.overlays.size() ? edit.overlays.get(i) : null;
    }

    private void addOverlayFromLibrary() {
        // Every clip, newest first; the one being edited is removed by identity so a clip can't
        // overlay itself.
        List<Clip> clips = app.library.query("", "all", null, "newest");
        clips.removeIf(c -> c == clip);
        if (clips.isEmpty()) { app.notify("No other clips yet", null, false); return; }
        Clip pick = (Clip) JOptionPane.showInputDialog(this, "Clip to overlay", "Video overlay",
                JOptionPane.PLAIN_MESSAGE, null, clips.toArray(), clips.get(0));
        // The dialog returns null when cancelled; otherwise the chosen clip's file is added as an
        // overlay.
        if (pick != null) addOverlay(pick.path(app.library.root()));
    }

    private void addOverlay(Path file) {
        if (edit == null) return;
        snapshot();
        EditSpec.Overlay o = new EditSpec.Overlay();
        // The absolute path is stored, so the overlay keeps working whatever the current
        // directory.
        o.file = file.toAbsolutePath().toString();
        o.start = player.time();
        // If probing fails, length keeps its default; the preview treats a length of 0 or less as
        // lasting to the end of the clip.
        try { o.length = Ffmpeg.probe(file).duration(); } catch (Exception ignored) {}
        edit.overlays.add(o);
        edited();
        refreshOverlays();
        ovList.setSelectedIndex(edit.overlays.size() - 1);
        // Selecting an index fires the position listener, which places the new overlay in the
        // top-right corner at its scale.
        ovPos.setSelectedIndex(0);   // top-right
        loadOverlayFrame(o.file);
    }

    private void loadOverlayFrame(String file) {
        // A cached thumbnail means no new thread; otherwise one frame at 0.5 s is extracted,
        // scaled to 320 px wide (−2 keeps the height even), read back, and the temp PNG deleted.
        // Failures leave the grey placeholder box in the preview.
        if (ovFrames.containsKey(file)) return;
        new Thread(() -> {
            try {
                Path png = Files.createTempFile("evadeclips-ov", ".png");
                try {
                    Ffmpeg.run(List.of("-ss", "0.5", "-i", file, "-frames:v", "1",
                            "-vf", "scale=320:-2", png.toString()));
                    ovFrames.put(file, ImageIO.read(png.toFile()));
                } finally {
                    Files.deleteIfExists(png);
                }
                view.repaint();
            } catch (Exception ignored) {}
        }, "overlay-frame").start();
    }

    private void refreshOverlays() {
        int sel = ovList.getSelectedIndex();
        // The list is rebuilt from the spec with `loading` raised; the previous selection index is
        // restored if it still exists.
        loading = true;
        ovModel.clear();
        for (EditSpec.Overlay o : edit.overlays)
            ovModel.addElement(Theme.timeFine(o.start) + "  " + Path.of(o.file).getFileName());
        loading = false;
        if (sel >= 0 && sel < ovModel.size()) ovList.setSelectedIndex(sel);
        loadOverlay();
    }

    private void loadOverlay() {
        EditSpec.Overlay o = selectedOverlay();
        boolean on = o != null;
        // Values are set with `loading` raised so the sliders' own change listeners don't write
        // them back as edits.
        loading = true;
        ovPos.setEnabled(on); ovSize.setEnabled(on); ovOpacity.setEnabled(on); ovAudio.setEnabled(on);
        if (on) {
            ovSize.setValue((int) Math.round(o.scale * 100));
            ovOpacity.setValue((int) Math.round(o.opacity * 100));
            ovAudio.setSelected(o.audio);
        }
        loading = false;
    }

    // ---- captions ----

    private EditSpec.Caption selectedCaption() {
        int i = capList.getSelectedIndex();
        // Bounds-checked the same way as selectedOverlay, for the same reason.
        return edit != null && i >= 0 && i < edit.captions.size() ? edit.captions.get(i) : null;
    }

    private void addCaption() {
        if (edit == null) return;
        snapshot();
        double t = player.time();
        // A new caption lasts 3 s from the playhead, cut short at the end of the clip, with bottom
        // position and clean style.
        EditSpec.Caption c = new EditSpec.Caption("", t, Math.min(clip.duration, t + 3), "bottom", "clean");
        edit.captions.add(c);
        // Captions are kept sorted by start, so the new one's index is looked up again before
        // selecting it.
        edit.captions.sort(Comparator.comparingDouble(x -> x.start));
        edited();
        refreshCaptions();
        capList.setSelectedIndex(edit.captions.indexOf(c));
        // Focus moves to the text field so the user can type the caption right away; letter
        // shortcuts are off while it has focus.
        capText.requestFocusInWindow();
    }

    private void refreshCaptions() {
        int sel = capList.getSelectedIndex();
        loading = true;
        capModel.clear();
        for (EditSpec.Caption c : edit.captions) capModel.addElement(captionRow(c));
        loading = false;
        if (sel >= 0 && sel < capModel.size()) capList.setSelectedIndex(sel);
        loadCaption();
    }

    private static String captionRow(EditSpec.Caption c) {
        return Theme.timeFine(c.start) + "–" + Theme.timeFine(c.end) + "  "
                + (c.text.isBlank() ? "(empty)" : c.text);
    }

    private void updateCaptionRow() {
        int i = capList.getSelectedIndex();
        // Rewrites one list row in place, which keeps the selection and the text field's caret.
        if (i >= 0 && i < capModel.size()) capModel.set(i, captionRow(edit.captions.get(i)));
    }

    private void loadCaption() {
        EditSpec.Caption c = selectedCaption();
        boolean on = c != null;
        loading = true;
        capText.setEnabled(on);
        capStyle.setEnabled(on);
        capPos.setEnabled(on);
        // The text is set while `loading` is raised, so the document listener doesn't copy it back
        // into the caption.
        capText.setText(on ? c.text : "");
        if (on) {
            capStyle.setSelectedIndex(switch (c.style) { case "subtitle" -> 1; case "meme" -> 2; default -> 0; });
            capPos.setSelectedIndex(switch (c.position) { case "center" -> 1; case "top" -> 2; default -> 0; });
        }
        loading = false;
    }

    private void highlightReel() {
        // Moments are found from the audio, so clips without sound are refused at once.
        if (clip == null || !clip.hasAudio) { app.notify("No audio to scan", "Highlights are found from the sound of the action", false); return; }
        // The clip is captured so that a result arriving after another clip has been opened is
        // thrown away.
        Clip c = clip;
        app.notify("Finding highlights…", null, false);
        new Thread(() -> {
            try {
                List<Highlights.Moment> moments = Highlights.detect(c.path(app.library.root()), c.duration, 0, null);
                SwingUtilities.invokeLater(() -> {
                    if (clip != c) return;
                    if (moments.isEmpty()) { app.notify("No highlights found", "Nothing stood out from the background", false); return; }
                    // mark each moment not already marked within 2 s, then turn the edit into a reel
                    for (Highlights.Moment m : moments)
                        if (c.markers.stream().noneMatch(x -> Math.abs(x - m.time()) < 2.0)) c.markers.add(m.time());
                    c.markers.sort(Double::compare);
                    timeline.setMarkers(c.markers);
                    // The snapshot is taken only once there is a result, so a failed or empty scan
                    // leaves the history as it was.
                    snapshot();
                    EditSpec cut = Highlights.cut(moments, c.duration, 5, 3);
                    // carry over framing, audio levels, title, look and captions
                    cut.aspect = edit.aspect;
                    cut.fitMode = edit.fitMode;
                    cut.cropX = edit.cropX;
                    cut.zoom = edit.zoom;
                    cut.volume = edit.volume;
                    cut.micVolume = edit.micVolume;
                    cut.titleText = edit.titleText;
                    cut.titlePosition = edit.titlePosition;
                    cut.titleSeconds = edit.titleSeconds;
                    cut.effect = edit.effect;
                    cut.voiceVolume = edit.voiceVolume;
                    for (EditSpec.Caption cc : edit.captions) cut.captions.add(cc.copy());
                    edit = cut;
                    loadControls();
                    edited();
                    seekTo(edit.segments.get(0).start);
                    app.notify(moments.size() + " highlight" + (moments.size() == 1 ? "" : "s") + " kept",
                        Theme.timeFine(c.duration) + " → " + Theme.timeFine(edit.outputDuration()) + " · Ctrl+Z to undo", false);
                });
            } catch (Exception ex) {
                // Runs on the scan thread, not the event thread, and reports the exception
                // message.
                app.notify("Highlight scan failed", ex.getMessage(), true);
            }
        }, "highlights").start();
    }

    /** Saves the frame under the playhead as a PNG and puts the file on the clipboard. */
    private void frameGrab() {
        if (clip == null) return;
        // The clip and time are read on the event thread before the worker starts, so later seeks
        // don't change which frame is saved.
        Clip c = clip;
        double t = player.time();
        new Thread(() -> {
            try {
                Path png = app.screenshot(c, t);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new Transferable() {
                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
                        }
                        public boolean isDataFlavorSupported(DataFlavor f) {
                            return f.equals(DataFlavor.javaFileListFlavor);
                        }
                        public Object getTransferData(DataFlavor f) {
                            return List.of(png.toFile());
                        }
                    }, null);
                app.notify("Frame saved and copied", png.getFileName().toString(), false);
            } catch (Exception ex) {
                app.notify("Couldn't save the frame", ex.getMessage(), true);
            }
        }, "frame-grab").start();
    }

    private void addMarker() {
        if (clip == null) return;
        // Markers live on the clip and are saved immediately, outside the undo history.
        clip.markers.add(player.time());
        clip.markers.sort(Double::compare);
        timeline.setMarkers(clip.markers);
        app.library.update(clip);
    }

    // ---- transport ----

    private void togglePlay() {
        if (clip == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            double t = player.time();
            // Example with parts 2–5 and 8–10 in a 12 s clip: from 6 play starts at 8; from 11
            // there is no next part, so it wraps to 2.
            if (previewEdits.isSelected()) {
                int i = edit.segmentAt(t);
                if (i < 0) t = nextSegmentStart(t);
                if (t >= clip.duration - 0.05 || edit.segmentAt(t) < 0) t = edit.segments.get(0).start;
            } else if (t >= clip.duration - 0.05) {
                t = 0;
            }
            int i = edit.segmentAt(t);
            // The part's speed is used only in edit preview; otherwise the source plays at 1×.
            player.play(t, previewEdits.isSelected() && i >= 0 ? edit.segments.get(i).speed : 1.0);
        }
        updatePlayIcon();
    }

    private double nextSegmentStart(double t) {
        // Returns the first part starting at or after t, with a 1 µs tolerance, and relies on the
        // segments being in order; with none left, the clip's duration, which callers treat as
        // "nothing more to play".
        for (EditSpec.Segment s : edit.segments) if (s.start >= t - 1e-6) return s.start;
        return clip.duration;
    }

    private void seekTo(double t) {
        player.seek(t);
        timeline.setPlayhead(t);
        updateTime(t);
    }

    private void step(int frames) {
        if (clip == null) return;
        if (player.isPlaying()) player.pause();
        // One frame is 1/fps, with fps capped at 60 and 30 used when it's unknown: at 30 fps a
        // step is about 0.033 s, and at 144 fps it is 1/60 s.
        double fps = clip.fps > 0 ? Math.min(60, clip.fps) : 30;
        seekTo(Math.max(0, Math.min(clip.duration, player.time() + frames / fps)));
        updatePlayIcon();
    }

    private void tick() {
        if (clip == null) return;
        // Each tick in edit preview checks the playhead against the parts and jumps, re-speeds or
        // stops the player as needed.
        double t = player.time();
        if (player.isPlaying() && previewEdits.isSelected() && edit != null) {
            int i = edit.segmentAt(t);
            if (i < 0) {
                double n = nextSegmentStart(t);
                // Past the last part: stop instead of playing through cut material.
                if (n >= clip.duration - 0.01) {
                    player.pause();
                    updatePlayIcon();
                } else {
                    int j = edit.segmentAt(n);
                    player.play(n, edit.segments.get(j).speed);
                }
            } else {
                EditSpec.Segment s = edit.segments.get(i);
                // A speed changed while playing, or a jump into a part with another speed,
                // restarts playback at the same time with the part's speed.
                if (Math.abs(player.speed() - s.speed) > 1e-6) player.play(t, s.speed);
                else if (t >= s.end - 0.035) {
                    if (i + 1 < edit.segments.size()) {
                        player.play(edit.segments.get(i + 1).start, edit.segments.get(i + 1).speed);
                    } else {
                        player.pause();
                        updatePlayIcon();
                    }
                }
            }
        }
        timeline.setPlayhead(t);
        updateTime(t);
        // Keeps the button in sync when the player stops on its own, such as at the end of the
        // media.
        if (!player.isPlaying() && playBtnShowsPause) updatePlayIcon();
        if (edit != null) {
            int i = edit.segmentAt(t);
            // Keeps the speed combo on the current part's value; `loading` stops its listener from
            // treating this as a user edit.
            loading = true;
            speed.setEnabled(i >= 0);
            if (i >= 0) speed.setSelectedItem(Timeline.fmtSpeed(edit.segments.get(i).speed));
            loading = false;
        }
    }

    /**
     * Remembers which icon is shown so tick() only rebuilds it when the player stopped without
     * going through updatePlayIcon.
     */
    private boolean playBtnShowsPause;
    private void updatePlayIcon() {
        playBtnShowsPause = player.isPlaying();
        playBtn.setIcon(Theme.icon(playBtnShowsPause ? Theme.Glyph.PAUSE : Theme.Glyph.PLAY, 22, Theme.TEXT));
    }

    private void updateTime(double t) {
        if (clip == null) return;
        timeLabel.setText(Theme.timeFine(t) + "  /  " + Theme.timeFine(clip.duration));
        if (edit != null) {
            // Shows the number of kept parts and the length of the output after cuts and speed
            // changes.
            outLabel.setText(edit.segments.size() + (edit.segments.size() == 1 ? " part" : " parts")
                    + "  ·  final " + Theme.timeFine(edit.outputDuration()));
        }
    }

    // ---- keys ----

    private void bindKeys() {
        // Ancestor-of-focused bindings make the shortcuts work whichever child of the editor has
        // focus.
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = getActionMap();
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "play", this::togglePlay);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_K, 0), "playk", this::togglePlay);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "prev", () -> step(-1));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "next", () -> step(1));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "back5", () -> seekTo(Math.max(0, player.time() - 5)));
        // Shift+arrows jump 5 s and J/L jump 2 s, clamped to 0 and the clip's duration.
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "fwd5", () -> seekTo(Math.min(clip.duration, player.time() + 5)));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), "j", () -> seekTo(Math.max(0, player.time() - 2)));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_L, 0), "l", () -> seekTo(Math.min(clip.duration, player.time() + 2)));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home", () -> seekTo(0));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end", () -> seekTo(clip.duration));
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "split", this::split);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "del", this::deletePart);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "del2", this::deletePart);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_I, 0), "in", this::setIn);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), "out", this::setOut);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "mark", this::addMarker);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), "hl", this::highlightReel);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "shot", this::frameGrab);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), "caption", this::addCaption);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo", this::undo);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo", this::redo);
        // Ctrl+Shift+Z is a second way to redo.
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "redo2", this::redo);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "export", this::exportOrCancel);
        key(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc", () -> app.openEditor.accept(null));
    }

    private void key(InputMap im, ActionMap am, KeyStroke ks, String name, Runnable r) {
        im.put(ks, name);
        am.put(name, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // While a text component has focus, keys with no modifiers go to the text instead,
                // Esc only moves focus back to the video, and Ctrl shortcuts still run. Nothing
                // runs while no clip is open.
                Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                boolean typing = f instanceof JTextComponent;
                if (typing && ks.getModifiers() == 0 && ks.getKeyCode() != KeyEvent.VK_ESCAPE) return;
                if (typing && ks.getKeyCode() == KeyEvent.VK_ESCAPE) { view.requestFocusInWindow(); return; }
                if (clip != null) r.run();
            }
        });
    }

    // ---- export ----

    private void updatePresetInfo() {
        Exporter.Preset p = (Exporter.Preset) preset.getSelectedItem();
        // Nothing to describe until a clip and spec are loaded; it is called again from
        // loadControls.
        if (p == null || clip == null || edit == null) return;
        Exporter.Options o = options();
        String info = p.description;
        if (p == Exporter.Preset.QUICK_TRIM) {
            // Quick trim applies only cuts; say so before exporting.
            boolean simple = edit.segments.stream().allMatch(s -> s.speed == 1.0)
                    && edit.aspect.equals("original") && edit.zoom == 1.0 && edit.titleText.isBlank()
                    && edit.volume == 1.0 && !edit.mute && edit.fadeIn == 0 && edit.fadeOut == 0
                    && edit.captions.isEmpty() && "none".equals(edit.effect);
            if (!simple) info += " Only cuts are applied: speed, framing, audio, captions, effects and title need another preset.";
        } else {
            // Other presets show the output resolution and length computed from the clip, spec and
            // options.
            int[] sz = Exporter.outputSize(clip, edit, o);
            info += "<br><span style='color:#F4F4F6'>" + sz[0] + "×" + sz[1] + " · "
                    + Theme.timeFine(edit.outputDuration()) + "</span>";
        }
        presetInfo.setText("<html><body style='width:250px'>" + info + "</body></html>");
        // GPU encoding is offered only for presets that re-encode video without a size target,
        // since quick trim, GIF and size-targeted presets don't use it.
        gpu.setVisible(p != Exporter.Preset.QUICK_TRIM && p != Exporter.Preset.GIF && p.targetMb == 0);
    }

    private Exporter.Options options() {
        Exporter.Options o = new Exporter.Options();
        o.preset = (Exporter.Preset) preset.getSelectedItem();
        o.gpu = gpu.isSelected();
        if (watermark.isSelected()) {
            // Builds the watermark from settings with the enabled flag forced on, then puts the
            // flag back, so this per-export checkbox never changes the saved setting.
            boolean was = app.settings.watermarkEnabled;
            app.settings.watermarkEnabled = true;
            o.watermark = Exporter.Watermark.from(app.settings);
            app.settings.watermarkEnabled = was;
        }
        return o;
    }

    private void exportOrCancel() {
        if (clip == null) return;
        // While a job is running the same button and Ctrl+E cancel it instead of starting another.
        if (currentJob != null && !currentJob.done) { currentJob.job.cancel(); return; }
        commitMeta();
        // The clip is saved with the current spec before export, so the pending saveLater write is
        // not needed for the export.
        clip.edit = edit;
        app.library.update(clip);
        currentJob = app.export(clip, edit, options(), j -> updateJob());
        exportDone.setVisible(false);
        updateJob();
    }

    private void updateJob() {
        App.ExportJob j = currentJob;
        // A null job hides the progress bar and shows "Export", but leaves the status text alone.
        boolean running = j != null && !j.done;
        progress.setVisible(running);
        exportBtn.setText(running ? "Cancel export" : "Export");
        if (j == null) return;
        // progress 0..1 is shown in tenths of a percent on the 0..1000 bar.
        progress.setValue((int) (j.progress * 1000));
        if (running) {
            exportStatus.setText(j.state + " · " + Math.round(j.progress * 100) + "%");
        } else if (j.result != null) {
            exportStatus.setText("Saved " + Theme.size(j.result.size) + " · " + j.out.getFileName());
            exportDone.removeAll();
            JButton copy = Theme.button("Copy file", Theme.icon(Theme.Glyph.COPY, 14, Theme.TEXT), false);
            copy.addActionListener(e -> {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(LibraryPanel.files(List.of(j.result), app.library.root()), null);
                app.notify("Copied — paste it into Discord", null, false);
            });
            JButton show = Theme.button("Show", Theme.icon(Theme.Glyph.FOLDER, 14, Theme.TEXT), false);
            show.addActionListener(e -> LibraryPanel.reveal(j.out));
            exportDone.add(copy);
            exportDone.add(Box.createHorizontalStrut(6));
            exportDone.add(show);
            exportDone.setVisible(true);
            exportDone.revalidate();
        } else {
            // A finished job without a result shows only its state text.
            exportStatus.setText(j.state);
        }
    }

    // ---- the video view: draws the current frame with the crop and mode overlaid ----

    private final class VideoView extends JComponent {
        /**
         * Volatile because the player's frame callback can write it from outside the event thread.
         */
        private volatile BufferedImage frame;
        /**
         * 16:9 stands in until setSource sets the real size.
         */
        private int srcW = 16, srcH = 9;

        VideoView() {
            setFocusable(true);
            setPreferredSize(new Dimension(640, 360));
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { requestFocusInWindow(); }
                @Override public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 1) togglePlay(); }
            });
        }

        /**
         * Both values are kept at 1 or more so the aspect maths never divides by zero.
         */
        void setSource(int w, int h) { srcW = Math.max(1, w); srcH = Math.max(1, h); }

        void setFrame(BufferedImage img) { frame = img; repaint(); }

        @Override protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            Theme.hq(g);
            // The frame is letterboxed at the largest scale that fits: a 1920×1080 source in a
            // 1000×540 area gets k = 0.5, so it is drawn at 960×540 with x = 20 and y = 0. The
            // bottom 4 px are left out of the drawing area.
            int W = getWidth(), H = getHeight() - 4;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, W, H);
            double k = Math.min((double) W / srcW, (double) H / srcH);
            int dw = (int) (srcW * k), dh = (int) (srcH * k);
            int x = (W - dw) / 2, y = (H - dh) / 2;
            BufferedImage f = frame;
            if (f != null) g.drawImage(f, x, y, dw, dh, null);

            if (edit == null || clip == null) { g.dispose(); return; }
            // Framing guides are drawn when an aspect ratio is set or when zoom is above 1 even on
            // "original".
            boolean framed = !edit.aspect.equals("original") || edit.zoom > 1.001;
            if (framed) {
                Rectangle2D crop = cropRect(x, y, dw, dh);
                // In blur mode the whole frame is kept, so a dashed box shows the target shape
                // instead of dimming anything.
                if (edit.fitMode.equals("blur") && !edit.aspect.equals("original")) {
                    double r = aspect(), ch, cw;
                    if (r < (double) dw / dh) { ch = dh; cw = dh * r; } else { cw = dw; ch = dw / r; }
                    g.setColor(new Color(255, 255, 255, 120));
                    g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{6, 5}, 0));
                    g.draw(new Rectangle2D.Double(x + (dw - cw) / 2, y + (dh - ch) / 2, cw, ch));
                } else {
                    // shade the parts that will be cut
                    Area dim = new Area(new Rectangle2D.Double(x, y, dw, dh));
                    dim.subtract(new Area(crop));
                    g.setColor(new Color(0, 0, 0, 170));
                    g.fill(dim);
                    g.setColor(Theme.RED);
                    g.setStroke(new BasicStroke(2f));
                    g.draw(crop);
                }
            }

            if (!edit.titleText.isBlank()) {
                // The title is laid over the whole frame in blur or original mode, and over the
                // crop rectangle otherwise, to match what the export frames.
                Rectangle2D area = edit.fitMode.equals("blur") || edit.aspect.equals("original")
                        ? new Rectangle2D.Double(x, y, dw, dh) : cropRect(x, y, dw, dh);
                // only re-render the title when it actually changes
                int tw = (int) area.getWidth(), th = (int) area.getHeight();
                String key = edit.titleText + "|" + edit.titlePosition + "|" + tw + "x" + th;
                if (!key.equals(titlePreviewKey) && tw > 4 && th > 4) {
                    titlePreview = Exporter.renderTitle(edit.titleText, edit.titlePosition, tw, th);
                    titlePreviewKey = key;
                }
                // Visibility is judged in output time, so cuts and speed changes count;
                // titleSeconds of 0 or less keeps the title on for the whole clip.
                boolean visible = edit.titleSeconds <= 0 || outputTimeAt(player.time()) <= edit.titleSeconds;
                if (titlePreview != null && visible) g.drawImage(titlePreview, (int) area.getX(), (int) area.getY(), null);
            }

            // video overlays: their first frame (or a placeholder box) with a blue border
            double now = player.time();
            for (EditSpec.Overlay ov : edit.overlays) {
                // An overlay shows from its start for its length, or to the end of the clip when
                // the length is unknown.
                double end = ov.start + (ov.length > 0 ? ov.length : clip.duration);
                if (now < ov.start || now > end) continue;
                double ow = dw * ov.scale;
                BufferedImage fr = ovFrames.get(ov.file);
                // The height follows the thumbnail's shape, or 16:9 for the placeholder before the
                // thumbnail arrives.
                double oh = fr != null ? ow * fr.getHeight() / fr.getWidth() : ow * 9 / 16;
                // ov.x and ov.y are the overlay's centre as a fraction of the displayed frame, so
                // half the box is taken off to get its top-left corner.
                int ox = (int) (x + dw * ov.x - ow / 2), oy = (int) (y + dh * ov.y - oh / 2);
                Graphics2D go = (Graphics2D) g.create();
                // A child graphics context carries the opacity, so the alpha never leaks into
                // later drawing; the border is drawn fully opaque.
                go.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) ov.opacity));
                if (fr != null) go.drawImage(fr, ox, oy, (int) ow, (int) oh, null);
                else { go.setColor(new Color(40, 40, 50)); go.fillRect(ox, oy, (int) ow, (int) oh); }
                go.setComposite(AlphaComposite.SrcOver);
                go.setColor(Theme.BLUE);
                go.setStroke(new BasicStroke(1.5f));
                go.drawRect(ox, oy, (int) ow, (int) oh);
                go.dispose();
            }

            // captions: one styled image per caption, cached so re-paints stay free
            Rectangle2D area = edit.fitMode.equals("blur") || edit.aspect.equals("original")
                    ? new Rectangle2D.Double(x, y, dw, dh) : cropRect(x, y, dw, dh);
            for (EditSpec.Caption c : edit.captions) {
                if (c.text.isBlank() || now < c.start || now > c.end) continue;
                int tw = (int) area.getWidth(), th = (int) area.getHeight();
                if (tw < 4 || th < 4) continue;
                String ck = c.text + "|" + c.style + "|" + c.position + "|" + tw + "x" + th;
                BufferedImage im = capPreview.computeIfAbsent(ck,
                        kk -> Exporter.renderCaption(c.text, c.position, c.style, tw, th));
                // A resize changes the key on each repaint, so the cache is emptied when it grows
                // instead of growing without bound.
                if (capPreview.size() > 64) capPreview.clear();   // resizing changes the key per frame
                g.drawImage(im, (int) area.getX(), (int) area.getY(), null);
            }
            // a cut part won't be in the export — say so, instead of silently hiding it
            if (edit.segmentAt(player.time()) < 0) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
                g.setColor(Color.BLACK);
                g.fillRect(x, y, dw, dh);
                g.setComposite(AlphaComposite.SrcOver);
                g.setFont(Theme.interBold.deriveFont(13f));
                g.setColor(Theme.TEXT);
                var s = "CUT — not in the export";
                g.drawString(s, x + (dw - g.getFontMetrics().stringWidth(s)) / 2, y + dh / 2);
            }
            g.dispose();
        }

        private double aspect() {
            // Maps the stored aspect string to width ÷ height; "original" and anything unknown use
            // the source's own ratio.
            return switch (edit.aspect) {
                case "16:9" -> 16.0 / 9.0;
                case "9:16" -> 9.0 / 16.0;
                case "1:1" -> 1.0;
                case "4:5" -> 4.0 / 5.0;
                default -> (double) srcW / srcH;
            };
        }

        private Rectangle2D cropRect(int x, int y, int dw, int dh) {
            // The crop window is fitted by height when the target is narrower than the displayed
            // frame, and by width otherwise. Example: a 960×540 display at 9:16 gives 303.75×540;
            // zoom 1.5 makes it 202.5×360, and cropX 0.5 puts it 378.75 px from the left and 90 px
            // from the top.
            double r = aspect();
            double sr = (double) dw / dh, cw, ch;
            if (r < sr) { ch = dh; cw = dh * r; } else { cw = dw; ch = dw / r; }
            // zoom shrinks the crop
            cw /= Math.max(1, edit.zoom);
            ch /= Math.max(1, edit.zoom);
            return new Rectangle2D.Double(x + (dw - cw) * edit.cropX, y + (dh - ch) / 2, cw, ch);
        }
    }

    private double outputTimeAt(double t) {
        // Maps a source time to output time: parts that end at or before t add their
        // outputLength(), and the part holding t adds its elapsed time ÷ speed. For a part 2–6 at
        // 2×, t = 4 gives 1 s; a t in a gap adds nothing more.
        double out = 0;
        for (EditSpec.Segment s : edit.segments) {
            if (t >= s.end) out += s.outputLength();
            else { if (t >= s.start) out += (t - s.start) / s.speed; break; }
        }
        return out;
    }
}
