/*
 * Checks the single-instance handoff: ClipsApp.alreadyRunning reports false while nothing listens
 * on a port, and once a ControlServer listens there it reports true and the server's handler
 * receives an open request.
 */
package net.privirex.clips;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.privirex.clips.core.ControlServer;

/** One instance at a time: a second start hands off to the first over the control API. */
class ClipsAppTest {

    @Test
    void secondStartAsksTheRunningAppToOpenItsWindow() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes right away so the
        // ControlServer can take that port.
        try (var s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertFalse(ClipsApp.alreadyRunning(port, false), "nothing listens yet");

        var opened = new CountDownLatch(1);
        var server = new ControlServer();
        server.start(port, new ControlServer.Handler() {
            public Map<String, Object> status() { return Map.of("app", "Evade Clips"); }
            public Map<String, Object> clip(int s, int a, String t, String g, String tag) { return Map.of(); }
            public Map<String, Object> record(String action, String game) { return Map.of(); }
            public void marker() {}
            // Only open matters here; the latch carries the request from the server's thread back
            // to the test thread.
            @Override public boolean open(String clip) { opened.countDown(); return true; }
        });
        try {
            assertTrue(ClipsApp.alreadyRunning(port, false));
            // A 2 s wait means the open request may arrive after alreadyRunning has already
            // returned.
            assertTrue(opened.await(2, TimeUnit.SECONDS), "the running app was asked to open its window");
        } finally {
            server.stop();
        }
    }
}
