/*
 * Builds SettingsPanel on an App with a temporary app folder, changes controls found by row label
 * or button text, and reads settings.json back with Settings.load to confirm that each change was
 * saved. It then points user.home at a temporary folder whose library list names a second games
 * folder, and checks that the config button writes a file holding the control port and gsiToken
 * into that folder's cfg directory.
 */
package net.privirex.clips.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.privirex.clips.core.Settings;

/** The Settings page, on an app whose app folder is a temporary one; needs DISPLAY. */
class SettingsPanelTest {

    @Test
    void changesReachSettingsJsonAndTheCs2ButtonInstallsItsConfig(@TempDir Path dir) throws Exception {
        Settings.overrideAppDir(dir.resolve("app"));
        Settings s = Settings.load();
        s.clipsFolder = dir.resolve("clips").toString();
        Theme.install();
        SettingsPanel page = new SettingsPanel(new App(s));

        JTextField text = (JTextField) find(page, "Text");
        text.setText("@me");
        // postActionEvent fires the field's action listeners, as pressing Enter does.
        text.postActionEvent();
        ((JSpinner) find(page, "Storage limit (GB)")).setValue(0.0);
        page.addWatchFolder(dir.resolve("ps5"));
        // A fresh load from disk shows the changes reached the file, not only the in-memory
        // Settings.
        Settings saved = Settings.load();
        assertEquals("@me", saved.watermarkText);
        assertEquals(0, saved.storageLimitGb);
        assertEquals(List.of(dir.resolve("ps5").toString()), saved.watchFolders);

        // A second Steam library, listed in the main install's libraryfolders.vdf.
        String home = System.getProperty("user.home");
        Path steam = dir.resolve(".steam/steam/steamapps"), lib = dir.resolve("games");
        Path cfg = Files.createDirectories(lib.resolve("steamapps/common/Counter-Strike Global Offensive/game/csgo/cfg"));
        Files.createDirectories(steam);
        // The library list names lib, so the game's cfg folder exists only under it and not under
        // the main install.
        Files.writeString(steam.resolve("libraryfolders.vdf"), "\"0\" { \"path\" \"" + lib + "\" }");
        // user.home is swapped so the panel looks for the install under dir; the finally restores
        // it even when the click throws.
        System.setProperty("user.home", dir.toString());
        try {
            ((AbstractButton) find(page, "Install CS2 config")).doClick();
        } finally {
            System.setProperty("user.home", home);
        }
        String written = Files.readString(cfg.resolve("gamestate_integration_evadeclips.cfg"));
        // The written config must point at this app's control port and /gsi/cs2 path and carry its
        // token.
        assertTrue(written.contains(":" + s.controlPort + "/gsi/cs2") && written.contains(s.gsiToken));
    }

    /** The control on a row with this label, or the button with this text. */
    private static Component find(Container in, String name) {
        // Depth-first; returns the first component whose name equals the label, or the first
        // button with that text, else null.
        for (Component c : in.getComponents()) {
            if (name.equals(c.getName()) || c instanceof AbstractButton b && name.equals(b.getText())) return c;
            Component inside = c instanceof Container k ? find(k, name) : null;
            if (inside != null) return inside;
        }
        return null;
    }
}
