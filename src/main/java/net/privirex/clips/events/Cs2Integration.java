package net.privirex.clips.events;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counter-Strike 2 Game State Integration. CS2 POSTs game state as JSON to a local
 * HTTP endpoint ({@code /gsi/cs2}), and each frame is passed to {@link #handle}.
 * We diff successive frames into events: kills / multikills, headshots, MVPs, deaths,
 * full rounds, match wins. {@link #install} writes the cfg-file integration so the user
 * doesn't have to edit Steam configs by hand.
 */
public final class Cs2Integration {

    public static final String GAME = "Counter-Strike 2";
    private final AutoClipper clipper;

    /** What triggers an automatic clip. */
    public volatile boolean kills       = true;   // clip every kill
    public volatile boolean headshotsOnly = false; // restrict clipping to headshots
    public volatile boolean multikills  = true;   // ACE, 4K, 3K
    public volatile boolean mvps        = true;   // end-of-round MVPs
    public volatile boolean wins        = true;   // match wins
    public volatile boolean deaths      = false;  // death plays (off by default)

    /** Optional shared secret from the cfg's {@code auth} block; when set, frames without it are rejected. */
    private final String token;

    /**
     * Full-round clipping: "off", "all" (every round, tagged won/lost), or any other
     * value to clip only rounds with kills. Uses CS2's round phase; the round clip
     * spans round-start → round-over.
     */
    public volatile String fullRounds = "off";

    // Previous-frame snapshot for diffing.
    private int health = -1;

    // Full-round tracking (CS2's round phase and kills in the current round).
    private long   roundStartWall;       // wall-clock ms at round start (round clip start)
    private String roundPhase = "";
    private int    killsThisRound;

    private int roundKills = -1, roundHs = -1, mvpCount = -1, roundNo = -1;
    private String lastMapPhase = "";

    public Cs2Integration(AutoClipper clipper, String token) { this.clipper = clipper; this.token = token; }

    /** Parse one GSI frame and route it to the clipper. Returns false for unparsable or unauthorized frames. */
    public synchronized boolean handle(String body) {
        JsonObject root;
        try { root = JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { return false; }
        // Auth: if a token is configured, the cfg's "auth" block must match — rejects any
        // other local process POSTing fake state.
        String tok = str(obj(root, "auth"), "token");
        if (token != null && !token.equals(tok)) return false;

        JsonObject player = obj(root, "player");
        JsonObject provider = obj(root, "provider");
        JsonObject map    = obj(root, "map");

        // Only track the local player (e.g. not a spectated one).
        String me = str(provider, "steamid"), who = str(player, "steamid");
        if (me != null && who != null && !me.equals(who)) return true;

        int round = map != null && map.has("round") ? map.get("round").getAsInt() : roundNo;
        JsonObject state = obj(player, "state");
        JsonObject stats = obj(player, "match_stats");

        // New round → reset per-round kill baseline.
        if (round != roundNo) { roundNo = round; roundKills = 0; roundHs = 0; }

        // ── Full rounds: bracket each round by its phase (requires the "round" GSI block).
        JsonObject rnd = obj(root, "round");
        String rp = str(rnd, "phase");
        if (rp != null && !rp.equals(roundPhase)) {
            if (rp.equals("live")) { roundStartWall = System.currentTimeMillis(); killsThisRound = 0; }
            if (rp.equals("over") && roundStartWall > 0 && !"off".equals(fullRounds)) {
                boolean always = fullRounds.equals("all");
                if (always || killsThisRound > 0) {
                    int secs = (int) Math.ceil((System.currentTimeMillis() - roundStartWall) / 1000.0) + 2;
                    String team = player != null ? str(player, "team") : null;
                    String result = (team != null && team.equals(str(rnd, "win_team"))) ? "won" : "lost";
                    clipper.clipSpan(GAME, "Round " + Math.max(1, roundNo) + " · " + result
                            + (killsThisRound > 0 ? " · " + killsThisRound + "K" : ""), "round", secs);
                }
            }
            roundPhase = rp;
        }

        if (state != null) {
            int k = num(state, "round_kills"), hs = num(state, "round_killhs");
            if (roundKills >= 0 && k > roundKills) killsThisRound += (k - roundKills);
            if (roundKills >= 0 && k > roundKills) {
                boolean headshot = hs > roundHs;
                boolean rounds = !"off".equals(fullRounds);
                if (k >= 5 && multikills)      { if (rounds) clipper.mark("ACE"); else clipper.event(GAME, "ACE", "ace", 5); }
                else if (k >= 3 && multikills) { if (rounds) clipper.mark(k + "K"); else clipper.event(GAME, k == 3 ? "3K" : "4K", k + "k", k); }
                else if (kills && (!headshotsOnly || headshot)) {
                    // Rounds on: a kill is just a marker (no separate clip).
                    if (rounds) clipper.mark(headshot ? "Headshot" : "Kill");
                    else clipper.event(GAME, headshot ? "Headshot" : "Kill", headshot ? "headshot" : "kill", headshot ? 2 : 1);
                }
            }
            roundKills = k; roundHs = hs;

            if (state.has("health")) {
                int hp = num(state, "health");
                if (health > 0 && hp == 0) { if (deaths) clipper.event(GAME, "Death", "death", 0); else clipper.mark("Death"); }
                health = hp;
            }
        }

        if (stats != null) {
            int m = num(stats, "mvps");
            if (mvpCount >= 0 && m > mvpCount && mvps) {
                if (!"off".equals(fullRounds)) clipper.mark("Round MVP"); else clipper.event(GAME, "Round MVP", "mvp", 3);
            }
            mvpCount = m;
        }

        String phase = str(map, "phase");
        if ("gameover".equals(phase) && !"gameover".equals(lastMapPhase) && wins && player != null) {
            String team = str(player, "team");
            int ct = num(obj(map, "team_ct"), "score"), t = num(obj(map, "team_t"), "score");
            boolean won = ("CT".equals(team) && ct > t) || ("T".equals(team) && t > ct);
            if (won) clipper.event(GAME, "Match win", "win", 6);
        }
        if (phase != null) lastMapPhase = phase;
        return true;
    }

    // ── helpers ──
    private static JsonObject obj(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null; }
    private static String str(JsonObject o, String k)     { return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null; }
    private static int num(JsonObject o, String k) { try { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; } }

    // ── one-click install ──

    /** The cfg-file content CS2 reads to know where to POST state. {@code token} authenticates frames. */
    public static String config(int port, String token) {
        return "\"Evade Clips\"\n{\n"
                + " \"uri\" \"http://127.0.0.1:" + port + "/gsi/cs2\"\n"
                + " \"timeout\" \"1.1\"\n \"buffer\" \"0.1\"\n \"throttle\" \"0.2\"\n \"heartbeat\" \"30\"\n"
                + " \"auth\" { \"token\" \"" + token + "\" }\n"
                + " \"data\"\n {\n"
                + "  \"provider\" \"1\"\n  \"map\" \"1\"\n  \"round\" \"1\"\n"
                + "  \"player_id\" \"1\"\n  \"player_state\" \"1\"\n  \"player_match_stats\" \"1\"\n"
                + " }\n}\n";
    }

    /** Candidate CS2 cfg folders, across Steam library folders. */
    public static List<Path> cfgFolders() {
        List<Path> roots = new ArrayList<>();
        String home = System.getProperty("user.home");
        for (String r : new String[]{"C:/Program Files (x86)/Steam", "C:/Program Files/Steam",
                home + "/.steam/steam", home + "/.local/share/Steam", home + "/Library/Application Support/Steam"})
            roots.add(Path.of(r));
        List<Path> libs = new ArrayList<>(roots);
        for (Path r : roots) {
            Path vdf = r.resolve("steamapps/libraryfolders.vdf");
            try {
                if (!Files.exists(vdf)) continue;
                Matcher m = Pattern.compile("\"path\"\\s+\"([^\"]+)\"").matcher(Files.readString(vdf, StandardCharsets.UTF_8));
                while (m.find()) libs.add(Path.of(m.group(1).replace("\\\\", "\\")));
            } catch (IOException ignored) {}
        }
        List<Path> out = new ArrayList<>();
        for (Path lib : libs) {
            Path cfg = lib.resolve("steamapps/common/Counter-Strike Global Offensive/game/csgo/cfg");
            if (Files.isDirectory(cfg) && !out.contains(cfg)) out.add(cfg);
        }
        return out;
    }

    /** Write the integration cfg into every detected CS2 install. Returns the count written. */
    public static int install(int port, String token) {
        int n = 0;
        for (Path cfg : cfgFolders()) {
            try {
                Files.writeString(cfg.resolve("gamestate_integration_evadeclips.cfg"), config(port, token), StandardCharsets.UTF_8);
                n++;
            } catch (IOException e) {
                System.err.println("[clips] couldn't write CS2 config in " + cfg + ": " + e.getMessage());
            }
        }
        return n;
    }
}
