/*
 * Stand-in for the app's two HTTPS backends, api.backend.example and api.config-service.example,
 * which can't be had here. It serves on 127.0.0.1:443 with the self-signed certificate that the
 * build makes (target/backend.p12); stubs/backend/hosts points both names at it. It answers from
 * the data files in stubs/backend/data and keeps the bodies posted to the device and report
 * endpoints for tests and the start to read.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static final String DATA = "stubs/backend/data/";
    private static final char[] PASSWORD = "backend".toCharArray();
    private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    /**
     * Starts the server unless it runs already; Robolectric may load this class again in another
     * sandbox, where the port is taken by the first one.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/backend.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The bodies posted to the path since the server started, oldest first.
     */
    public static List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] request : RECEIVED) {
            if (request[0].equals(path)) {
                bodies.add(request[1]);
            }
        }
        return bodies;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = null;
        try {
            switch (host + path) {
                case "api.config-service.example/auth/endpoint_url.php":
                    answer = byId("config.json", query);
                    break;
                case "api.backend.example/auth/login_conf.php":
                    answer = byId("login_conf.json", query);
                    break;
                case "api.backend.example/external/domain.php":
                    JSONObject domains = data("domains.json").optJSONObject(query.get("id"));
                    if (domains != null) {
                        JSONArray hosts = domains.optJSONArray(query.get("type"));
                        answer = (hosts == null ? new JSONArray() : hosts).toString();
                    }
                    break;
                case "api.backend.example/external/mime-loginidngoal.php":
                    answer = login(body).toString();
                    break;
                case "api.backend.example/external/mime_device.php":
                case "api.backend.example/report_web.php":
                    RECEIVED.add(new String[]{path, body});
                    answer = "{\"success\":\"true\"}";
                    break;
            }
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "Not Found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject data(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA + file)), StandardCharsets.UTF_8));
    }

    private static String byId(String file, Map<String, String> query) throws IOException, JSONException {
        JSONObject entry = data(file).optJSONObject(String.valueOf(query.get("id")));
        return entry == null ? null : entry.toString();
    }

    /**
     * Checks the app's code and the Base64 username and password against users.json.
     */
    private static JSONObject login(String body) throws IOException, JSONException {
        JSONObject users = data("users.json");
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String username = decode(request.optString("usid"));
        String password = decode(request.optString("paid"));
        JSONObject answer = new JSONObject();
        if (users.getString("code").equals(request.optString("code"))
                && password.equals(users.getJSONObject("users").optString(username, null))) {
            answer.put("success", "true");
            answer.put("data", new JSONObject().put("username", username));
        } else {
            answer.put("success", "false");
            answer.put("msg", "Nama pengguna atau kata sandi salah");
        }
        return answer;
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
