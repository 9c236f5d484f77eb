package net.privirex.clips.core;
// SKELETON: to be written (issue 6)
public final class Hotkeys {
    public boolean start() { throw new UnsupportedOperationException(); }
    public void bind(String combo, Runnable action) { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
    public void stop() { throw new UnsupportedOperationException(); }
}
