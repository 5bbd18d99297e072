// Station stand-in: a plain-JDK HTTPS server on 127.0.0.1:443 in place of the station's hosts, which do not exist
// here (stubs/hosts points their names at this machine; stubs/station.p12 is its key and the app's trust store).
// Run from the project's root: java stubs/StationServer.java DATA_DIR [KEYSTORE, default stubs/station.p12]
// GET https://HOST/PATH answers DATA_DIR/HOST/PATH, read at each request. POST https://app.example/api/nova stands
// in for NOVA's AI answer service, which is not rebuilt: its answer is worked out from the question it gets and
// from the now-playing file in DATA_DIR.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

class StationServer {
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]).toAbsolutePath();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/station.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StationServer::handle);
        server.start();
        System.out.println("station stand-in serving " + data + " on 127.0.0.1:443");
    }

    static void handle(HttpExchange x) throws IOException {
        try (x) {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("POST") && path.equals("/api/nova")) {
                String question = field(new String(x.getRequestBody().readAllBytes(), UTF_8), "question");
                send(x, 200, "application/json", ("{\"answer\":\"" + escape(answer(question)) + "\"}").getBytes(UTF_8));
                return;
            }
            Path file = data.resolve(host + path).normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                send(x, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
            String type = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html" : "application/json";
            send(x, 200, type, Files.readAllBytes(file));
        }
    }

    // NOVA's answer: the question's words that name the track on air lead to it; any other question is taken up
    // as asked
    static String answer(String question) throws IOException {
        if (question == null || question.isBlank()) return "Ask me something about the music.";
        Path now = data.resolve("radio.example/metadata/now");
        String json = Files.exists(now) ? Files.readString(now) : "";
        String artist = field(json, "artist"), title = field(json, "title");
        String lower = question.toLowerCase();
        if (artist != null && (lower.contains("playing") || lower.contains(artist.toLowerCase()))) {
            return "On air now: " + artist + " with " + title + ". You asked: " + question.trim();
        }
        return "You asked: " + question.trim() + " - NOVA will tell you more about that on air.";
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    // The string value of one field of a flat JSON object, or null
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
