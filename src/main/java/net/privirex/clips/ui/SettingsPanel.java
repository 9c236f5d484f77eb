/*
 * Builds the settings page as two columns of titled cards, each row a label and a control, or one
 * control spanning the card. Every control writes straight into the shared settings object the app
 * holds, saves the file, then runs an apply hook when one is given, all through changed(). Work
 * that can take a while, such as restarting capture, applying voice commands or fetching the
 * gallery link, runs on its own thread and posts results back to the Swing thread. row() and
 * column() do all placement with GridBagConstraints on the cards the cards' builder returns.
 */
package net.privirex.clips.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;
import net.privirex.clips.core.VoiceCommands;
import net.privirex.clips.events.Cs2Integration;

/** The settings page: every setting the other pages don't edit, saved and applied as it changes. */
public final class SettingsPanel extends JPanel {

    private final App app;
    /**
     * The same object as app.settings, not a copy, so every control's change is seen by the rest
     * of the app at once.
     */
    private final Settings s;
    /**
     * Mirrors settings.watchFolders for the list on the console card; saveWatchFolders() copies it
     * back.
     */
    private final DefaultListModel<String> folders = new DefaultListModel<>();
    private final JLabel ffmpegState = Theme.label(" ", 12, false, Theme.DIM);
    private final JLabel cs2State = Theme.label(" ", 12, false, Theme.DIM);
    private final JLabel voiceState = Theme.label(" ", 12, false, Theme.DIM);

    public SettingsPanel(App app) {
        super(new BorderLayout());
        this.app = app;
        this.s = app.settings;
        setBackground(Theme.PANEL);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Theme.PANEL);
        Theme.pad(body, 22, 26, 30, 26);
        JLabel title = Theme.label("Settings", 26, true, Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        body.add(title);
        body.add(Box.createVerticalStrut(16));

        JPanel cols = new JPanel(new GridLayout(1, 2, 22, 0));
        cols.setOpaque(false);
        cols.setAlignmentX(LEFT_ALIGNMENT);
        // Each card is built before being added, and its rows go in the order the card methods
        // call row(), since row() stacks by component count.
        cols.add(column(generalCard(), hotkeysCard(), watermarkCard(), controlCard()));
        cols.add(column(eventsCard(), voiceCard(), sharingCard(), consoleCard()));
        body.add(cols);

        JScrollPane sp = new JScrollPane(body);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        add(sp, BorderLayout.CENTER);
        // The ffmpeg and voice status lines start filled in rather than blank until the first
        // change.
        showFfmpeg();
        voiceState.setText(voiceLine(null));
    }

    // --- cards -----------------------------------------------------------------

    private JPanel generalCard() {
        JPanel c = RecordPanel.card("General");
        // moveLibrary runs only after changed() has stored and saved the new folder, so the
        // library reloads from the new path.
        JTextField clips = text(s.clipsFolder, null, v -> s.clipsFolder = v, this::moveLibrary);
        row(c, "Clips folder", withBrowse(clips, JFileChooser.DIRECTORIES_ONLY));
        // Ffmpeg is pointed at the new path before the status line is refreshed, so showFfmpeg()
        // reports on the new path.
        JTextField ffmpeg = text(s.ffmpegPath, "Found on its own when empty", v -> s.ffmpegPath = v, () -> {
            Ffmpeg.configure(s.ffmpegPath);
            showFfmpeg();
        });
        row(c, "ffmpeg", withBrowse(ffmpeg, JFileChooser.FILES_AND_DIRECTORIES));
        row(c, null, ffmpegState);
        // A limit of 0 means no limit; the step of 5 is only what the arrows add.
        row(c, "Storage limit (GB)", spinner(new SpinnerNumberModel(s.storageLimitGb, 0, 100000, 5),
                v -> s.storageLimitGb = v.doubleValue(), null));
        row(c, "Default game", text(s.defaultGame, "Used when no game is detected", v -> s.defaultGame = v, null));
        row(c, null, check("Protect favorites from deletion", s.protectFavorites, v -> s.protectFavorites = v, null));
        row(c, null, check("Preview clips on hover", s.hoverPreview, v -> s.hoverPreview = v, null));
        row(c, null, check("Start instant replay at launch", s.replayOnLaunch, v -> s.replayOnLaunch = v, null));
        row(c, null, check("Turn instant replay on when a game starts", s.autoReplayForGames,
                v -> s.autoReplayForGames = v, null));
        row(c, null, check("Minimize to the tray on close", s.minimizeToTray, v -> s.minimizeToTray = v, null));
        row(c, null, check("Show notifications", s.showToast, v -> s.showToast = v, null));
        row(c, null, check("Play sounds", s.playSound, v -> s.playSound = v, null));
        return c;
    }

