/*
 * Binds three combos on a started Hotkeys and counts callback runs in an AtomicInteger; the test
 * is skipped when no DISPLAY is set. The calls go start, bind, press, clear, press again, and stop
 * in finally, so the key listener ends even when an assertion fails.
 */
package net.privirex.clips.core;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Presses real keys on the X display (Xvfb under CI) with xdotool. */
class HotkeysTest {

    @Test
    void boundComboRunsOnlyWithItsModifierAndNotAfterClear() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs an X display");
        Hotkeys keys = new Hotkeys();
        assertTrue(keys.start());
        try {
            AtomicInteger runs = new AtomicInteger();
            keys.bind("Alt+F10", runs::incrementAndGet);
            // An empty combo and an unknown key name must be ignored; had either fired, the count
            // would jump by 100.
            keys.bind("", () -> runs.addAndGet(100));
            keys.bind("Alt+NoSuchKey", () -> runs.addAndGet(100));
            Thread.sleep(300);
            press("alt+F10");
            // Polls up to 50 times at 100 ms and leaves as soon as the callback has run.
            for (int i = 0; i < 50 && runs.get() == 0; i++) Thread.sleep(100);
            assertEquals(1, runs.get());

            press("F10");
            // With no event to wait for, a fixed pause gives a wrongly fired callback time to show
            // up.
            Thread.sleep(800);
            assertEquals(1, runs.get(), "F10 without Alt");

            keys.clear();
            press("alt+F10");
            Thread.sleep(800);
            assertEquals(1, runs.get(), "after clear()");
        } finally {
            keys.stop();
        }
    }

    private static void press(String keys) throws Exception {
        assertEquals(0, new ProcessBuilder("xdotool", "key", keys).inheritIO().start().waitFor());
    }
}
