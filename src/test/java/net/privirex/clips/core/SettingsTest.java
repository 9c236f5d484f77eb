/*
 * Round-trips Settings through settings.json in a temporary app folder; overrideAppDir must come
 * before load. Edited fields and the generated gsiToken must survive save and load, and a missing
 * or unparsable file must yield defaults.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void savedValuesComeBackAndTheGsiTokenIsKept(@TempDir Path dir) {
        Settings.overrideAppDir(dir);
        Settings s = Settings.load();
        String token = s.gsiToken;
        assertFalse(token.isBlank());
        s.hotkeySaveClip = "Ctrl+Shift+S";
        // A zero limit must be stored and read back as zero, not replaced by a default.
        s.storageLimitGb = 0;
        s.watchFolders.add("/media/usb");
        s.save();

        Settings again = Settings.load();
        assertEquals("Ctrl+Shift+S", again.hotkeySaveClip);
        assertEquals(0, again.storageLimitGb);
        assertEquals(List.of("/media/usb"), again.watchFolders);
        assertEquals(token, again.gsiToken);
    }

    @Test
    void missingOrBrokenFileGivesDefaults(@TempDir Path dir) throws Exception {
        Settings.overrideAppDir(dir);
        assertEquals(47990, Settings.load().controlPort);
        // Malformed JSON must not make load throw.
        Files.writeString(dir.resolve("settings.json"), "{ not json");
        Settings s = Settings.load();
        assertEquals("Alt+F10", s.hotkeySaveClip);
        assertEquals(30, s.replaySeconds);
    }
}