    private JPanel hotkeysCard() {
        JPanel c = RecordPanel.card("Hotkeys");
        // Each hotkey field re-applies all bindings on change, so the new combo is live without a
        // restart.
        row(c, "Save clip", text(s.hotkeySaveClip, "e.g. Alt+F10", v -> s.hotkeySaveClip = v, app::applyHotkeys));
        row(c, "Start / stop recording", text(s.hotkeyRecord, "e.g. Alt+F9", v -> s.hotkeyRecord = v, app::applyHotkeys));
        row(c, "Marker", text(s.hotkeyMarker, "e.g. Alt+F8", v -> s.hotkeyMarker = v, app::applyHotkeys));
        row(c, null, note("Modifiers Ctrl, Shift, Alt or Meta, then one key: Ctrl+Shift+S"));
        return c;
    }

    private JPanel watermarkCard() {
        JPanel c = RecordPanel.card("Watermark");
        row(c, null, check("Add a watermark to exports", s.watermarkEnabled, v -> s.watermarkEnabled = v, null));
        row(c, "Text", text(s.watermarkText, "@yourhandle", v -> s.watermarkText = v, null));
        row(c, "Image", withBrowse(text(s.watermarkImage, "A PNG logo, used instead of the text",
                v -> s.watermarkImage = v, null), JFileChooser.FILES_ONLY));
        // Parallel to the labels below: choice() stores pos[i] when label i is picked.
        String[] pos = {"top-left", "top-right", "bottom-left", "bottom-right", "center"};
        row(c, "Position", choice(new String[]{"Top left", "Top right", "Bottom left", "Bottom right", "Center"},
                pos, s.watermarkPosition, v -> s.watermarkPosition = v, null));
        row(c, "Size (% of the frame)", spinner(new SpinnerNumberModel(s.watermarkSize, 0.5, 50, 0.5),
                v -> s.watermarkSize = v.doubleValue(), null));
        row(c, "Opacity", spinner(new SpinnerNumberModel(s.watermarkOpacity, 0.05, 1, 0.05),
                v -> s.watermarkOpacity = v.doubleValue(), null));
        row(c, "Margin (% of the short side)", spinner(new SpinnerNumberModel(s.watermarkMargin, 0, 25, 0.5),
                v -> s.watermarkMargin = v.doubleValue(), null));
        return c;
    }

    private JPanel controlCard() {
        JPanel c = RecordPanel.card("Control API");
        row(c, null, check("Accept commands from this PC (stream decks, scripts, CS2)", s.controlServer,
                v -> s.controlServer = v, app::applyServer));
        // Range 1024..65535, so no privileged port can be chosen; each change re-applies the
        // server.
        row(c, "Port", spinner(new SpinnerNumberModel(s.controlPort, 1024, 65535, 1),
                v -> s.controlPort = v.intValue(), app::applyServer));
        return c;
    }

