/*
 * Builds an App on a temporary app folder and clips folder, encodes a 4-second test clip with
 * ffmpeg and adds it to the library, then opens it in EditorPanel on the Swing thread. Clicking
 * Mute and at once leaving with open(null) must still store the edit on the library entry.
 */
package net.privirex.clips.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.privirex.clips.core.Clip;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;

/** The editor on a clip in a temporary library; needs DISPLAY. */
class EditorPanelTest {

    @Test
    void theLastEditIsSavedOnLeaving() throws Exception {
        Path dir = Files.createTempDirectory(Path.of("target"), "editor");
        Settings.overrideAppDir(dir.resolve("app"));
        Settings s = Settings.load();
        s.clipsFolder = dir.resolve("clips").toString();
        s.playSound = false;
        App app = new App(s);
        Path file = Files.createDirectories(dir.resolve("clips")).resolve("fight.mp4");
        Ffmpeg.run(List.of("-f", "lavfi", "-i", "testsrc2=s=320x180:r=30:d=4", "-f", "lavfi", "-i",
                "sine=d=4", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", file.toString()));
        Clip clip = app.library.addNew(file, Clip.Kind.IMPORT, "Fight", "", null, null);

        Theme.install();
        // A one-slot array lets the lambda hand the panel out, since locals captured by a lambda
        // must be effectively final.
        EditorPanel[] editor = new EditorPanel[1];
        // invokeAndWait runs the whole sequence on the event dispatch thread and blocks until it
        // is done, so the click and both open calls happen in order.
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new EditorPanel(app);
            editor[0].open(clip);
            // an edit just before going back to the library
            ((AbstractButton) find(editor[0], c -> c instanceof AbstractButton b && "Mute".equals(b.getText()))).doClick();
            // open(null) leaves the editor, the moment at which the last edit must be kept.
            editor[0].open(null);
        });
        // The save may finish after invokeAndWait returns, so the check waits 800 ms.
        Thread.sleep(800);
        var saved = app.library.get(clip.id).edit;
        assertTrue(saved != null && saved.mute, "the last edit was saved");
    }

    /**
     * Depth-first walk through nested containers: a component is tested before its children, and
     * the first match is returned, or null.
     */
    private static Component find(Container in, Predicate<Component> match) {
        for (Component c : in.getComponents()) {
            if (match.test(c)) return c;
            Component inside = c instanceof Container k ? find(k, match) : null;
            if (inside != null) return inside;
        }
        return null;
    }
}
