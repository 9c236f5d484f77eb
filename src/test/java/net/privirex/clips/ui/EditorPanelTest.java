package net.privirex.clips.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.privirex.clips.core.Clip;
import net.privirex.clips.core.EditSpec;
import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;

/** The editor's undo steps and saves, on a clip in a temporary library; needs DISPLAY. */
class EditorPanelTest {

    @Test
    void eachChangeIsOneUndoStepAndTheLastEditIsSavedOnLeaving() throws Exception {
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
        clip.edit = EditSpec.whole(clip.duration);
        EditSpec.Overlay facecam = new EditSpec.Overlay();
        facecam.file = file.toString();
        clip.edit.overlays.add(facecam);

        Theme.install();
        EditorPanel[] editor = new EditorPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new EditorPanel(app);
            editor[0].open(clip);
            AbstractButton undo = (AbstractButton) find(editor[0], c -> c instanceof AbstractButton b
                    && "Undo (Ctrl+Z)".equals(b.getToolTipText()));

            JComboBox<?> titleShown = (JComboBox<?>) row(editor[0], "Show");
            titleShown.setSelectedIndex(3);
            undo.doClick();
            assertEquals(1, titleShown.getSelectedIndex(), "undo brings back how long the title shows");

            // dragging the overlay's size is one step
            ((JList<?>) find(editor[0], c -> c instanceof JList)).setSelectedIndex(0);
            JSlider size = (JSlider) row(editor[0], "Size");
            size.setValueIsAdjusting(true);
            size.setValue(40);
            size.setValue(50);
            size.setValueIsAdjusting(false);
            undo.doClick();
            assertEquals(30, size.getValue(), "one undo takes back the whole drag");

            // an edit just before going back to the library
            ((AbstractButton) find(editor[0], c -> c instanceof AbstractButton b && "Mute".equals(b.getText()))).doClick();
            editor[0].open(null);
        });
        Thread.sleep(800);
        assertTrue(app.library.get(clip.id).edit.mute, "the last edit was saved");
    }

    private static Component find(Container in, Predicate<Component> match) {
        for (Component c : in.getComponents()) {
            if (match.test(c)) return c;
            Component inside = c instanceof Container k ? find(k, match) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    /** The control on the inspector row with this label. */
    private static Component row(Container in, String label) {
        Container r = (Container) find(in, c -> c instanceof Container k && k.getLayout() instanceof BorderLayout
                && ((BorderLayout) k.getLayout()).getLayoutComponent(BorderLayout.WEST) instanceof JLabel l
                && label.equals(l.getText()));
        return ((BorderLayout) r.getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }
}
