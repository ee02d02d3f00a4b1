/*
 * Stand-in for the app's backend (https://learn.example/readerapi/ and the other *.example hosts the
 * app names): a small working replacement served over HTTPS on this machine. It keeps its state in
 * memory, seeded from stubs/backend-data.json, and computes every answer from the request and that
 * state. The JVM reaches it through a hosts file (-Djdk.net.hosts.file) that points those hosts at
 * 127.0.0.1, and trusts its key through -Djavax.net.ssl.trustStore (both made by
 * build/prepare-android.sh and set in pom.xml).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** One answer: an HTTP status code and a body. */
    public static final class Reply {
        final int status;
        final String body;
        /** Set for a binary answer (e.g. a picture), which is sent as is with its content type. */
        final byte[] bytes;
        final String contentType;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
            this.bytes = null;
            this.contentType = null;
        }

        Reply(int status, byte[] bytes, String contentType) {
            this.status = status;
            this.body = "";
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final HttpsServer server;
    private volatile BackendState state;

    private BackendServer(HttpsServer server) {
        this.server = server;
        reset();
    }

    /** Drops everything the requests changed: the state is seeded anew from the data file. */
    public void reset() {
        try {
            state = new BackendState(new JSONObject(new String(Files.readAllBytes(
                    Paths.get(System.getProperty("backend.data", "stubs/backend-data.json"))), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the backend data file", e);
        }
    }

    /** Starts the replacement on 127.0.0.1 (port 443 unless -Dbackend.port says otherwise). */
    public static BackendServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keyStore", "target/backend/backend.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("backend.port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendServer backend = new BackendServer(server);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return backend;
    }

    public BackendState state() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (contentType.startsWith("multipart/form-data") && contentType.contains("boundary=")) {
                params.putAll(parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)));
            }
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply = state.answer(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    path, params);
        } catch (JSONException | RuntimeException e) {
            reply = new Reply(500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] out = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType != null ? reply.contentType
                : reply.body.startsWith("{") || reply.body.startsWith("[") ? "application/json; charset=utf-8"
                : reply.body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The parts of a multipart/form-data body by their names; a file part's value holds its bytes as
     * ISO-8859-1 characters, so it turns back into its bytes with getBytes(ISO_8859_1), and its own name
     * is kept under "<name>.filename"; text parts and file names are read as UTF-8, as the app sends them.
     */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            String value = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (file.find()) {
                map.put(name.group(1), value);
                map.put(name.group(1) + ".filename", utf8(file.group(1)));
            } else {
                map.put(name.group(1), utf8(value));
            }
        }
        return map;
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
