package net.privirex.clips.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.privirex.clips.voice.VoskEngine;

/**
 * Spoken commands ("clip that", "start recording", ...) heard by Vosk on a small
 * grammar of the command phrases plus "[unk]" for everything else.
 */
public final class VoiceCommands implements AutoCloseable {

    /** A speech recognizer that hands on Vosk's JSON results. */
    public interface Engine extends AutoCloseable {
        /** Recognizes 16 kHz mono 16-bit PCM to its end. */
        void recognize(InputStream pcm, Consumer<String> results) throws Exception;

        /** Listens on a microphone (blank = the default one) until stopped. */
        void start(String micName, Consumer<String> results) throws Exception;

        void stop();

        boolean listening();

        @Override
        void close();
    }

    public enum Command { CLIP, RECORD_START, RECORD_STOP, MARKER }

    /** What the grammar listens for. */
    private static final Map<String, Command> PHRASES = new LinkedHashMap<>();
    static {
        PHRASES.put("clip that", Command.CLIP);
        PHRASES.put("save clip", Command.CLIP);
        PHRASES.put("start recording", Command.RECORD_START);
        PHRASES.put("stop recording", Command.RECORD_STOP);
        PHRASES.put("mark that", Command.MARKER);
    }
    /** [unk] words shorter than this (seconds) are breath and clicks, not talk. */
    private static final double NOISE_SECONDS = 0.2;

    private final Engine engine;

    public VoiceCommands(Path modelDir) throws IOException {
        List<String> grammar = new ArrayList<>(PHRASES.keySet());
        grammar.add("[unk]");
        engine = new VoskEngine(modelDir.toString(), new Gson().toJson(grammar));
    }

    /** Listens on the microphone and reports each command heard. */
    public void start(String mic, Consumer<Command> onCommand) throws Exception {
        engine.start(mic, json -> fire(json, onCommand));
    }

    /** Reports the commands spoken in 16 kHz mono 16-bit PCM. */
    public void recognize(InputStream pcm, Consumer<Command> onCommand) throws Exception {
        engine.recognize(pcm, json -> fire(json, onCommand));
    }

    private static void fire(String json, Consumer<Command> onCommand) {
        Command c = command(json);
        if (c != null) onCommand.accept(c);
    }

    /**
     * The command in one Vosk result, or null: its words, short [unk] noise dropped,
     * must be exactly one phrase, with no [unk] left. The small model often loses the
     * "that" of "clip that" / "mark that", or hears it as another word: those count.
     */
    static Command command(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        if (!o.has("result")) return null;
        List<String> words = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("result")) {
            JsonObject w = e.getAsJsonObject();
            String word = w.get("word").getAsString();
            if (word.equals("[unk]")) {
                if (w.get("end").getAsDouble() - w.get("start").getAsDouble() < NOISE_SECONDS) continue;
                return null;
            }
            words.add(word);
        }
        if (words.size() == 1 || words.size() == 2) {
            Command c = PHRASES.get(words.get(0) + " that");
            if (c != null) return c;
        }
        return PHRASES.get(String.join(" ", words));
    }

    /** The speech model: -Dclips.voskModel, else voice-model in the app folder. */
    public static Path modelDir() {
        String p = System.getProperty("clips.voskModel");
        return p != null ? Path.of(p) : Settings.appDir().resolve("voice-model");
    }

    public static boolean modelInstalled() {
        return Files.isRegularFile(modelDir().resolve("am").resolve("final.mdl"));
    }

    /** Whether the Vosk engine loads here (it has no native build for some machines). */
    public static boolean libsInstalled() {
        try {
            Class.forName("org.vosk.LibVosk", true, VoiceCommands.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The engine ships inside the app, so where it doesn't load there is nothing to fetch. */
    public static void downloadLibs(DoubleConsumer progress) throws IOException {
        throw new IOException("no speech engine for " + System.getProperty("os.name") + " on "
                + System.getProperty("os.arch"));
    }

    public static boolean ready() {
        return modelInstalled() && libsInstalled();
    }

    @Override
    public void close() {
        engine.close();
    }
}
