/*
 * Feeds VoiceCommands.command hand-built recognizer results and checks the Command each phrase
 * gives, or null. Each word carries start and end times, so the cases test timing as well as
 * wording: the same words can fire a command or nothing depending on when they start and what
 * follows.
 */
package net.privirex.clips.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VoiceCommandsTest {

    /** A Vosk result with words of {word, start, end}. */
    private static String result(Object... w) {
        // Takes flat triples of word, start and end; for ("clip", 0.1, 0.4, "that", 0.4, 0.7) it
        // builds two result entries with conf 1.0 and the text "clip that".
        StringBuilder words = new StringBuilder(), text = new StringBuilder();
        for (int i = 0; i < w.length; i += 3) {
            if (i > 0) { words.append(','); text.append(' '); }
            words.append("{\"conf\":1.0,\"start\":").append(w[i + 1]).append(",\"end\":").append(w[i + 2])
                    .append(",\"word\":\"").append(w[i]).append("\"}");
            text.append(w[i]);
        }
        return "{\"result\":[" + words + "],\"text\":\"" + text + "\"}";
    }

    @Test
    void eachPhraseFiresItsCommand() {
        assertEquals(VoiceCommands.Command.CLIP, VoiceCommands.command(result("clip", 0.1, 0.4, "that", 0.4, 0.7)));
        assertEquals(VoiceCommands.Command.CLIP, VoiceCommands.command(result("save", 0.1, 0.4, "clip", 0.4, 0.9)));
        assertEquals(VoiceCommands.Command.RECORD_START,
                VoiceCommands.command(result("start", 0.0, 0.4, "recording", 0.4, 1.1)));
        // A click before the phrase is dropped.
        assertEquals(VoiceCommands.Command.RECORD_STOP,
                VoiceCommands.command(result("[unk]", 0.0, 0.06, "stop", 0.06, 0.4, "recording", 0.4, 1.1)));
        // "that" lost, or heard as another word.
        assertEquals(VoiceCommands.Command.MARKER, VoiceCommands.command(result("mark", 0.1, 0.4)));
        // A second word other than "that" still reads as CLIP, not as MARKER.
        assertEquals(VoiceCommands.Command.CLIP, VoiceCommands.command(result("clip", 0.1, 0.4, "mark", 0.4, 0.8)));
    }

    @Test
    void talkAndSilenceFireNothing() {
        // The same opening word as in a command, but starting at 0.4 s and trailing into unknown
        // speech, must fire nothing.
        assertNull(VoiceCommands.command(result("clip", 0.4, 0.8, "[unk]", 0.8, 1.4)));
        assertNull(VoiceCommands.command(result("start", 0.3, 0.8, "[unk]", 1.0, 1.5)));
        // A lone "stop" fires nothing, while "stop recording" above gives RECORD_STOP.
        assertNull(VoiceCommands.command(result("stop", 0.1, 0.4)));
        // A transcript with no result array and empty text gives null rather than failing.
        assertNull(VoiceCommands.command("{\"text\":\"\"}"));
    }
}
