/*
 * Builds the capture screen: a status hero on top, then a video settings card beside an audio card
 * and a list of recent captures, all inside a scroll pane. load copies app.settings into the
 * controls, and wire then sends every control change through one apply step. That step writes all
 * controls back into the settings, saves them, refreshes enabled states and the data-use estimate,
 * and schedules a delayed engine restart while capture is live. Audio devices are looked up on a
 * background thread and filled in later on the event thread; the shared devices map turns
 * displayed names into ids. The hero repaints on a quarter-second timer and on engine status
 * callbacks, reading app.status to draw its dot, headline, hint and buffer bar and to relabel its
 * buttons.
 */
package net.privirex.clips.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.privirex.clips.core.CaptureEngine;
import net.privirex.clips.core.CaptureSource;
import net.privirex.clips.core.Clip;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;

/** The capture screen: replay-buffer hero plus source, video and audio settings. */
public final class RecordPanel extends JPanel {

    /**
     * Shared application context; settings, engine, library, status and the action callbacks are
     * all reached through it.
     */
    private final App app;
    /**
     * Assigned in the constructor, not at declaration: field initializers run in textual order, so
     * a Hero built here would call add(replayLen) and add(postRoll) while those fields further
     * down were still null.
     */
    private Hero hero;

    // source
    private final JComboBox<String> source = new JComboBox<>(
            new String[]{"Entire screen", "Game window", "Region"});
    /**
     * Filled by load from CaptureSource.monitors(); the selected index is stored as the monitor
     * setting.
     */
    private final JComboBox<String> monitor = new JComboBox<>();
    /**
     * Applied only on Enter or focus loss, and trimmed, so typing a title does not trigger a save
     * and restart per keystroke.
     */
    private final JTextField window = new JTextField();
    /**
     * Region origin spinners accept -10000 to 20000; width and height start at 1280 and 720 and
     * cannot go below 16.
     */
    private final JSpinner rx = spin(0, -10000, 20000), ry = spin(0, -10000, 20000),
            rw = spin(1280, 16, 20000), rh = spin(720, 16, 20000);

    // video
    private final JComboBox<String> fps = new JComboBox<>(new String[]{"30", "60", "120", "144", "165", "240"});
    /**
     * Item order must match the height array in apply, {0, 2160, 1440, 1080, 720}, and the switch
     * in load.
     */
    private final JComboBox<String> res = new JComboBox<>(
            new String[]{"Native", "2160p (4K)", "1440p", "1080p", "720p"});
    /**
     * Stored as index plus one, so the setting runs from 1 to 3.
     */
    private final JComboBox<String> quality = new JComboBox<>(new String[]{"Small files", "Balanced", "Best quality"});
    /**
     * Item 0 is the automatic choice; later items are encoder labels, turned back into ids in
     * apply by matching labels.
     */
    private final JComboBox<String> encoder = new JComboBox<>();
    /**
     * Index maps to "auto", "h264" and "hevc" in apply and load, so the item order must not
     * change.
     */
    private final JComboBox<String> codec = new JComboBox<>(
            new String[]{"Auto (smallest that's fast)", "H.264 (plays everywhere)",
                    "HEVC (\u224840% smaller)"});
    /**
     * Text is set by updateDataRate; the single space keeps the label's height before the first
     * estimate.
     */
    private final JLabel dataRate = Theme.label(" ", 12, false, Theme.DIM);

    /** Bitrate choices in Mbit/s; 0 keeps the default. */
    private static final double[] REPLAY_RATES = {0, 4, 6, 8, 12, 16, 25, 40, 60};
    /**
     * Index-aligned with the recordRate items; entry 0 means the replay rate is reused.
     */
    private static final double[] RECORD_RATES = {0, 6, 8, 12, 16, 25, 40, 60, 80};
    /**
     * Items come from the rate array itself, so selected index i always corresponds to
     * REPLAY_RATES[i].
     */
    private final JComboBox<String> replayRate = new JComboBox<>(rates(REPLAY_RATES, "Automatic (from quality)"));
    private final JComboBox<String> recordRate = new JComboBox<>(rates(RECORD_RATES, "Same as instant replay"));

    /**
     * Builds one label per rate, with the megabytes per minute as rate times 60 seconds over 8
     * bits; 8 gives "8 Mbit/s  (≈60 MB/min)" and 25 gives 187.5, rounded to 188.
     */
    private static String[] rates(double[] r, String zero) {
        String[] out = new String[r.length];
        for (int i = 0; i < r.length; i++) {
            // A zero entry gets the caller's wording in place of a rate, since it means no fixed
            // bitrate.
            out[i] = r[i] == 0 ? zero
                    : (int) r[i] + " Mbit/s  (\u2248" + Math.round(r[i] * 60 / 8) + " MB/min)";
        }
        return out;
    }
    private final JCheckBox cursor = new JCheckBox("Capture mouse cursor");

