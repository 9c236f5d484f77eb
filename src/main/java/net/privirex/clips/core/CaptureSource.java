/*
 * Turns the recording settings into ffmpeg input arguments, a filter graph and the expected output
 * frame size. build adds the video input first, so it is input 0, then any audio inputs as inputs
 * 1, 2 and so on, and finally joins a video chain and one resampling chain per audio track into a
 * single graph. Screen grabbing goes through screenInput, which picks ddagrab, gdigrab,
 * avfoundation or x11grab depending on the platform. The device helpers read ffmpeg or pactl
 * output, so they need a working ffmpeg, or pactl on Linux.
 */
package net.privirex.clips.core;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the ffmpeg input + filter graph for the configured capture source. The video stream is always
 * labelled {@code [v]} and every audio track {@code [a0], [a1] …}; each audio leg is run through
 * {@code aresample=48000:async=1000} and converted to stereo.
 */
public final class CaptureSource {
    private CaptureSource() {}

    /**
     * Cached result of the ddagrab probe; null means it has not run yet, and it is only written
     * inside the synchronized hasDdagrab.
     */
    private static Boolean ddagrab;

    public record Inputs(
            /** Ready to splice between the global args and the output args. */
            List<String> args,
            String filterComplex,
            List<String> audioLabels,
            /** Track titles, index-aligned with {@link #audioLabels}. */
            List<String> audioTitles,
            int outW,
            int outH) {
        public boolean hasAudio() { return !audioLabels.isEmpty(); }
        public int audioTracks() { return audioLabels.size(); }
    }

