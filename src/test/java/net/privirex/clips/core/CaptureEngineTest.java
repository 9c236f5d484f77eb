package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CaptureEngineTest {

    @Test
    void recordingKeepsFilmingThroughACaptureRestart() throws Exception {
        // Under target/: the library's thumbnail threads may still write after the test.
        Path dir = Files.createTempDirectory(Path.of("target"), "capture");
        Settings s = new Settings();
        s.clipsFolder = dir.resolve("clips").toString();
        s.source = "test";
        s.fps = 30;
        s.resolution = 720;
        s.replaySeconds = 10;
        Library lib = new Library(s);
        CaptureEngine engine = new CaptureEngine(s, lib);
        engine.start();
        try {
            // a restart comes only after 5 s of capture; over 10 s of it the remux joins both runs' timestamps
            Thread.sleep(9000);
            assertTrue(engine.isLive());
            engine.startRecording(null);
            Thread.sleep(3000);
            // the capture ffmpeg dies; the engine starts it again
            ProcessHandle.current().descendants()
                    .filter(p -> p.info().commandLine().orElse("").contains("segments.csv"))
                    .forEach(ProcessHandle::destroyForcibly);
            Thread.sleep(7000);
            Clip rec = engine.stopRecording();
            assertTrue(rec.duration > 7, "footage after the restart is in the recording: " + rec.duration + " s");
        } finally {
            engine.shutdown();
        }
    }
}
