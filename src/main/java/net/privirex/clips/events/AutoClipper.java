package net.privirex.clips.events;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Turns game events into clips. Every event arms a trailing timer; when the timer
 * expires, we save a clip reaching back roughly as long as the burst of events lasted
 * (a triple kill clips the whole triple) — so a single event clips ~{@code before}
 * seconds and a 5-kill ace clips far more. Events close together coalesce into one clip.
 */
public final class AutoClipper {

    public interface Sink { void save(int seconds, String title, String game, String tag) throws Exception; }

    private final Sink sink;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "auto-clipper"); t.setDaemon(true); return t;
    });

    public volatile int before = 20;   // seconds of lead-in before the first event
    public volatile int after  = 4;    // seconds of wrap-up after the last event
    /** Called with the title on every event marker. */
    public volatile Consumer<String> onMarker = t -> {};
    public void mark(String title) { onMarker.accept(title); }

    private final List<String> titles = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private int    priority = -1;
    private String best     = "";
    private String game;
    private long   first;
    private ScheduledFuture<?> pending;

    public AutoClipper(Sink sink) { this.sink = sink; }

    /** Record an event; one clip covering the whole burst is saved once things go quiet. */
    public synchronized void event(String game, String title, String tag, int priority) {
        onMarker.accept(title);
        if (titles.isEmpty()) first = System.currentTimeMillis();
        this.game = game;
        titles.add(title);
        if (tag != null && !tag.isBlank() && !tags.contains(tag)) tags.add(tag);
        if (priority >= this.priority) { this.priority = priority; best = title; }
        if (pending != null) pending.cancel(false);
        pending = timer.schedule(this::flush, Math.max(0, after) * 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Clip a known span ending now (plus the wrap-up), discarding any collected burst.
     * Used for full-round clips, where the length is known rather than estimated
     * from the event burst.
     */
    public synchronized void clipSpan(String game, String title, String tag, int seconds) {
        onMarker.accept(title);
        titles.clear(); tags.clear(); priority = -1;
        if (pending != null) pending.cancel(false);
        pending = null;  // the round clip is a task of its own: a later event must not cancel it
        timer.schedule(() -> {
            try { sink.save(Math.min(600, seconds + Math.max(0, after)), title, game, tag); }
            catch (Exception e) { System.err.println("[clips] round clip failed: " + e.getMessage()); }
        }, Math.max(0, after) * 1000L, TimeUnit.MILLISECONDS);
    }

    /** Save the clip for the events collected so far (also runs on timer expiry). */
    public void flush() {
        final int seconds; final String title; final String g; final String t;
        synchronized (this) {
            if (titles.isEmpty()) return;
            long span = (System.currentTimeMillis() - first) / 1000;
            seconds = (int) Math.min(600, before + span);  // lead-in + the event burst length
            title = best;
            g = game;
            t = String.join(",", tags);
            titles.clear(); tags.clear(); priority = -1; if (pending != null) pending.cancel(false); pending = null;
        }
        try { sink.save(seconds, title, g, t); }
        catch (Exception e) { System.err.println("[clips] auto clip failed: " + e.getMessage()); }
    }

    public void shutdown() { timer.shutdownNow(); }
}
