package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's servers (not rebuilt here), on port 443 of this machine; the JVM's hosts file
 * (target/hosts, made by prepare.sh) points the names the code fixes here, and its certificate is
 * the test JVM's trust store. It answers from the requests: the remote config, the core bundle
 * zipped from stubs/host/bundle, a character per privateID with a new session per login, resume
 * and submit, and the debug-info collector. Every request is recorded.
 */
public class GameServer
{
    public static final String CONFIG_HOST = "config-host.example";
    public static final String GAME_HOST = "game-server.example";

    private final HttpsServer server;
    private final Map<String, Integer> characters = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private JSONObject loginExtras = new JSONObject();
    private String loginReply = null;
    private byte[] bundleZip = null;

    public GameServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(GAME_HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Fields added to every login answer, e.g. launchAction, enabledFeatures, gdprWithdrawn. */
    public synchronized void setLoginExtras(JSONObject extras) {
        loginExtras = extras;
    }

    /** A login answer given as it is instead of the character (e.g. an error text); null ends it. */
    public synchronized void setLoginReply(String reply) {
        loginReply = reply;
    }

    /** An alert the server holds for the player, handed out by the next submit. */
    public synchronized void queueAlert(JSONObject alert) {
        alerts.add(alert);
    }

    /** The core bundle served as it is; null serves the files of stubs/host/bundle zipped. */
    public synchronized void setBundleZip(byte[] zip) {
        bundleZip = zip;
    }

    /** Every request so far, as "METHOD host path body", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) { requests.add(exchange.getRequestMethod() + " " + host + " " + exchange.getRequestURI() + " " + body); }
        try {
            byte[] answer = answer(host, path, body);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] answer(String host, String path, String body) throws Exception {
        if (host.equals(CONFIG_HOST) && path.equals("/casino.json")) {
            return new JSONObject().put("slotzilla", new JSONObject().put("host", GAME_HOST)).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/slotzilla/assets/getLatestSAKitCoreBundle/")) {
            return bundleZip != null ? bundleZip : zip(Paths.get("stubs/host/bundle"));
        }
        if (path.startsWith("/slotzilla/characters/tryLogin/new.")) {
            if (loginReply != null) return loginReply.getBytes(StandardCharsets.UTF_8);
            JSONObject login = new JSONObject(form(body).get("data"));
            String privateID = login.get("privateID").toString();
            Integer characterID = characters.get(privateID);
            if (characterID == null) characters.put(privateID, characterID = 1000 + characters.size());
            JSONObject reply = new JSONObject(loginExtras.toString())
                .put("characterID", characterID)
                .put("privateID", privateID)
                .put("sessionID", UUID.randomUUID().toString())
                .put("handle", login.optString("handle"));
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/slotzilla/characters/resume/")) {
            return new JSONObject().put("resumed", new JSONObject(form(body).get("data")).opt("characterID")).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/slotzilla/submit")) {
            JSONObject reply = new JSONObject().put("alerts", new JSONArray(alerts));
            alerts.clear();
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (path.startsWith("/android_market/collectDebugInfo/")) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) fields.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
