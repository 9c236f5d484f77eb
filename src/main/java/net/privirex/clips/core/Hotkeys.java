package net.privirex.clips.core;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System-wide hotkeys, heard while a game has the focus. Combos are written as in
 * Settings ("Alt+F10", "Ctrl+Shift+S"): modifiers first, then one key by its name.
 */
public final class Hotkeys implements NativeKeyListener {

    private static final int[] MODIFIERS = {
            NativeInputEvent.CTRL_MASK, NativeInputEvent.SHIFT_MASK,
            NativeInputEvent.ALT_MASK, NativeInputEvent.META_MASK};
    // Held here so the level set in start() outlives garbage collection.
    private static final Logger HOOK_LOG = Logger.getLogger(GlobalScreen.class.getPackage().getName());

    private record Combo(int modifiers, int key) {}

    private final Map<Combo, Runnable> bindings = new ConcurrentHashMap<>();
    private final Set<Integer> held = ConcurrentHashMap.newKeySet();
    private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hotkey");
        t.setDaemon(true);
        return t;
    });
    private boolean started;

    /** Registers the native hook once; false where global keys can't be heard (no display). */
    public synchronized boolean start() {
        if (started) return true;
        // Without a display the native library fails, and its X11 clean-up then ends the JVM with 1.
        if (GraphicsEnvironment.isHeadless()) return false;
        HOOK_LOG.setLevel(Level.OFF);
        HOOK_LOG.setUseParentHandlers(false);
        try {
            GlobalScreen.registerNativeHook();
            GlobalScreen.addNativeKeyListener(this);
            started = true;
        } catch (NativeHookException | LinkageError e) {
            System.err.println("[clips] hotkeys off: " + e.getMessage());
        }
        return started;
    }

    /** Runs the action when the combo is pressed. A blank or unreadable combo binds nothing. */
    public void bind(String combo, Runnable action) {
        Combo c = parse(combo);
        if (c != null) bindings.put(c, action);
    }

    public void clear() {
        bindings.clear();
    }

    public synchronized void stop() {
        if (!started) return;
        GlobalScreen.removeNativeKeyListener(this);
        try { GlobalScreen.unregisterNativeHook(); } catch (NativeHookException ignored) { }
        started = false;
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        // Held keys repeat; one press runs its action once.
        if (!held.add(e.getKeyCode())) return;
        int mods = 0;
        for (int m : MODIFIERS) if ((e.getModifiers() & m) != 0) mods |= m;
        Runnable action = bindings.get(new Combo(mods, e.getKeyCode()));
        if (action != null) runner.execute(action);
    }

    @Override
    public void nativeKeyReleased(NativeKeyEvent e) {
        held.remove(e.getKeyCode());
    }

    /** "Ctrl+Shift+S" to its modifiers and key code, or null when it can't be read. */
    private static Combo parse(String combo) {
        if (combo == null || combo.isBlank()) return null;
        String[] parts = combo.split("\\+");
        int mods = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i].trim().toLowerCase()) {
                case "ctrl" -> mods |= NativeInputEvent.CTRL_MASK;
                case "shift" -> mods |= NativeInputEvent.SHIFT_MASK;
                case "alt" -> mods |= NativeInputEvent.ALT_MASK;
                case "meta", "win", "cmd" -> mods |= NativeInputEvent.META_MASK;
                default -> { return null; }
            }
        }
        String key = parts[parts.length - 1].trim();
        for (Field f : NativeKeyEvent.class.getFields()) {
            if (!f.getName().startsWith("VC_") || f.getType() != int.class) continue;
            try {
                int code = f.getInt(null);
                if (NativeKeyEvent.getKeyText(code).equalsIgnoreCase(key)) return new Combo(mods, code);
            } catch (IllegalAccessException ignored) { }
        }
        return null;
    }
}