    private JPanel eventsCard() {
        JPanel c = RecordPanel.card("Game events");
        // One hook for the whole card, so any event setting change re-applies all event settings.
        Runnable apply = app::applyEventSettings;
        row(c, "Seconds before", spinner(new SpinnerNumberModel(s.autoClipBefore, 0, 300, 1),
                v -> s.autoClipBefore = v.intValue(), apply));
        row(c, "Seconds after", spinner(new SpinnerNumberModel(s.autoClipAfter, 0, 60, 1),
                v -> s.autoClipAfter = v.intValue(), apply));
        row(c, null, check("Clip CS2 kills and round wins", s.cs2Events, v -> s.cs2Events = v, apply));
        row(c, null, check("CS2: headshots only", s.cs2HeadshotsOnly, v -> s.cs2HeadshotsOnly = v, apply));
        row(c, "CS2 full rounds", choice(new String[]{"Off", "Rounds with kills", "All rounds"},
                new String[]{"off", "kills", "all"}, s.cs2FullRounds, v -> s.cs2FullRounds = v, apply));
        row(c, null, check("Clip deaths too", s.clipDeaths, v -> s.clipDeaths = v, apply));
        row(c, null, check("Clip League of Legends kills and objectives", s.leagueEvents,
                v -> s.leagueEvents = v, apply));
        row(c, null, check("Live highlights from loud moments in other games", s.liveHighlights,
                v -> s.liveHighlights = v, apply));
        row(c, "Sensitivity", choice(new String[]{"Low", "Medium", "High"}, new String[]{"low", "medium", "high"},
                s.liveSensitivity, v -> s.liveSensitivity = v, apply));
        row(c, null, check("Find highlights in long recordings", s.autoHighlights, v -> s.autoHighlights = v, apply));
        JButton cs2 = Theme.button("Install CS2 config", null, false);
        cs2.addActionListener(e -> {
            // n is the number of CS2 folders the config went into; example: n of 2 shows
            // "Installed in 2 CS2 folders.", n of 1 drops the plural s.
            int n = Cs2Integration.install(s.controlPort, s.gsiToken);
            cs2State.setText(n == 0 ? "No CS2 install was found."
                    : "Installed in " + n + " CS2 folder" + (n == 1 ? "" : "s") + ". Restart CS2 to pick it up.");
        });
        row(c, null, flow(cs2, cs2State));
        return c;
    }

    private JPanel voiceCard() {
        JPanel c = RecordPanel.card("Voice commands");
        row(c, null, check("Listen for \"clip that\", \"start recording\", \"mark that\"", s.voiceCommands,
                v -> s.voiceCommands = v, this::applyVoice));
        row(c, null, voiceState);
        return c;
    }