    /** Every monitor in physical pixels (logical bounds scaled by the display transform). */
    public static List<Rectangle> monitors() {
        // Each rectangle is the logical bounds times the display scale, for example 1280x720 at
        // scale 1.5 becomes 1920x1080.
        List<Rectangle> out = new ArrayList<>();
        try {
            for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                Rectangle r = d.getDefaultConfiguration().getBounds();
                double sx = d.getDefaultConfiguration().getDefaultTransform().getScaleX();
                double sy = d.getDefaultConfiguration().getDefaultTransform().getScaleY();
                out.add(new Rectangle((int) Math.round(r.x * sx), (int) Math.round(r.y * sy),
                        (int) Math.round(r.width * sx), (int) Math.round(r.height * sy)));
            }
        } catch (Exception ignored) {}
        // Falls back to a single 1920x1080 screen at the origin, so callers can always index the
        // first element.
        if (out.isEmpty()) out.add(new Rectangle(0, 0, 1920, 1080));
        return out;
    }

    @SuppressWarnings("ReassignedVariable")
    public static Inputs build(Settings s) {
        List<String> pre = new ArrayList<>();
        int fps = s.fps;
        List<Rectangle> mons = monitors();
        // Clamps the configured monitor index into range: 5 with two monitors selects index 1, and
        // a negative value selects 0.
        Rectangle mon = mons.get(Math.max(0, Math.min(mons.size() - 1, s.monitor)));

        // ---- video input ----
        String cropExpr = null;
        int srcH;
        // A resolution of 1080 or more gives 1920x1080 test frames; anything lower, including 0,
        // gives 1280x720.
        int testH = s.resolution >= 1080 ? 1080 : 720;
        int testW = testH == 1080 ? 1920 : 1280;

        switch (s.source) {
            case "test", "test-noise", "test-calm", "test-bursts" -> {
                String size = testW + "x" + testH;
                String gen = s.source.equals("test-calm")
                        ? "gradients=s=" + size + ":r=" + fps + ":speed=0.01:n=3"
                        : "testsrc2=s=" + size + ":r=" + fps + (s.source.equals("test-noise") ? ",noise=alls=60:allf=t+u" : "");
                // -re makes ffmpeg read the synthetic source at its native frame rate, so it runs
                // at the pace of a live capture.
                pre.addAll(List.of("-re", "-f", "lavfi", "-i", gen));
                srcH = testH;
            }
            case "region" -> {
                // Width and height are rounded down to even and kept at least 2, for example 1281
                // becomes 1280 and 1 becomes 2.
                int rx = s.regionX, ry = s.regionY, rw = even(s.regionW), rh = even(s.regionH);
                Rectangle area = new Rectangle(rx, ry, rw, rh);
                screenInput(pre, s, area, fps, null);
                // On macOS screenInput records all of screen 0 and ignores the area, so the region
                // is cut out here in the filter graph instead.
                if (Ffmpeg.MAC) cropExpr = "crop=" + rw + ":" + rh + ":" + rx + ":" + ry;
                srcH = rh;
            }
            case "window" -> {
                if (Ffmpeg.WINDOWS) {
                    pre.addAll(List.of("-f", "gdigrab", "-framerate", String.valueOf(fps),
                            "-draw_mouse", s.captureCursor ? "1" : "0", "-i", "title=" + s.windowTitle));
                    // A height of 0 means unknown: it forces the scale step when a resolution is
                    // set, and outH then falls back to the monitor height.
                    srcH = 0; // unknown window height
                    cropExpr = "crop=trunc(iw/2)*2:trunc(ih/2)*2"; // windows have no fixed size
                } else {
                    screenInput(pre, s, mon, fps, s.monitor); // best effort off Windows
                    srcH = mon.height;
                }
            }
            default -> {
                screenInput(pre, s, mon, fps, s.monitor);
                srcH = mon.height;
            }
        }

        // ---- video chain ----
        List<String> vch = new ArrayList<>();
        // This matches the one case where screenInput picks ddagrab: Windows, a monitor source,
        // and a successful probe. The region and window sources pass no screen index, or use
        // gdigrab directly.
        if (Ffmpeg.WINDOWS && !s.source.startsWith("test") && !s.source.equals("window")
                && !s.source.equals("region") && hasDdagrab()) {
            vch.add("hwdownload,format=bgra"); // ddagrab stays on the GPU until downloaded
        }
        if (cropExpr != null) vch.add(cropExpr);
        // Scales only to shrink the image or when the height is unknown. Source 1440 with
        // resolution 1080 gives scale=-2:1080, and -2 keeps the aspect ratio with an even width;
        // source 720 is left unscaled.
        if (s.resolution > 0 && (srcH == 0 || srcH > s.resolution)) {
            vch.add("scale=-2:" + s.resolution + ":flags=bilinear");
        }
        vch.add("format=yuv420p");
        // The video chain reads [0:v] because the video input is always the first -i added to pre.
        StringBuilder fg = new StringBuilder("[0:v]" + String.join(",", vch) + "[v]");

        // ---- audio ----
        List<String[]> legs = new ArrayList<>(); // {input-sel, title, chain}
        // The index moves only when an input is really added, so each selector matches where its
        // -i sits in pre.
        int inputIdx = 1;
        if (s.source.startsWith("test")) {
            // Pink noise whose volume jumps to 20 from second 5 to 5.7 of every 8-second cycle.
            // The escaped commas keep the expression inside a single filter option.
            String game = s.source.equals("test-bursts")
                    ? "anoisesrc=a=0.02:c=pink:r=48000,volume='if(between(mod(t\\,8)\\,5\\,5.7)\\,20\\,1)':eval=frame"
                    : "sine=frequency=440:sample_rate=48000";
            if (s.recordSystemAudio) {
                pre.addAll(List.of("-f", "lavfi", "-i", game));
                legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Game", ""});
            }
            if (s.recordMic) {
                pre.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=220:sample_rate=48000"));
                legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Mic",
                        "volume=" + Library.fmt(s.micVolume) + ","});
            }
            if (s.recordVoice) {
                pre.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=660:sample_rate=48000"));
                legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Voice chat", ""});
            }
        } else {
            if (s.recordSystemAudio) {
                // A blank device falls back to auto-detection; a null result skips the track.
                // Voice chat has no default and is recorded only when a device is set.
                String dev = s.systemAudioDevice.isBlank() ? defaultSystemAudio() : s.systemAudioDevice;
                if (dev != null && audioInput(pre, dev)) legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Game", ""});
            }
            if (s.recordMic) {
                String dev = s.micDevice.isBlank() ? defaultMic() : s.micDevice;
                if (dev != null && audioInput(pre, dev)) legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Mic",
                        "volume=" + Library.fmt(s.micVolume) + ","});
            }
            if (s.recordVoice && !s.voiceDevice.isBlank() && audioInput(pre, s.voiceDevice)) {
                legs.add(new String[]{"[" + (inputIdx++) + ":a]", "Voice chat", ""});
            }
        }

        String afmt = "aresample=48000:async=1000,aformat=channel_layouts=stereo";
        List<String> labels = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < legs.size(); i++) {
            String[] leg = legs.get(i);
            // If system audio was skipped, the mic comes from [1:a], for example
            // ";[1:a]volume=…,aresample=48000:async=1000,aformat=channel_layouts=stereo[a0]". The
            // track label counts legs, not input indexes.
            fg.append(";").append(leg[0]).append(leg[2]).append(afmt).append("[a").append(i).append("]");
            labels.add("[a" + i + "]");
            titles.add(leg[1]);
        }

        // A 2560x1440 monitor with resolution 1080 gives round(2560*1080/1440)=1920 by 1080. A
        // Windows window capture reports the selected monitor's size because its height is
        // unknown.
        int outW = s.source.startsWith("test") ? testW : (s.source.equals("region") ? even(s.regionW) : mon.width);
        int outH = srcH > 0 ? srcH : mon.height;
        if (s.resolution > 0 && outH > s.resolution) {
            outW = (int) Math.round(outW * ((double) s.resolution / outH));
            outH = s.resolution;
        }
        return new Inputs(pre, fg.toString(), labels, titles, outW, outH);
    }

    private static void screenInput(List<String> pre, Settings s, Rectangle area, int fps, Integer screen) {
        String fr = String.valueOf(fps);
        if (Ffmpeg.WINDOWS) {
            // ddagrab is used only when a monitor index is given. Otherwise gdigrab grabs the
            // desktop at the area's offset, with even dimensions.
            if (screen != null && hasDdagrab()) {
                pre.addAll(List.of("-f", "lavfi", "-i",
                        "ddagrab=output_idx=" + screen + ":framerate=" + fr
                                + ":draw_mouse=" + (s.captureCursor ? 1 : 0)));
            } else {
                pre.addAll(List.of("-f", "gdigrab", "-framerate", fr,
                        "-draw_mouse", s.captureCursor ? "1" : "0",
                        "-offset_x", String.valueOf(area.x), "-offset_y", String.valueOf(area.y),
                        "-video_size", even(area.width) + "x" + even(area.height), "-i", "desktop"));
            }
        } else if (Ffmpeg.MAC) {
            // avfoundation names the screen device by index; ":none" selects no audio device on
            // that input.
            int scr = screen == null ? 0 : screen;
            pre.addAll(List.of("-f", "avfoundation", "-framerate", fr,
                    "-capture_cursor", s.captureCursor ? "1" : "0", "-pixel_format", "uyvy422",
                    "-i", "Capture screen " + scr + ":none"));
        } else {
            String display = System.getenv("DISPLAY");
            // Without a DISPLAY variable, the first X display ":0" is assumed, and the grab origin
            // is given as "+x,y".
            if (display == null || display.isBlank()) display = ":0";
            pre.addAll(List.of("-f", "x11grab", "-framerate", fr, "-draw_mouse", s.captureCursor ? "1" : "0",
                    "-video_size", even(area.width) + "x" + even(area.height),
                    "-i", display + "+" + area.x + "," + area.y));
        }
    }

    private static boolean audioInput(List<String> pre, String dev) {
        if (Ffmpeg.WINDOWS) {
            // dshow takes the device by name after "audio=", while avfoundation takes the device
            // index after a colon.
            pre.addAll(List.of("-f", "dshow", "-audio_buffer_size", "50", "-i", "audio=" + dev));
        } else if (Ffmpeg.MAC) {
            pre.addAll(List.of("-f", "avfoundation", "-i", ":" + dev));
        } else {
            pre.addAll(List.of("-f", "pulse", "-fragment_size", "1024", "-i", dev));
        }
        return true;
    }

    private static int even(int v) {
        // Drops the odd pixel: 1081 becomes 1080. Results below 2, from 1 or from negative input,
        // become 2.
        return Math.max(2, v - (v % 2));
    }

    static synchronized boolean hasDdagrab() {
        if (ddagrab == null) {
            // Off Windows this short-circuits to false without starting ffmpeg. On Windows it
            // checks whether ddagrab appears in ffmpeg's filter list.
            ddagrab = Ffmpeg.WINDOWS && Ffmpeg.capture(
                    List.of(Ffmpeg.ffmpeg(), "-hide_banner", "-filters"), 10L).contains("ddagrab");
        }
        return ddagrab;
    }

    // ---- device enumeration -------------------------------------------

    /** Name → ffmpeg device id, in display order. */
    public static Map<String, String> audioDevices() {
        Map<String, String> out = new LinkedHashMap<>();
        if (!Ffmpeg.available()) return out;
        if (Ffmpeg.WINDOWS) {
            String o = Ffmpeg.capture(List.of(Ffmpeg.ffmpeg(), "-hide_banner", "-list_devices",
                    "true", "-f", "dshow", "-i", "dummy"), 10L);
            // dshow lists each device as a quoted name followed by "(audio)"; that name is used as
            // both the label and the id.
            Matcher m = Pattern.compile("\"([^\"]+)\"\\s*\\(audio\\)").matcher(o);
            while (m.find()) out.put(m.group(1), m.group(1));
        } else if (Ffmpeg.MAC) {
            String o = Ffmpeg.capture(List.of(Ffmpeg.ffmpeg(), "-hide_banner", "-f", "avfoundation",
                    "-list_devices", "true", "-i", ""), 10L);
            // Only entries after the audio devices heading are read, and each "[n] name" line maps
            // the name to its index n.
            int at = o.indexOf("audio devices");
            if (at >= 0) {
                Matcher m = Pattern.compile("\\[(\\d+)] (.+)").matcher(o.substring(at));
                while (m.find()) out.put(m.group(2).trim(), m.group(1));
            }
        } else {
            String o = Ffmpeg.capture(List.of("pactl", "list", "short", "sources"), 5L);
            for (String l : o.split("\n")) {
                String[] p = l.split("\t");
                // pactl short output is tab-separated with the source name in the second column;
                // names ending in ".monitor" capture playback, so they are labelled desktop audio.
                if (p.length > 1) out.put((p[1].endsWith(".monitor") ? "Desktop audio: " : "Mic: ") + p[1], p[1]);
            }
            if (out.isEmpty()) {
                out.put("Desktop audio (default)", "@DEFAULT_MONITOR@");
                out.put("Microphone (default)", "default");
            }
        }
        return out;
    }

    /** The device that carries speaker audio, or null when nothing suitable is installed. */
    public static String defaultSystemAudio() {
        // On Linux this returns the PulseAudio default monitor source without listing devices.
        if (!Ffmpeg.WINDOWS && !Ffmpeg.MAC) return "@DEFAULT_MONITOR@";
        for (Map.Entry<String, String> e : audioDevices().entrySet()) {
            String n = e.getKey().toLowerCase(Locale.ROOT);
            // Matches known loopback or virtual cable names on the lowercased label; the first
            // match in listing order wins.
            if (n.contains("stereo mix") || n.contains("what u hear") || n.contains("virtual-audio-capturer")
                    || n.contains("cable output") || n.contains("blackhole") || n.contains("loopback")
                    || n.contains("wave out")) {
                return e.getValue();
            }
        }
        return null;
    }

    public static String defaultMic() {
        if (!Ffmpeg.WINDOWS && !Ffmpeg.MAC) return "default";
        for (Map.Entry<String, String> e : audioDevices().entrySet()) {
            String n = e.getKey().toLowerCase(Locale.ROOT);
            // The "mic" check also covers "microphone"; if nothing matches, the first listed
            // device is used, which lists the devices a second time.
            if ((n.contains("microphone") || n.contains("mic"))) return e.getValue();
        }
        Collection<String> all = audioDevices().values();
        return all.isEmpty() ? null : all.iterator().next();
    }
}
