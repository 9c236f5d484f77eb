/*
 * Stand-in for the game's local Live Client Data API, which only a running match
 * serves and which can't run here. It serves GET /liveclientdata/allgamedata over
 * HTTPS on 127.0.0.1 (port 2999 unless given) with a self-signed certificate made
 * by keytool into a temp keystore, answering each request with the current contents
 * of the feed file: append events to the file and the next poll sees them.
 *
 * Run (JDK only): java stubs/league-client/LeagueClient.java FEED.json [PORT]
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LeagueClient {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java LeagueClient.java FEED.json [PORT]");
            System.exit(2);
        }
        Path feed = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2999;

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/liveclientdata/allgamedata", ex -> {
            try (ex) {
                byte[] body = Files.readAllBytes(feed);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            } catch (Exception e) {
                System.err.println("[league-client] " + e);
            }
        });
        server.start();
        System.out.println("[league-client] serving " + feed + " on https://127.0.0.1:" + port
                + "/liveclientdata/allgamedata");
    }

    /** A TLS context with a fresh self-signed certificate for 127.0.0.1, made by keytool. */
    private static SSLContext selfSigned() throws Exception {
        char[] pass = "league-stand-in".toCharArray();
        Path dir = Files.createTempDirectory("league-client");
        Path store = dir.resolve("keystore.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "league", "-keyalg", "EC",
                "-validity", "365", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + log);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, pass); }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
