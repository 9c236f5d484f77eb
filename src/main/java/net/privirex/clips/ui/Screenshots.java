/*
 * Stages a demo library and writes four PNGs into out: library, record, editor and settings.
 * Settings put app data under out/appdata and read clips from the scratch dir (property
 * clips.shots.data, default build/selftest), with the test source, sound, toasts and control
 * server turned off. It rewrites the loaded clips' metadata, starts capture, opens a MainWindow
 * and switches pages with show or openEditor, sleeping between steps so painting and capture can
 * catch up. Each shot paints the content pane into an image on the event thread, and the app is
 * shut down in finally even if a step throws.
 */
package net.privirex.clips.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.privirex.clips.core.Clip;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;

/**
 * Generates screenshots from a scratch data dir: clips captured by the pipeline, an example edit
 * plus facecam overlay, then the Swing window painted straight to PNG.
 *
 * <p>Uses the test capture source.
 */
public final class Screenshots {

    private Screenshots() {}

    public static void run(Path out) throws Exception {
        Files.createDirectories(out);

        // App data is redirected into the output dir; clips come from the scratch data dir.
        Path data = Path.of(System.getProperty("clips.shots.data", "build/selftest"));
        Settings.overrideAppDir(out.resolve("appdata"));
        var settings = new Settings();
        settings.clipsFolder = data.resolve("clips").toAbsolutePath().toString();
        settings.source = "test";
        settings.fps = 30;
        settings.resolution = 720;
        settings.playSound = false;
        settings.showToast = false;
        settings.controlServer = false;
        settings.storageLimitGb = 0;
        settings.watermarkEnabled = true;
        settings.watermarkText = "@demohandle";

        App app = new App(settings);
        app.library.load();

        // Example library: curated names, tags, favorites.
        List<Clip> clips = app.library.query("", "all", null, "newest");
        // Each row holds a title and comma-separated tags applied by position in the query result;
        // an empty tag string adds nothing because blank parts are skipped.
        String[][] tagged = {
                {"1v3 clutch at mid", "clutch,1v3"},
                {"Crystal PvP final", "crystal"},
                {"Bridge fight", ""},
                {"Pearl escape", "movement"},
                {"Totem pop chain", "totem"},
                {"Montage draft", "montage"},
        };
        for (int i = 0; i < clips.size(); i++) {
            Clip clip = clips.get(i);
            if (i < tagged.length) {
                // Export clips keep their own title but still receive the row's tags.
                if (clip.kind != Clip.Kind.EXPORT) clip.title = tagged[i][0];
                clip.tags.clear();
                for (String t : tagged[i][1].split(","))
                    if (!t.isBlank()) clip.tags.add(t);
            }
            clip.favorite = (i == 0 || i == 3);
            clip.game = (i == 2) ? "Valorant" : "Minecraft";
            // Creation times step back 3,700,000 ms per index, so clip 2 is 7,400,000 ms older
            // than clip 0.
            clip.created = System.currentTimeMillis() - i * 3_700_000L;
        }
        app.library.save();

        try {
            // Capture: start the engine and wait until it's live.
            app.engine.start();
            long t0 = System.currentTimeMillis();
            while (!app.engine.isLive() && System.currentTimeMillis() - t0 < 15_000) Thread.sleep(100);
            Thread.sleep(4000);

            // One-element array lets the lambda run on the event thread hand the frame back to
            // this thread.
            final MainWindow[] frame = new MainWindow[1];
            SwingUtilities.invokeAndWait(() -> {
                frame[0] = new MainWindow(app);
                // Overrides the constructor's 1380x860 size so every image comes out the same
                // size.
                frame[0].setSize(1440, 900);
                frame[0].setVisible(true);
            });
            Thread.sleep(1500);
            shot(frame[0], out.resolve("library.png"));

            // Record screen while a recording is running.
            SwingUtilities.invokeAndWait(() -> frame[0].show("record"));
            // Recording starts after the Record page is shown, and the 2.5 s wait lets the REC
            // timer advance before the shot.
            app.engine.startRecording("Minecraft");
            Thread.sleep(2500);
            shot(frame[0], out.resolve("record.png"));
            app.engine.stopRecording();

            // Editor: splits, a removed section, slow-mo, vertical crop, overlay, markers.
            Clip replay = app.library.query("", "replays", null, "longest").get(0);
            EditSpec spec = EditSpec.whole(replay.duration);
            // For a 60 s replay these splits fall at 21, 33 and 48 s.
            spec.splitAt(replay.duration * 0.35);
            spec.splitAt(replay.duration * 0.55);
            spec.splitAt(replay.duration * 0.80);
            spec.segments.remove(1);                       // delete the second section
            spec.segments.get(1).speed = 0.5;              // slow-mo on what's left
            spec.aspect = "9:16";
            spec.cropX = 0.5;
            spec.titleText = "1v3 CLUTCH";
            // A small facecam overlay, top-right picture-in-picture.
            Path facecam = out.resolve("facecam.mp4");
            // Generates a 3-second 640x360 colour-bar test clip with ffmpeg's lavfi input,
            // matching the overlay length of 3 set below.
            Ffmpeg.run(List.of("-f", "lavfi", "-i", "smptehdbars=s=640x360:d=3",
                    "-c:v", "libx264", "-preset", "ultrafast", facecam.toString()));
            var ov = new EditSpec.Overlay();
            ov.file = facecam.toAbsolutePath().toString();
            ov.start = 0; ov.length = 3; ov.x = 0.82; ov.y = 0.20; ov.scale = 0.30;
            spec.overlays.add(ov);
            spec.titleSeconds = 0;
            replay.edit = spec;
            replay.markers.clear();
            replay.markers.add(replay.duration * 0.62);
            // Labels are keyed by Clip.key of the same time as the marker, so each label lines up
            // with its marker; for a 60 s replay that is 37.2 s and 7.2 s.
            replay.markerLabels.put(Clip.key(replay.duration * 0.62), "Triple kill");
            replay.markers.add(replay.duration * 0.12);
            replay.markerLabels.put(Clip.key(replay.duration * 0.12), "Kill Steve");
            app.library.save();
            // openEditor queues its own work with invokeLater, so the editor opens after this
            // returns; the sleep gives it time to load and paint.
            SwingUtilities.invokeAndWait(() -> app.openEditor.accept(replay));
            Thread.sleep(3500);
            shot(frame[0], out.resolve("editor.png"));

            SwingUtilities.invokeAndWait(() -> frame[0].show("settings"));
            Thread.sleep(800);
            shot(frame[0], out.resolve("settings.png"));
        } finally {
            app.shutdown();
        }
    }

    /**
     * Paints only the content pane, sidebar and pages without window decorations, sized to the
     * pane; the file is written after invokeAndWait returns, off the event thread.
     */
    private static void shot(MainWindow window, Path file) throws Exception {
        final BufferedImage[] img = new BufferedImage[1];
        SwingUtilities.invokeAndWait(() -> {
            var root = window.getContentPane();
            img[0] = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img[0].createGraphics();
            root.paint(g);
            g.dispose();
        });
        ImageIO.write(img[0], "png", file.toFile());
        System.out.println("wrote " + file);
    }
}