    // audio
    private final JCheckBox sysAudio = new JCheckBox("Record game / desktop audio");
    /**
     * Item 0 is "Default"; the rest are device names, mapped to ids through devices by deviceId.
     */
    private final JComboBox<String> sysDevice = new JComboBox<>();
    private final JCheckBox mic = new JCheckBox("Record microphone");
    private final JComboBox<String> micDevice = new JComboBox<>();
    /**
     * Range 0 to 200 with 100 in the middle; stored divided by 100, so the setting runs from 0.0
     * to 2.0.
     */
    private final JSlider micVol = new JSlider(0, 200, 100);
    private final JCheckBox voice = new JCheckBox("Record voice chat on its own track");
    /**
     * Item 0 is a "Choose a device" placeholder, which deviceId turns into an empty id.
     */
    private final JComboBox<String> voiceDevice = new JComboBox<>();

    // replay
    private final JComboBox<String> replayLen = new JComboBox<>(
            new String[]{"15 seconds", "30 seconds", "1 minute", "2 minutes", "5 minutes", "10 minutes"});
    /**
     * Seconds for each replayLen item, in the same order; replayLen reads and writes the
     * replaySeconds setting through this array.
     */
    private static final int[] REPLAY_LENS = {15, 30, 60, 120, 300, 600};

    /**
     * Added to the hero rather than to a card; its listener is attached in wire after the saved
     * value is selected.
     */
    private final JComboBox<String> postRoll = new JComboBox<>(
            new String[]{"+0 s after", "+3 s after", "+5 s after", "+10 s after"});
    /**
     * Seconds for each postRoll item, in the same order.
     */
    private static final int[] POST_ROLLS = {0, 3, 5, 10};

    /**
     * Shared by two messages: the window-capture notice from updateEnabled and the desktop-audio
     * notice from loadDevices; updateEnabled clears only its own.
     */
    private final JLabel warn = Theme.label(" ", 12, false, Theme.GOLD);
    /**
     * Emptied and refilled by refreshRecent whenever the library changes.
     */
    private final JPanel recent = new JPanel();

    /**
     * One-shot delay before restarting the engine after a settings change.
     */
    private final Timer restartLater;
    /**
     * Raised while controls are filled from code, so the apply step ignores the action events
     * those changes fire.
     */
    private boolean loading;
    /**
     * Device display name to device id; empty until loadDevices finishes, so selectDevice and
     * deviceId see no devices before then.
     */
    private Map<String, String> devices = Map.of();

    public RecordPanel(App app) {
        super(new BorderLayout());
        this.app = app;
        this.hero = new Hero();
        setBackground(Theme.PANEL);

        // Each apply call restarts this 700 ms timer, so a burst of changes yields one restart 700
        // ms after the last; the restart runs on its own thread to keep the event thread free, and
        // its failure is reported through notify.
        restartLater = new Timer(700, e -> new Thread(() -> {
            try { app.engine.restart(); } catch (Exception ex) {
                app.notify("Capture restart failed", ex.getMessage(), true);
            }
        }, "capture-restart").start());
        restartLater.setRepeats(false);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Theme.PANEL);
        Theme.pad(body, 22, 26, 30, 26);

        JLabel title = Theme.label("Record", 26, true, Theme.TEXT);
        title.setAlignmentX(LEFT_ALIGNMENT);
        body.add(title);
        body.add(Box.createVerticalStrut(16));

        hero.setAlignmentX(LEFT_ALIGNMENT);
        body.add(hero);

        warn.setAlignmentX(LEFT_ALIGNMENT);
        Theme.pad(warn, 10, 2, 0, 0);
        body.add(warn);

        // Two equal columns: video on the left, audio plus recent captures stacked on the right
        // with glue at the bottom.
        JPanel cols = new JPanel(new GridLayout(1, 2, 22, 0));
        cols.setOpaque(false);
        cols.setAlignmentX(LEFT_ALIGNMENT);
        cols.add(videoCard());
        JPanel right = new JPanel();
        right.setOpaque(false);
        right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
        right.add(audioCard());
        right.add(Box.createVerticalStrut(18));
        right.add(recentCard());
        right.add(Box.createVerticalGlue());
        cols.add(right);
        body.add(Box.createVerticalStrut(18));
        body.add(cols);

        // The whole body scrolls as one; a unit increment of 20 speeds up wheel scrolling compared
        // with the default.
        JScrollPane sp = new JScrollPane(body);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        add(sp, BorderLayout.CENTER);

