/*
 * Turns 16 kHz 16-bit mono PCM into recognizer result strings, either from a given stream
 * (recognize) or from a microphone on a daemon thread (start). Both paths build a new recognizer
 * on the shared model and pass the result of each completed utterance to the consumer; the stream
 * path also passes the final result at end of input. stop only clears a flag that the mic thread
 * checks between reads, and close then releases the model.
 */
package net.privirex.clips.voice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.privirex.clips.core.VoiceCommands;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Vosk speech recognition. The model loads once and is shared; each
 * recognition pass gets a fresh recognizer with the engine's grammar.
 */
public final class VoskEngine implements VoiceCommands.Engine {

    /**
     * Sample rate used by both the mic format and the recognizer.
     */
    private static final float RATE = 16000f;
    private final Model model;
    private final String grammar;
    private volatile boolean running;
    /** The thread that listens now; one left over from before a stop/start leaves the flag alone. */
    private volatile Thread listener;

    public VoskEngine(String modelDir, String grammar) throws IOException {
        LibVosk.setLogLevel(LogLevel.WARNINGS);
        this.model = new Model(modelDir);
        this.grammar = grammar;
    }

    private Recognizer recognizer() throws IOException {
        Recognizer r = new Recognizer(model, RATE, grammar);
        r.setWords(true);
        return r;
    }

    @Override
    public void recognize(InputStream pcm, Consumer<String> results) throws Exception {
        try (Recognizer r = recognizer()) {
            // 3200 bytes is 1600 samples, 0.1 s of 16 kHz 16-bit mono audio.
            byte[] buf = new byte[3200];
            int n;
            while ((n = pcm.read(buf)) > 0) {
                // acceptWaveForm returns true when an utterance is complete, and only then is a
                // result emitted.
                if (r.acceptWaveForm(buf, n)) results.accept(r.getResult());
            }
            results.accept(r.getFinalResult());
        }
    }

    @Override
    public synchronized void start(String micName, Consumer<String> results) throws Exception {
        // A second start while listening is ignored, even with a different mic name.
        if (running) return;
        AudioFormat fmt = new AudioFormat(RATE, 16, 1, true, false);
        TargetDataLine line = openMic(fmt, micName);
        line.start();
        running = true;
        Thread t = new Thread(() -> {
            try (Recognizer r = recognizer()) {
                byte[] buf = new byte[3200];
                // Checking the thread identity makes a thread left from an earlier start exit once
                // a newer one has replaced it.
                while (running && listener == Thread.currentThread()) {
                    // A read blocks until audio arrives, so stop takes effect after at most one
                    // chunk.
                    int n = line.read(buf, 0, buf.length);
                    if (n <= 0) continue;
                    if (r.acceptWaveForm(buf, n)) results.accept(r.getResult());
                }
            } catch (Exception e) {
                System.err.println("[clips] voice commands stopped: " + e.getMessage());
            } finally {
                line.stop();
                line.close();
                // Only the current listener clears running, so an older thread exiting cannot
                // switch off a newer session.
                if (listener == Thread.currentThread()) running = false;
            }
        }, "voice-commands");
        t.setDaemon(true);
        listener = t;
        t.start();
    }

    private static TargetDataLine openMic(AudioFormat fmt, String micName) throws Exception {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
        // Matching is a case-insensitive substring test, e.g. "usb" matches "USB Audio Device".
        // The first matching mixer that supports the format wins; otherwise the system default
        // line is used.
        if (micName != null && !micName.isBlank()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (mi.getName().toLowerCase(Locale.ROOT)
                        .contains(micName.toLowerCase(Locale.ROOT))) {
                    Mixer m = AudioSystem.getMixer(mi);
                    if (m.isLineSupported(info)) {
                        TargetDataLine l = (TargetDataLine) m.getLine(info);
                        l.open(fmt);
                        return l;
                    }
                }
            }
        }
        TargetDataLine l = (TargetDataLine) AudioSystem.getLine(info);
        l.open(fmt);
        return l;
    }

    @Override
    public synchronized void stop() {
        // The line is not closed here; the mic thread stops and closes it in its finally block
        // once it sees the flag.
        running = false;
    }

    @Override
    public boolean listening() {
        return running;
    }

    @Override
    public void close() {
        stop();
        model.close();
    }
}
