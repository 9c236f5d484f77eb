/*
 * Runs the app's jobs in a fixed order because the screenshot job renders from the clips the
 * selftest leaves in target/selftest. The selftest runs with a local share server so its share
 * checks run too. Each job must return exit code 0, and every rendered page must show real
 * content.
 */
package net.privirex.clips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.privirex.clips.core.CloudShareTest;
import net.privirex.clips.ui.Screenshots;
import net.privirex.clips.ui.Theme;

/** The --selftest, --screenshots and --sizetest jobs, as ClipsApp.main runs them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    static final Path SELFTEST = Path.of("target", "selftest");

    /** With the share-server stand-in running, so the share checks run too. */
    @Test @Order(1)
    void selftestPasses() throws Exception {
        // createDirectories returns the downloads folder, so getParent gives target/share-server,
        // the data folder the server is started over.
        Path data = Files.createDirectories(Path.of("target", "share-server", "downloads")).getParent();
        Files.writeString(data.resolve("downloads").resolve("EvadeClips-Setup.exe"), "installer");
        Process server = CloudShareTest.startStandIn(data);
        try {
            // The share URL goes in as a system property so SelfTest runs its share checks against
            // this local server.
            System.setProperty("clips.shareUrl", CloudShareTest.address(server));
            assertEquals(0, SelfTest.run(SELFTEST));
        } finally {
            server.destroy();
        }
    }

    /** Renders the four pages over the selftest's clips; needs DISPLAY. */
    @Test @Order(2)
    void screenshotsShowEveryPage() throws Exception {
        System.setProperty("clips.shots.data", SELFTEST.toString());
        Path out = Path.of("target", "screenshots");
        Theme.install();
        Screenshots.run(out);
        for (String page : new String[]{"library", "record", "editor", "settings"}) {
            BufferedImage img = ImageIO.read(out.resolve(page + ".png").toFile());
            Set<Integer> colors = new HashSet<>();
            // Sampling every 7th pixel each way and requiring more than 20 distinct colors tells a
            // rendered page from a blank or flat image.
            for (int y = 0; y < img.getHeight(); y += 7)
                for (int x = 0; x < img.getWidth(); x += 7) colors.add(img.getRGB(x, y));
            assertTrue(colors.size() > 20, page + ".png is blank");
        }
    }

    @Test @Order(3)
    void sizetestPasses() throws Exception {
        assertEquals(0, SizeTest.run(Path.of("target", "sizetest")));
    }
}
