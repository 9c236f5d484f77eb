package net.privirex.clips;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import net.privirex.clips.core.Ffmpeg;
import net.privirex.clips.core.Settings;
import net.privirex.clips.ui.App;
import net.privirex.clips.ui.MainWindow;
import net.privirex.clips.ui.Screenshots;
import net.privirex.clips.ui.Theme;
import net.privirex.clips.ui.Toast;

public final class ClipsApp {

    /** True if another instance answers on the control port; unless minimized, asks it to open its window. */
    static boolean alreadyRunning(int controlPort, boolean minimized) {
        try {
            HttpClient c = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(700)).build();
            HttpResponse<String> r = c.send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + controlPort + "/status"))
                            .timeout(Duration.ofSeconds(2)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200 || !r.body().contains("Evade Clips")) return false;
            if (!minimized) {
                c.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + controlPort + "/open"))
                                .POST(HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.discarding());
            }
            return true;
        } catch (Exception e) { return false; }   // nothing listening
    }

    /** Records where the app is installed: the EXE when launched natively, plus the jar and the java binary. */
    static void writeLocation() {
        try {
            String exe = System.getProperty("launch4j.exefile");          // launch4j sets this on the native EXE
            Path jar = Path.of(ClipsApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String javaBin = Path.of(System.getProperty("java.home"), "bin",
                    Ffmpeg.WINDOWS ? "javaw.exe" : "java").toString();
            var o = new JsonObject();
            if (exe != null) o.addProperty("exe", exe);
            o.addProperty("jar", jar.toString());
            o.addProperty("java", javaBin);
            Path f = Settings.appDir().resolve("location.json");
            Files.createDirectories(f.getParent());
            Files.writeString(f, o.toString());
        } catch (Exception e) { System.err.println("[clips] couldn't record install location: " + e.getMessage()); }
    }

    public static void main(String[] args) throws Exception {
        // --selftest [dir] / --sizetest [dir]: run the test suite and exit with its result.
        if (args.length > 0 && args[0].equals("--selftest")) {
            System.exit(SelfTest.run(Path.of(args.length > 1 ? args[1] : "build/selftest")));
        }
        if (args.length > 0 && args[0].equals("--sizetest")) {
            System.exit(SizeTest.run(Path.of(args.length > 1 ? args[1] : "build/sizetest")));
        }
        // Allow the UI to scale below 100%.
        System.setProperty("flatlaf.uiScale.allowScaleDown", "true");
        System.setProperty("sun.java2d.uiScale.enabled", "true");

        // Render screenshots into the given folder, then exit.
        if (args.length > 0 && args[0].equals("--screenshots")) {
            Theme.install();
            Screenshots.run(Path.of(args.length > 1 ? args[1] : "build/screenshots"));
            System.exit(0);
        }

        // --minimized starts without showing the main window.
        boolean minimized = Arrays.asList(args).contains("--minimized");

        // Run once: if another instance owns the control port, hand off to it and bow out.
        var settings = Settings.load();
        if (alreadyRunning(settings.controlPort, minimized)) System.exit(0);
        writeLocation();
        var app = new App(settings);

        // Build the Swing UI on the EDT, then bring the engine up off it.
        SwingUtilities.invokeAndWait(() -> {
            Theme.install();
            app.toast = new Toast();
            var w = new MainWindow(app);
            if (!minimized) w.setVisible(true);
        });
        new Thread(app::start, "startup").start();

        Runtime.getRuntime().addShutdownHook(new Thread(app::shutdown, "shutdown"));
    }
}
