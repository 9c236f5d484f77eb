package net.privirex.clips.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * League of Legends integration via Riot's Live Client Data API. While a match runs,
 * Riot exposes {@code https://127.0.0.1:2999/liveclientdata/allgamedata} (self-signed
 * cert) with an {@code events} array. We poll it, watch for new {@code EventID}s, and
 * clip the ones that involve the local player: kills (and your deaths), multikills,
 * aces, objective kills, and a win. No auth, no API key — purely local.
 */
public final class LeagueIntegration {

    public static final String GAME = "League of Legends";
    private final AutoClipper clipper;

    public volatile boolean kills = true, multikills = true, objectives = true, wins = true, deaths = false;

    private int lastEventId = -1;   // highest EventID already processed; -1 = not yet baselined
    private HttpClient http;

    public LeagueIntegration(AutoClipper clipper) { this.clipper = clipper; }

    /** One poll of the game's local API. No-op when no match is running. */
    public void poll() {
        try {
            if (http == null) http = client();
            HttpResponse<String> r = http.send(
                    HttpRequest.newBuilder(URI.create("https://127.0.0.1:2999/liveclientdata/allgamedata"))
                            .timeout(Duration.ofSeconds(2)).GET().build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() == 200) handle(r.body());
        } catch (Exception ignored) {}  // game not running → connection refused; that's normal
    }

    /**
     * Process one {@code allgamedata} snapshot. {@code synchronized} so concurrent
     * callers can't race the {@code lastEventId} baseline.
     */
    public synchronized void handle(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject active = root.has("activePlayer") ? root.getAsJsonObject("activePlayer") : new JsonObject();
        // Name forms that identify "me".
        String[] me = {str(active, "riotIdGameName"), str(active, "summonerName"), str(active, "riotId")};
        JsonArray events = root.has("events") && root.getAsJsonObject("events").has("Events")
                ? root.getAsJsonObject("events").getAsJsonArray("Events") : new JsonArray();

        boolean firstLook = lastEventId < 0;
        for (JsonElement el : events) {
            JsonObject e = el.getAsJsonObject();
            int id = e.has("EventID") ? e.get("EventID").getAsInt() : 0;
            if (id <= lastEventId) continue;
            lastEventId = id;
            if (firstLook) continue;   // baseline: never clip replays of events already in the feed

            String name = str(e, "EventName");
            if (name == null) continue;
            switch (name) {
                case "ChampionKill" -> {
                    if (kills && isMe(str(e, "KillerName"), me))
                        clipper.event(GAME, "Kill " + str(e, "VictimName"), "kill", 1);
                    else if (isMe(str(e, "VictimName"), me)) {
                        if (deaths) clipper.event(GAME, "Death", "death", 0);
                        else clipper.mark("Death");
                    }
                }
                case "Multikill" -> {
                    if (multikills && isMe(str(e, "KillerName"), me)) {
                        int k = e.has("KillStreak") ? e.get("KillStreak").getAsInt() : 2;
                        String[] names = {"", "", "Double kill", "Triple kill", "Quadra kill", "PENTAKILL"};
                        clipper.event(GAME, names[Math.min(5, Math.max(2, k))], k >= 5 ? "pentakill" : "multikill", 2 + k);
                    }
                }
                case "Ace" -> { if (multikills && isMe(str(e, "Acer"), me)) clipper.event(GAME, "Ace", "ace", 6); }
                case "DragonKill", "BaronKill", "HeraldKill", "HordeKill", "AtakhanKill" -> {
                    if (objectives && isMe(str(e, "KillerName"), me)) {
                        boolean stolen = "True".equalsIgnoreCase(str(e, "Stolen"));
                        String what = name.replace("Kill", "").replace("Horde", "Voidgrubs");
                        clipper.event(GAME, stolen ? what + " steal" : what, stolen ? "steal" : "objective", stolen ? 7 : 2);
                    }
                }
                case "GameEnd" -> { if (wins && "Win".equalsIgnoreCase(str(e, "Result"))) clipper.event(GAME, "Victory", "win", 8); }
                default -> {}
            }
        }
    }

    /** Forget the baseline so the next poll re-learns the current event id. */
    public synchronized void reset() { lastEventId = -1; }

    // ── helpers ──
    /** True when {@code name} matches any of my name forms ({@code name}, {@code name#tag}). */
    static boolean isMe(String name, String[] me) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        for (String m : me) {
            if (m == null || m.isBlank()) continue;
            String mine = m.toLowerCase(Locale.ROOT);
            if (n.equals(mine) || n.equals(mine.split("#")[0])) return true;
        }
        return false;
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** The API serves a self-signed cert on loopback; trust it so we can read localhost. */
    private static HttpClient client() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(1))
                .proxy(HttpClient.Builder.NO_PROXY).build();
    }
}