        // load runs before wire, so filling the controls here fires no listeners yet; later
        // code-driven fills rely on the loading flag.
        load();
        wire();
        // Status callbacks are handed to the event thread with invokeLater before repainting the
        // hero.
        app.engine.onStatus(s -> SwingUtilities.invokeLater(hero::repaint));
        // Library changes rebuild the recent list on the event thread.
        app.library.onChange(() -> SwingUtilities.invokeLater(this::refreshRecent));
        // Device lookup runs off the event thread; the device combos stay empty until it posts its
        // results back.
        new Thread(this::loadDevices, "audio-devices").start();
        refreshRecent();
    }

    /**
     * Integer spinner stepping by 1 with a fixed 80 by 30 preferred size.
     */
    private static JSpinner spin(int v, int min, int max) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, 1));
        s.setPreferredSize(new Dimension(80, 30));
        return s;
    }

    // --- card layout ---------------------------------------------------------

    static JPanel card(String title) {
        // Paints a rounded card colour itself; setOpaque(false) stops Swing painting a square
        // background behind the rounded corners.
        JPanel c = new JPanel(new GridBagLayout()) {
            @Override protected void paintComponent(Graphics gr) {
                Graphics2D g = (Graphics2D) gr.create();
                Theme.hq(g);
                g.setColor(Theme.CARD);
                g.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 16, 16));
                g.dispose();
            }
        };
        c.setOpaque(false);
        Theme.pad(c, 16, 18, 18, 18);
        c.setAlignmentX(LEFT_ALIGNMENT);
        // The title takes row 0 across both columns, which is why each card builder resets row to
        // 1.
        GridBagConstraints g = gbc(0);
        g.gridwidth = 2;
        c.add(Theme.label(title, 15, true, Theme.TEXT), g);
        return c;
    }

    /**
     * Next free grid row in the card being built; shared by line, full and end, so card builders
     * must run one after another and each must reset it to 1.
     */
    private int row = 1;

    /**
     * Shared defaults for a grid cell: left-anchored, filled horizontally, with 6 px above and
     * below.
     */
    private static GridBagConstraints gbc(int y) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = y;
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(6, 0, 6, 0);
        return g;
    }

    /**
     * Places a label in column 0 with no extra width and a 14 px gap, and the control in column 1
     * taking all extra width; row is incremented only on the second call, so both share one row.
     */
    private void line(JPanel card, String label, JComponent c) {
        GridBagConstraints a = gbc(row);
        a.gridx = 0;
        a.weightx = 0;
        a.insets = new Insets(6, 0, 6, 14);
        card.add(Theme.label(label, 13, false, Theme.DIM), a);
        GridBagConstraints b = gbc(row++);
        b.gridx = 1;
        b.weightx = 1;
        card.add(c, b);
    }

    /**
     * Spans both columns for controls that need no label, such as checkboxes and notes.
     */
    private void full(JPanel card, JComponent c) {
        GridBagConstraints a = gbc(row++);
        a.gridx = 0;
        a.gridwidth = 2;
        a.weightx = 1;
        card.add(c, a);
    }

    /**
     * Vertical glue with weighty 1 soaks up spare height, so rows stay at the top when the grid
     * layout makes a card taller than its content.
     */
    private void end(JPanel card) {
        GridBagConstraints a = gbc(row++);
        a.gridx = 0;
        a.gridwidth = 2;
        a.weighty = 1;
        card.add(Box.createVerticalGlue(), a);
    }

    private JPanel videoCard() {
        row = 1;
        JPanel c = card("Video");
        line(c, "Capture", source);
        line(c, "Monitor", monitor);
        // A look-and-feel client property; it shows hint text only under a look and feel that
        // reads it.
        window.putClientProperty("JTextField.placeholderText", "Part of the window title, e.g. Minecraft");
        line(c, "Window", window);
        JPanel region = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        region.setOpaque(false);
        region.add(Theme.label("x", 12, false, Theme.FAINT));
        region.add(rx);
        region.add(Theme.label("y", 12, false, Theme.FAINT));
        region.add(ry);
        region.add(Theme.label("w", 12, false, Theme.FAINT));
        region.add(rw);
        region.add(Theme.label("h", 12, false, Theme.FAINT));
        region.add(rh);
        line(c, "Region", region);
        line(c, "Frame rate", fps);
        line(c, "Resolution", res);
        line(c, "Quality", quality);
        line(c, "Codec", codec);
        line(c, "Encoder", encoder);
        line(c, "Replay bitrate", replayRate);
        recordRate.setToolTipText("A different bitrate for full recordings runs a second encode while recording");
        line(c, "Recording bitrate", recordRate);
        line(c, "Data use", dataRate);
        cursor.setOpaque(false);
        full(c, cursor);
        // The fixed body width in the HTML makes the label wrap instead of widening the card.
        JLabel note = Theme.label(
                "<html><body style='width:330px'>Replays cost nothing until you save: the buffer is already encoded, so saving is instant. "
                        + "A GPU encoder keeps your FPS up while you play.</body></html>",
                11.5f, false, Theme.FAINT);
        full(c, note);
        end(c);
        return c;
    }

    private JPanel audioCard() {
        row = 1;
        JPanel c = card("Audio");
        sysAudio.setOpaque(false);
        full(c, sysAudio);
        line(c, "Device", sysDevice);
        mic.setOpaque(false);
        full(c, mic);
        line(c, "Device", micDevice);
        micVol.setOpaque(false);
        line(c, "Mic volume", micVol);
        voice.setOpaque(false);
        voice.setToolTipText("Set your chat app's output to a virtual cable (e.g. VB-Cable) and pick it here, "
                + "so friends' voices can be muted per clip");
        full(c, voice);
        line(c, "Device", voiceDevice);
        end(c);
        return c;
    }

    private JPanel recentCard() {
        row = 1;
        JPanel c = card("Latest captures");
        recent.setOpaque(false);
        recent.setLayout(new BoxLayout(recent, BoxLayout.Y_AXIS));
        full(c, recent);
        end(c);
        return c;
    }

    /**
     * Rebuilds the list from scratch on each library change.
     */
    private void refreshRecent() {
        recent.removeAll();
        // Up to five of the newest replays and recordings.
        List<Clip> list = app.library.query("", "all", null, "newest");
        int n = 0;
        for (Clip c : list) {
            // Only replays and recordings are listed; other kinds are skipped and do not count
            // toward the five.
            if (c.kind != Clip.Kind.REPLAY && c.kind != Clip.Kind.RECORDING) continue;
            // n is checked before it is incremented: clips one to five see 0 to 4 and are added,
            // and the sixth sees 5 and ends the loop.
            if (n++ >= 5) break;
            // The title is escaped because the button text is HTML; the kind chooses a clock or
            // record icon and its colour.
            JButton b = new JButton("<html><b>" + esc(c.title) + "</b>&nbsp;&nbsp;<span style='color:#9B9BA6'>"
                    + Theme.time(c.duration) + " · " + Theme.ago(c.created) + "</span></html>",
                    Theme.icon(c.kind == Clip.Kind.REPLAY ? Theme.Glyph.CLOCK : Theme.Glyph.RECORD, 16,
                            c.kind == Clip.Kind.REPLAY ? Theme.TEXT : Theme.RED));
            b.putClientProperty("JButton.buttonType", "toolBarButton");
            b.setHorizontalAlignment(SwingConstants.LEFT);
            b.setFocusable(false);
            b.setAlignmentX(LEFT_ALIGNMENT);
            b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            // Each button captures its own clip, so clicking opens that clip in the editor.
            b.addActionListener(e -> app.openEditor.accept(c));
            recent.add(b);
        }
        // With no eligible clip the list shows a hint naming the save hotkey instead.
        if (n == 0) {
            recent.add(Theme.label("Nothing yet. Press " + app.settings.hotkeySaveClip + " to save a replay.",
                    12.5f, false, Theme.FAINT));
        }
        // Needed after removeAll and add so the box lays out and repaints the new buttons.
        recent.revalidate();
        recent.repaint();
    }

    /**
     * Replaces & first so the &lt; produced next is not turned into &amp;lt;; null titles become
     * empty.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
    }

    // --- state ----------------------------------------------------------------

    private void load() {
        loading = true;
        Settings s = app.settings;
        // Unknown source values fall back to "Entire screen".
        source.setSelectedIndex(switch (s.source) {
            case "window" -> 1;
            case "region" -> 2;
            default -> 0;
        });
        List<Rectangle> mons = CaptureSource.monitors();
        monitor.removeAllItems();
        for (int m = 0; m < mons.size(); m++) {
            monitor.addItem("Monitor " + (m + 1) + "  (" + mons.get(m).width + "×" + mons.get(m).height + ")");
        }
        // Clamps the saved index into the list: with two monitors a saved 5 becomes min(1, 5) = 1,
        // and a negative value becomes 0.
        monitor.setSelectedIndex(Math.max(0, Math.min(mons.size() - 1, s.monitor)));
        window.setText(s.windowTitle);
        rx.setValue(s.regionX);
        ry.setValue(s.regionY);
        rw.setValue(s.regionW);
        rh.setValue(s.regionH);
        // A saved frame rate not in the list leaves the current selection, because a non-editable
        // combo ignores items it does not contain.
        fps.setSelectedItem(String.valueOf(s.fps));
        // Unlisted heights select 1080p.
        res.setSelectedIndex(switch (s.resolution) {
            case 0 -> 0;
            case 2160 -> 1;
            case 1440 -> 2;
            case 1080 -> 3;
            case 720 -> 4;
            default -> 3;
        });
        quality.setSelectedIndex(s.quality - 1);
        // indexOf returns -1 for a bitrate not in the array; Math.max turns that into item 0, the
        // automatic choice.
        replayRate.setSelectedIndex(Math.max(0, indexOf(REPLAY_RATES, s.replayBitrateMbps)));
        recordRate.setSelectedIndex(Math.max(0, indexOf(RECORD_RATES, s.recordBitrateMbps)));
        codec.setSelectedIndex(switch (s.codec) {
            case "h264" -> 1;
            case "hevc" -> 2;
            default -> 0;
        });

        // Lists working H.264 encoders then working HEVC ones after the automatic item; without
        // ffmpeg only the automatic item remains.
        encoder.removeAllItems();
        encoder.addItem("Automatic (best available)");
        if (Ffmpeg.available()) {
            for (String e : Ffmpeg.workingEncoders("h264")) encoder.addItem(Ffmpeg.encoderLabel(e));
            for (String e : Ffmpeg.workingEncoders("hevc")) encoder.addItem(Ffmpeg.encoderLabel(e));
        }
        // Selection is by label; if the saved encoder is no longer listed, the first item added,
        // Automatic, stays selected.
        if (!s.encoder.isBlank()) encoder.setSelectedItem(Ffmpeg.encoderLabel(s.encoder));

        cursor.setSelected(s.captureCursor);
        sysAudio.setSelected(s.recordSystemAudio);
        mic.setSelected(s.recordMic);
        // A saved volume of 1.5 becomes slider value 150.
        micVol.setValue((int) Math.round(s.micVolume * 100));
        voice.setSelected(s.recordVoice);

        // Defaults to index 1, 30 seconds, when the saved length matches no preset.
        int lenIndex = 1;
        for (int k = 0; k < REPLAY_LENS.length; k++) {
            if (REPLAY_LENS[k] == s.replaySeconds) lenIndex = k;
        }
        replayLen.setSelectedIndex(lenIndex);

        // Cleared before updateEnabled, which works from the settings, not the controls.
        loading = false;
        updateEnabled();
    }

    /** Looks up the audio devices off the UI thread, then fills the device lists. */
    private void loadDevices() {
        // Both lookups run on the background thread; the results are final locals captured by the
        // event-thread task.
        Map<String, String> d = CaptureSource.audioDevices();
        String defSys = CaptureSource.defaultSystemAudio(), defMic = CaptureSource.defaultMic();
        SwingUtilities.invokeLater(() -> {
            // Set before the combos are refilled so selectDevice below resolves ids against the
            // new map.
            devices = d;
            // removeAllItems and addItem fire action events; without this flag apply would save
            // half-filled combos and overwrite the saved device ids.
            loading = true;
            sysDevice.removeAllItems();
            micDevice.removeAllItems();
            voiceDevice.removeAllItems();
            voiceDevice.addItem("Choose a device");
            // Item 0 of each list is a default entry, marked when no default device was found;
            // deviceId stores it as an empty id.
            sysDevice.addItem("Default" + (defSys == null ? " (none found)" : ""));
            micDevice.addItem("Default" + (defMic == null ? " (none found)" : ""));
            // Every device is offered in all three lists, in the map's key order.
            for (String name : d.keySet()) {
                sysDevice.addItem(name);
                micDevice.addItem(name);
                voiceDevice.addItem(name);
            }
            selectDevice(sysDevice, app.settings.systemAudioDevice);
            selectDevice(micDevice, app.settings.micDevice);
            selectDevice(voiceDevice, app.settings.voiceDevice);
            loading = false;
            // Warns only on the two platforms named, when desktop audio is on, no default device
            // was found and none was picked.
            if ((Ffmpeg.WINDOWS || Ffmpeg.MAC) && defSys == null && app.settings.systemAudioDevice.isBlank()
                    && app.settings.recordSystemAudio) {
                warn.setText(Ffmpeg.WINDOWS
                        ? "No desktop-audio device found. Enable \"Stereo Mix\" in Sound settings → Recording, "
                                + "or install VB-Cable, then pick it above."
                        : "No desktop-audio device found. Install BlackHole to record game audio, "
                                + "then pick it above.");
            }
        });
    }

    /**
     * Reverse lookup from a saved id to its display name; a blank id or one not in devices selects
     * item 0.
     */
    private void selectDevice(JComboBox<String> box, String id) {
        if (id == null || id.isBlank()) {
            box.setSelectedIndex(0);
            return;
        }
        for (Map.Entry<String, String> e : devices.entrySet()) {
            if (e.getValue().equals(id)) {
                box.setSelectedItem(e.getKey());
                return;
            }
        }
        box.setSelectedIndex(0);
    }

    /**
     * Item 0 or no selection gives ""; a name missing from devices also gives "".
     */
    private String deviceId(JComboBox<String> box) {
        Object sel = box.getSelectedItem();
        if (sel == null || box.getSelectedIndex() == 0) return "";
        return devices.getOrDefault(sel.toString(), "");
    }

    // --- wiring ----------------------------------------------------------------

    private void wire() {
        // Writes every control into the settings on each change, so a single edit also saves the
        // current state of all other controls.
        Runnable apply = () -> {
            if (loading) return;
            Settings s = app.settings;
            // These arrays follow the item order of their combos, so inserting an item means
            // updating both places.
            s.source = new String[]{"screen", "window", "region"}[source.getSelectedIndex()];
            s.monitor = Math.max(0, monitor.getSelectedIndex());
            s.windowTitle = window.getText().trim();
            s.regionX = (int) rx.getValue();
            s.regionY = (int) ry.getValue();
            s.regionW = (int) rw.getValue();
            s.regionH = (int) rh.getValue();
            s.fps = Integer.parseInt((String) fps.getSelectedItem());
            s.resolution = new int[]{0, 2160, 1440, 1080, 720}[res.getSelectedIndex()];
            s.quality = quality.getSelectedIndex() + 1;
            s.codec = new String[]{"auto", "h264", "hevc"}[codec.getSelectedIndex()];
            s.replayBitrateMbps = REPLAY_RATES[Math.max(0, replayRate.getSelectedIndex())];
            s.recordBitrateMbps = RECORD_RATES[Math.max(0, recordRate.getSelectedIndex())];

            // The encoder is reset first, so Automatic or a missing ffmpeg stores an empty id.
            s.encoder = "";
            if (encoder.getSelectedIndex() > 0 && Ffmpeg.available()) {
                // Recover the encoder id from the displayed label.
                for (String codecName : List.of("h264", "hevc")) {
                    for (String e : Ffmpeg.workingEncoders(codecName)) {
                        if (Ffmpeg.encoderLabel(e).equals(encoder.getSelectedItem())) {
                            s.encoder = e;
                            s.codec = codecName;
                        }
                    }
                }
            }

            s.captureCursor = cursor.isSelected();
            s.recordSystemAudio = sysAudio.isSelected();
            s.systemAudioDevice = deviceId(sysDevice);
            s.recordMic = mic.isSelected();
            s.micDevice = deviceId(micDevice);
            s.micVolume = micVol.getValue() / 100.0;
            s.recordVoice = voice.isSelected();
            s.voiceDevice = deviceId(voiceDevice);
            s.save();
            updateEnabled();
            // The engine is restarted only while live; otherwise the new settings just take effect
            // at the next start.
            if (app.engine.isLive()) restartLater.restart();
        };

        // Every combo routes to apply, including device combos, which is why loadDevices raises
        // loading while refilling them.
        for (JComboBox<?> b : List.of(source, monitor, fps, res, quality, codec, encoder,
                replayRate, recordRate, sysDevice, micDevice, voiceDevice)) {
            b.addActionListener(e -> apply.run());
        }
        for (JCheckBox b : List.of(cursor, sysAudio, mic, voice)) b.addActionListener(e -> apply.run());
        for (JSpinner sp : List.of(rx, ry, rw, rh)) sp.addChangeListener(e -> apply.run());
        // Applies only after the drag ends, so one drag causes a single save and restart.
        micVol.addChangeListener(e -> {
            if (!micVol.getValueIsAdjusting()) apply.run();
        });
        // Enter applies at once; focus loss covers leaving the field without pressing Enter.
        window.addActionListener(e -> apply.run());
        window.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                apply.run();
            }
        });

        // The saved post-roll is selected before the listener is attached, so this does not save;
        // an unknown value leaves the first item.
        for (int i = 0; i < POST_ROLLS.length; i++) if (POST_ROLLS[i] == app.settings.replayAfterSeconds) postRoll.setSelectedIndex(i);
        postRoll.setToolTipText("Keep capturing this long after you press the key, so the clip shows what happens next");
        // Writes only its own setting and does not restart the engine.
        postRoll.addActionListener(e -> {
            app.settings.replayAfterSeconds = POST_ROLLS[postRoll.getSelectedIndex()];
            app.settings.save();
        });

        // Kept outside apply: a new buffer length saves and refreshes the estimate and hero but
        // schedules no restart.
        replayLen.addActionListener(e -> {
            if (loading) return;
            app.settings.replaySeconds = REPLAY_LENS[replayLen.getSelectedIndex()];
            app.settings.save();
            updateDataRate();
            hero.repaint();
        });
    }

    /** Shows the estimated data use for the current settings. */
    private void updateDataRate() {
        // Without ffmpeg the label keeps its previous text.
        if (!Ffmpeg.available()) return;
        Settings s = app.settings;
        String enc = CaptureEngine.previewEncoder(s);
        var in = CaptureSource.build(s);
        // A zero replay bitrate falls back to the value from Ffmpeg.liveCapBits for the preview
        // encoder, quality, frame rate and output size.
        long video = s.replayBitrateMbps > 0 ? (long) (s.replayBitrateMbps * 1_000_000)
                : Ffmpeg.liveCapBits(enc, s.quality, s.fps, in.outW(), in.outH());
        // Each audio track adds 160 kbit/s.
        long bits = video + 160_000L * in.audioTracks();
        double mbMin = bits * 60 / 8e6;
        dataRate.setText(String.format(
                "<html>up to <b>%.0f MB</b> per minute (%dx%d, %s)<br>replay buffer: at most %.0f MB on disk</html>",
                mbMin, in.outW(), in.outH(), Ffmpeg.isHevc(enc) ? "HEVC" : "H.264",
                mbMin * (s.replaySeconds + 3) / 60));
    }

    /**
     * Exact double comparison works here because saved rates are copied from these same arrays.
     */
    private static int indexOf(double[] a, double v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /**
     * Reads the source from the settings, not the combo, so it reflects the last applied state.
     */
    private void updateEnabled() {
        updateDataRate();
        String s = app.settings.source;
        monitor.setEnabled(s.equals("screen"));
        window.setEnabled(s.equals("window"));
        for (JSpinner sp : List.of(rx, ry, rw, rh)) sp.setEnabled(s.equals("region"));
        // The window-capture notice is cleared only if it is the current text, so a desktop-audio
        // warning survives source changes.
        if (s.equals("window") && !Ffmpeg.WINDOWS) {
            warn.setText("Window capture is Windows-only; the whole monitor is captured instead.");
        } else if (warn.getText().startsWith("Window capture")) {
            warn.setText(" ");
        }
        sysDevice.setEnabled(sysAudio.isSelected());
        micDevice.setEnabled(mic.isSelected());
        micVol.setEnabled(mic.isSelected());
        voiceDevice.setEnabled(voice.isSelected());
    }

    // --- hero --------------------------------------------------------------------

    private final class Hero extends JPanel {
        /**
         * Button labels are left blank here and set on every paint from the current status.
         */
        final JButton replayToggle = Theme.button("", null, false);
        final JButton save = Theme.button("", Theme.icon(Theme.Glyph.CLOCK, 18, Color.WHITE), true);
        final JButton record = Theme.button("", Theme.icon(Theme.Glyph.RECORD, 16, Theme.RED), false);
        final JButton marker = Theme.button("Marker", Theme.icon(Theme.Glyph.BOOKMARK, 16, Theme.GOLD), false);

        Hero() {
            // No layout manager; doLayout positions each child by hand.
            setLayout(null);
            setOpaque(false);
            setPreferredSize(new Dimension(900, 172));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 172));

            // Asks for the opposite of the engine's current live state.
            replayToggle.addActionListener(e -> app.toggleReplay(!app.engine.isLive()));
            save.addActionListener(e -> app.saveClip(0, null, null, null));
            record.addActionListener(e -> app.toggleRecording());
            marker.addActionListener(e -> app.marker());
            marker.setToolTipText("Bookmark this moment (" + app.settings.hotkeyMarker + ")");
            replayLen.setToolTipText("How much the replay buffer keeps");

            add(replayToggle);
            add(save);
            add(record);
            add(marker);
            add(replayLen);
            add(postRoll);
            // Repaints four times a second to animate the pulse and update the timer, buffer bar
            // and button labels.
            new Timer(250, e -> repaint()).start();
        }

        /**
         * Left controls sit at fixed x positions; the action buttons are placed right to left from
         * 24 px inside the edge with 10 px gaps: at width 1100 the marker sits at 966, record at
         * 780 and save at 554.
         */
        @Override
        public void doLayout() {
            int w = getWidth();
            replayLen.setBounds(24, 116, 130, 34);
            postRoll.setBounds(160, 116, 124, 34);
            replayToggle.setBounds(290, 116, 110, 34);
            int bx = w - 24;
            marker.setBounds(bx -= 110, 112, 110, 40);
            record.setBounds(bx -= 186, 112, 176, 40);
            save.setBounds(bx -= 226, 112, 216, 40);
        }

        @Override
        protected void paintComponent(Graphics gr) {
            Graphics2D g = (Graphics2D) gr.create();
            Theme.hq(g);
            CaptureEngine.Status st = app.status;
            int w = getWidth(), h = getHeight();

            g.setColor(Theme.CARD);
            g.fill(new RoundRectangle2D.Double(0, 0, w, h, 18, 18));

            // At most one of these flags is true, since each compares the same state.
            boolean live = st.state() == CaptureEngine.State.LIVE;
            boolean starting = st.state() == CaptureEngine.State.STARTING;
            boolean err = st.state() == CaptureEngine.State.ERROR;
            long t = System.currentTimeMillis();

            // pulsing status dot
            Color dot = err ? Theme.GOLD
                    : live ? (st.recording() ? Theme.RED : Theme.OK)
                    : starting ? Theme.GOLD : Theme.FAINT;
            // Alpha swings from 0 to 60 on a sine of the clock, one cycle about every 1.9 seconds.
            float pulse = (float) (0.5 + 0.5 * Math.sin(t / 300.0));
            // The halo is drawn only while live or recording; the solid dot is drawn in every
            // state.
            if (live || st.recording()) {
                g.setColor(new Color(dot.getRed(), dot.getGreen(), dot.getBlue(), (int) (60 * pulse)));
                g.fillOval(18, 20, 28, 28);
            }
            g.setColor(dot);
            g.fillOval(25, 27, 14, 14);

            g.setFont(Theme.interBold.deriveFont(20f));
            g.setColor(Theme.TEXT);
            // A running recording takes priority in the headline, then live, starting, error and
            // finally off.
            String head = st.recording() ? "Recording  " + Theme.time(st.recordingSeconds())
                    : live ? "Instant replay is on"
                    : starting ? "Starting capture…"
                    : err ? "Capture stopped"
                    : "Instant replay is off";
            g.drawString(head, 56, 42);

            g.setFont(Theme.inter.deriveFont(13f));
            g.setColor(Theme.DIM);
            String sub;
            // A missing ffmpeg takes priority over every state, then an error shows the engine
            // message, then the live hint, with or without a detected game.
            if (!Ffmpeg.available()) {
                sub = "ffmpeg wasn't found. Put ffmpeg next to Evade Clips, add it to PATH, or set it in Settings.";
            } else if (err) {
                sub = st.message();
            } else if (live && app.currentGame != null) {
                sub = app.currentGame + " detected  ·  " + app.settings.hotkeySaveClip + " saves the last "
                        + label(app.settings.replaySeconds) + "  ·  " + app.settings.hotkeyRecord + " to "
                        + (st.recording() ? "stop" : "start") + " recording";
            } else if (live) {
                sub = "Press " + app.settings.hotkeySaveClip + " to save the last " + label(app.settings.replaySeconds)
                        + "  ·  " + app.settings.hotkeyRecord + " to " + (st.recording() ? "stop" : "start")
                        + " recording  ·  " + app.settings.hotkeyMarker + " for a marker"
                        + (st.encoder().isEmpty() ? "" : "  ·  " + Ffmpeg.encoderLabel(st.encoder()));
            } else if (app.settings.autoReplayForGames) {
                sub = "Waiting for a game. Instant replay turns on by itself when one starts, or turn it on now.";
            } else {
                sub = "Turn it on to keep the last " + label(app.settings.replaySeconds)
                        + " ready to save at any moment.";
            }
            // Shortened to fit between the 56 px text start and 24 px before the right edge.
            g.drawString(LibraryPanel.ellipsize(g, sub, w - 80), 56, 64);

            // buffer fill bar
            double frac = Math.min(1.0, st.bufferedSeconds() / Math.max(1, app.settings.replaySeconds));
            int mx = 24, my = 84, mw = w - 48;
            g.setColor(Theme.CARD_HI);
            g.fill(new RoundRectangle2D.Double(mx, my, mw, 8, 8, 8));
            if (live) {
                g.setColor(st.recording() ? Theme.RED : Theme.OK);
                // At least 8 px wide so the rounded fill still shows when little is buffered.
                g.fill(new RoundRectangle2D.Double(mx, my, Math.max(8, mw * frac), 8, 8, 8));
            }
            g.setFont(Theme.inter.deriveFont(11.5f));
            g.setColor(Theme.FAINT);
            String buf = live ? Math.round(st.bufferedSeconds()) + " s buffered" : "";
            // Right-aligned to the bar's end by subtracting the text width; the empty string draws
            // nothing when not live.
            g.drawString(buf, mx + mw - g.getFontMetrics().stringWidth(buf), my + 24);
            g.dispose();

            // The toggle reads "Turn off" while starting as well, so a pending start can be
            // cancelled.
            replayToggle.setText(live || starting ? "Turn off" : "Turn on");
            save.setText("Save last " + label(app.settings.replaySeconds));
            save.setEnabled(live);
            record.setText(st.recording() ? "Stop  " + Theme.time(st.recordingSeconds()) : "Start recording");
            record.setIcon(Theme.icon(st.recording() ? Theme.Glyph.STOP : Theme.Glyph.RECORD, 16, Theme.RED));
            record.setEnabled(Ffmpeg.available());
            marker.setEnabled(live);
        }
    }

    /**
     * Whole minutes by integer division: 45 gives "45 s", while 90 gives "1 min".
     */
    static String label(int secs) {
        return secs < 60 ? secs + " s" : (secs / 60) + " min";
    }
}
