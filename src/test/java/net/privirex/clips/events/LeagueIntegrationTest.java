/*
 * Starts the HTTPS feed server from stubs/league-client in a child JVM over a feed file, then
 * calls LeagueIntegration.poll as the app does. A death of the active player added after the first
 * answered poll must come back as a marker, and a kill by that player as exactly one saved clip
 * whose title names the victim. The feed file is rewritten whole each time, because the server
 * reads it anew on every request.
 */
package net.privirex.clips.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeagueIntegrationTest {

    @Test
    void killInTheLiveFeedBecomesAClip(@TempDir Path dir) throws Exception {
        Path feed = dir.resolve("allgamedata.json");
        String head = "{\"activePlayer\":{\"riotIdGameName\":\"Faker\",\"riotId\":\"Faker#KR1\"},\"events\":{\"Events\":[";
        StringBuilder events = new StringBuilder("{\"EventID\":0,\"EventName\":\"GameStart\"}");
        Files.writeString(feed, head + events + "]}}");
        // Launches the server with the same JDK that runs the test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process stub = new ProcessBuilder(java, "stubs/league-client/LeagueClient.java", feed.toString())
                .redirectErrorStream(true).start();
        try {
            // The server prints its serving line only after it has started, so reading that line
            // waits until polls can be answered.
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            assertTrue(line != null && line.contains("serving"), "stand-in did not start: " + line);

            var saved = new LinkedBlockingQueue<String>();
            var marks = new LinkedBlockingQueue<String>();
            var clipper = new AutoClipper((s, title, game, tag) -> saved.add(game + "|" + title));
            clipper.after = 0;
            clipper.onMarker = marks::add;
            var lol = new LeagueIntegration(clipper);
            // Poll as the app does until the baseline is in: a death added after it comes back as a marker.
            for (int id = 1; marks.isEmpty(); id++) {
                assertTrue(id < 30, "the stand-in never answered a poll");
                lol.poll();
                events.append(",{\"EventID\":" + id + ",\"EventName\":\"ChampionKill\",\"KillerName\":\"Zed\",\"VictimName\":\"Faker\"}");
                Files.writeString(feed, head + events + "]}}");
            }
            assertEquals("Death", marks.poll());

            // EventID 99 cannot clash with the ids 1 to 29 that the loop may have used.
            events.append(",{\"EventID\":99,\"EventName\":\"ChampionKill\",\"KillerName\":\"Faker\",\"VictimName\":\"Zed\"}");
            Files.writeString(feed, head + events + "]}}");
            lol.poll();
            assertEquals("League of Legends|Kill Zed", saved.poll(5, TimeUnit.SECONDS));
            // Exactly one clip: none of the deaths appended earlier may be saved as a clip.
            assertNull(saved.poll(500, TimeUnit.MILLISECONDS));
            clipper.shutdown();
        } finally {
            // The child process is killed even when an assertion fails, so it does not keep
            // holding its port.
            stub.destroy();
            stub.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