    private JPanel sharingCard() {
        JPanel c = RecordPanel.card("Sharing");
        row(c, "Share server", text(s.cloudUrl, "https://clips.example.com", v -> s.cloudUrl = v, null));
        row(c, "Register secret", text(s.cloudRegisterSecret, "Only if the server asks for one",
                v -> s.cloudRegisterSecret = v, null));
        row(c, "Upload new clips", choice(new String[]{"Off", "Exports and favorites", "All"},
                new String[]{"off", "favorites", "all"}, s.cloudSync, v -> s.cloudSync = v, null));
        row(c, null, check("New links are private", s.sharePrivateByDefault, v -> s.sharePrivateByDefault = v, null));
        row(c, null, check("Pull in clips uploaded from my phone", s.pullPhoneUploads, v -> s.pullPhoneUploads = v, null));
        JButton gallery = Theme.button("Phone gallery", Theme.icon(Theme.Glyph.COPY, 16, Theme.TEXT), false);
        gallery.setToolTipText("Copies the link to your gallery, to open on your phone");
        // The link is fetched on its own thread; the clipboard is then set on the Swing thread via
        // invokeLater.
        gallery.addActionListener(e -> new Thread(() -> {
            try {
                String url = app.cloud.galleryUrl();
                SwingUtilities.invokeLater(() -> Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(url), null));
                app.notify("Gallery link copied", url, false);
            } catch (Exception ex) {
                app.notify("Phone gallery unavailable", ex.getMessage(), true);
            }
        }, "gallery-link").start());
        JButton reset = Theme.button("Reset sharing", null, false);
        reset.setToolTipText("Forget this PC's share account; the next share registers again");
        reset.addActionListener(e -> {
            // Clears the four account fields together and saves at once, outside changed(), since
            // no control shows them.
            s.cloudAccount = s.cloudKey = s.cloudViewToken = s.cloudBase = "";
            s.save();
            app.notify("Sharing reset", "The next share registers this PC again", false);
        });
        row(c, null, flow(gallery, reset));
        return c;
    }

    private JPanel consoleCard() {
        JPanel c = RecordPanel.card("Console captures");
        row(c, null, note("PS5 and Xbox clips saved in these folders are imported once, named after their game."));
        // Seeded once from the saved list; from then on the model is what saveWatchFolders()
        // copies back.
        s.watchFolders.forEach(folders::addElement);
        JList<String> list = new JList<>(folders);
        list.setVisibleRowCount(4);
        row(c, null, new JScrollPane(list));
        JButton add = Theme.button("Add folder…", Theme.icon(Theme.Glyph.FOLDER, 16, Theme.TEXT), false);
        add.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) addWatchFolder(fc.getSelectedFile().toPath());
        });
        JButton remove = Theme.button("Remove", null, false);
        remove.addActionListener(e -> {
            // Removes each selected entry, then saves even when nothing was selected.
            for (String f : list.getSelectedValuesList()) folders.removeElement(f);
            saveWatchFolders();
        });
        row(c, null, flow(add, remove));
        return c;
    }

    /** Adds a folder to watch, as the Add folder… button does. */
    void addWatchFolder(Path dir) {
        // Stored as an absolute path so the same folder chosen twice compares equal; a duplicate
        // is skipped but the list is still saved.
        String d = dir.toAbsolutePath().toString();
        if (!folders.contains(d)) folders.addElement(d);
        saveWatchFolders();
    }

    private void saveWatchFolders() {
        // A new list, so the background scan never sees this one change under it.
        s.watchFolders = new ArrayList<>(Collections.list(folders.elements()));
        s.save();
    }

    // --- applying ----------------------------------------------------------------

    /** A new clips folder: reload the library there, and move a live capture's buffer with it. */
    private void moveLibrary() {
        // Called after the new folder is saved. When capture isn't live only the reload happens;
        // otherwise the restart runs on its own thread and a failure becomes a notification.
        app.library.load();
        if (!app.engine.isLive()) return;
        new Thread(() -> {
            try { app.engine.restart(); } catch (Exception ex) {
                app.notify("Capture restart failed", ex.getMessage(), true);
            }
        }, "capture-restart").start();
    }

    private void showFfmpeg() {
        // Ffmpeg.available() is asked for both the text and the colour.
        ffmpegState.setText(Ffmpeg.available() ? "ffmpeg found" : "ffmpeg not found: pick ffmpeg or its folder");
        ffmpegState.setForeground(Ffmpeg.available() ? Theme.OK : Theme.GOLD);
    }

    /** Starting the speech engine can take a while, so it runs off the UI thread. */
    private void applyVoice() {
        // The ellipsis shows until app.applyVoice() returns, then its result replaces it on the
        // Swing thread.
        voiceState.setText("…");
        new Thread(() -> {
            // A non-null return is the error text to show; null means the change applied.
            String err = app.applyVoice();
            SwingUtilities.invokeLater(() -> voiceState.setText(voiceLine(err)));
        }, "voice-apply").start();
    }

    /** Wrapped, so a long error line can't widen the page. */
    private String voiceLine(String err) {
        // An error replaces the whole status line. Without one the line says whether the model is
        // installed, prefixed with "Voice commands are on." only while the setting is on.
        if (err != null) return "<html><body style='width:330px'>" + err + "</body></html>";
        String model = VoiceCommands.modelInstalled() ? "The speech model is installed."
                : "The speech model isn't installed (" + VoiceCommands.modelDir() + ").";
        return s.voiceCommands ? "Voice commands are on. " + model : model;
    }

    // --- controls ------------------------------------------------------------------

    /** Stores a change, saves the settings file, then applies it. */
    private void changed(Runnable set, Runnable then) {
        // Order matters: the hook runs after both the field and the file hold the new value, so
        // anything it reads or reloads sees the change.
        set.run();
        s.save();
        if (then != null) then.run();
    }

    private JCheckBox check(String text, boolean on, Consumer<Boolean> set, Runnable then) {
        JCheckBox b = new JCheckBox(text, on);
        b.setOpaque(false);
        // Action events come from the user toggling the box; the starting state passed in fires
        // nothing.
        b.addActionListener(e -> changed(() -> set.accept(b.isSelected()), then));
        return b;
    }

    /** A text field that applies on Enter or when it loses focus, if its text changed. */
    private JTextField text(String value, String hint, Consumer<String> set, Runnable then) {
        JTextField f = new JTextField(value);
        if (hint != null) f.putClientProperty("JTextField.placeholderText", hint);
        // A one-element array so the lambda can update it; it holds the last value applied, so
        // Enter followed by focus loss applies once. Text is trimmed before comparing, so typing "
        // Alt+F10 " over "Alt+F10" changes nothing.
        String[] last = {value};
        Runnable apply = () -> {
            String v = f.getText().trim();
            if (v.equals(last[0])) return;
            last[0] = v;
            changed(() -> set.accept(v), then);
        };
        f.addActionListener(e -> apply.run());
        f.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                apply.run();
            }
        });
        return f;
    }

    private JSpinner spinner(SpinnerNumberModel m, Consumer<Number> set, Runnable then) {
        JSpinner sp = new JSpinner(m);
        // Shows at most two decimals, e.g. 0.85 for opacity and 4 for a size of 4.0.
        sp.setEditor(new JSpinner.NumberEditor(sp, "0.##"));
        // Added after the model is set, so building the spinner fires nothing; each later step or
        // typed value saves the file and runs the hook.
        sp.addChangeListener(e -> changed(() -> set.accept((Number) sp.getValue()), then));
        return sp;
    }

    private JComboBox<String> choice(String[] labels, String[] values, String current,
                                     Consumer<String> set, Runnable then) {
        JComboBox<String> b = new JComboBox<>(labels);
        // A stored value not in the list selects the first entry; example: cs2FullRounds "weird"
        // shows "Off", but the setting keeps "weird" until the user picks something.
        b.setSelectedIndex(Math.max(0, Arrays.asList(values).indexOf(current)));
        b.addActionListener(e -> changed(() -> set.accept(values[b.getSelectedIndex()]), then));
        return b;
    }

    /** The field with a Browse button; a pick fills the field and applies it. */
    private JPanel withBrowse(JTextField f, int mode) {
        JButton browse = Theme.button("Browse", null, false);
        browse.addActionListener(e -> {
            // The chooser opens at the field's current text.
            JFileChooser fc = new JFileChooser(f.getText());
            fc.setFileSelectionMode(mode);
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
            f.setText(fc.getSelectedFile().getAbsolutePath());
            // Fires the field's action listeners, so a pick goes through the same apply path as
            // pressing Enter, including the check for an unchanged value.
            f.postActionEvent();
        });
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setOpaque(false);
        p.add(f, BorderLayout.CENTER);
        p.add(browse, BorderLayout.EAST);
        return p;
    }

    private static JPanel flow(JComponent... parts) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.setOpaque(false);
        for (JComponent part : parts) {
            // An 8-pixel gap between parts, none before the first.
            if (p.getComponentCount() > 0) p.add(Box.createHorizontalStrut(8));
            p.add(part);
        }
        return p;
    }

    private static JLabel note(String text) {
        // Fixed 330-pixel HTML width so a long note wraps instead of widening the card.
        return Theme.label("<html><body style='width:330px'>" + text + "</body></html>", 11.5f, false, Theme.FAINT);
    }

    // --- layout ----------------------------------------------------------------------

    /** One row of a card: a label and its control, or (label null) one control across the card. */
    private static void row(JPanel card, String label, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        // The component count only grows, so each call lands below the previous row; a labelled
        // row adds two components, leaving gaps in gridy that only order matters for.
        g.gridy = card.getComponentCount();
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 0;
        g.insets = new Insets(6, 0, 6, 14);
        if (label != null) {
            card.add(Theme.label(label, 13, false, Theme.DIM), g);
            // The control takes its label as its component name.
            c.setName(label);
        } else {
            // With no label the control spans both columns from column 0.
            g.gridwidth = 2;
        }
        if (label != null) g.gridx = 1;
        g.weightx = 1;
        // Changing the shared Insets after the label is added is fine because GridBagLayout keeps
        // a copy of the constraints given at add time.
        g.insets.right = 0;
        card.add(c, g);
    }

    /** Cards stacked top-down, each keeping its rows at its top when the column stretches it. */
    private static JPanel column(JPanel... cards) {
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        for (JPanel c : cards) {
            GridBagConstraints g = new GridBagConstraints();
            // Placed below every row the card already has; its weighty of 1 takes any extra
            // height, keeping the rows at the top.
            g.gridy = c.getComponentCount();
            g.weighty = 1;
            c.add(Box.createVerticalGlue(), g);
            // 18 pixels between cards, none above the first.
            if (col.getComponentCount() > 0) col.add(Box.createVerticalStrut(18));
            col.add(c);
        }
        // Takes any height the column has left over, below the last card.
        col.add(Box.createVerticalGlue());
        return col;
    }
}
