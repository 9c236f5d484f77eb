/*
 * Feeds Cs2Integration two game-state JSON frames and records the titles its AutoClipper is asked
 * to save. The second frame ends both the round and the match, and both clips must come out, the
 * round first.
 */
package net.privirex.clips.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class Cs2IntegrationTest {

    /**
     * round sets the round phase, map the map phase and ct the CT score; the player is on CT, the
     * team that wins the round.
     */
    private static String frame(String round, String map, int ct) {
        return "{\"provider\":{\"steamid\":\"7\"},\"player\":{\"steamid\":\"7\",\"team\":\"CT\"},"
                + "\"map\":{\"round\":1,\"phase\":\"" + map + "\",\"team_ct\":{\"score\":" + ct + "},\"team_t\":{\"score\":0}},"
                + "\"round\":{\"phase\":\"" + round + "\",\"win_team\":\"CT\"}}";
    }

    @Test
    void theLastRoundIsClippedBesideTheMatchWin() throws Exception {
        List<String> saved = new CopyOnWriteArrayList<>();
        AutoClipper clipper = new AutoClipper((sec, title, game, tag) -> saved.add(title));
        clipper.after = 1;
        Cs2Integration cs2 = new Cs2Integration(clipper, null);
        cs2.fullRounds = "all";
        cs2.handle(frame("live", "live", 12));
        // the winning round ends the match: round over and game over in one frame
        cs2.handle(frame("over", "gameover", 13));
        // Waits 2.5 s for the saves before shutdown stops the clipper.
        Thread.sleep(2500);
        clipper.shutdown();
        assertEquals(List.of("Round 1 · won", "Match win"), saved);
    }
}
