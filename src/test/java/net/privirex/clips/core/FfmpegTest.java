/*
 * Checks that Ffmpeg.workingEncoders skips a listed hardware encoder whose test run hangs, instead
 * of waiting on it, and still returns the encoder whose test does not hang.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegTest {

    @Test
    void aHardwareEncoderWhoseTestHangsIsSkipped(@TempDir Path dir) throws Exception {
        // an ffmpeg that lists an NVENC encoder whose test run never ends
        Path fake = dir.resolve("ffmpeg");
        // The script prints two encoder lines for any -encoders query and sleeps 60 s on every
        // other call, so the call can only finish inside the 30 s limit if the hung encoder test
        // is cut short.
        Files.writeString(fake, "#!/bin/sh\ncase \"$*\" in\n"
                + "  *-encoders*) echo ' V....D h264_nvenc  NVIDIA NVENC'; echo ' V....D libx264  x264' ;;\n"
                + "  *) exec sleep 60 ;;\nesac\n");
        Files.setPosixFilePermissions(fake, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Pointing Ffmpeg at dir makes it run this script as ffmpeg; the finally block resets it
        // so later tests are not affected.
        Ffmpeg.configure(dir.toString());
        try {
            assertEquals(List.of("libx264"),
                    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Ffmpeg.workingEncoders("h264")));
        } finally {
            Ffmpeg.configure("");
        }
    }
}
