/*
 * Stand-in for the app's backend: a small HTTP server on this machine (127.0.0.1) serving what the
 * app asks for from the files in stubs/backend/data. The serial-key check is a licence check and
 * always answers "not registered". Run it alone with: java -cp target/classes backend.BackendServer
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    public static final int PORT = 18765;

    private final HttpServer server;
    private final File dataDir;
    private final List<String> registeredApps;
    private final Map<String, String> users = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> failedDownloads = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.registeredApps = Files.readAllLines(new File(dataDir, "apps.txt").toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts the backend on PORT with the data beside this file, as the app's settings expect. */
    public static BackendServer start() throws IOException {
        return start(new File("stubs/backend/data"));
    }

    /** Starts the backend on PORT with the data of the given folder. */
    public static BackendServer start(File dataDir) throws IOException {
        BackendServer backend = new BackendServer(PORT, dataDir);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Method and address of each request received, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    /** The form of each failed-download report received. */
    public List<Map<String, String>> getFailedDownloads() {
        return new ArrayList<Map<String, String>>(failedDownloads);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT + "/");
    }

    private void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + exchange.getRequestURI());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }

        if (path.equals("/serialKey")) {
            reply(exchange, 200, "{\"registered\":\"false\"}");
        } else if (path.matches("/api/(products|calculator|inspiration)") && "GET".equals(method)) {
            replyWithDataFile(exchange, path.substring("/api/".length()) + ".json", params.get("lastUpdated"));
        } else if (path.startsWith("/images/") && "GET".equals(method)) {
            replyWithDataFile(exchange, path.substring(1), null);
        } else if (path.equals("/api/downloadFailed") && "POST".equals(method)) {
            failedDownloads.add(params);
            reply(exchange, 200, "true");
        } else if (path.equals("/feedback") && "POST".equals(method)) {
            boolean accepted = registeredApps.contains(params.get("appID")) && !isBlank(params.get("email"))
                    && !isBlank(params.get("feedback_text"));
            reply(exchange, 200, String.valueOf(accepted));
        } else if (path.equals("/users/registeredUsers/resetFromApp") && "POST".equals(method)) {
            boolean known = registeredApps.contains(params.get("appId"));
            reply(exchange, known ? 200 : 403, String.valueOf(known));
        } else if (path.equals("/users/register") && "POST".equals(method)) {
            boolean added = !isBlank(params.get("email")) && users.get(params.get("email")) == null;
            if (added) {
                users.put(params.get("email"), params.get("password"));
            }
            reply(exchange, 200, String.valueOf(added));
        } else if (path.equals("/users/login") && "POST".equals(method)) {
            String password = users.get(params.get("email"));
            reply(exchange, 200, String.valueOf(password != null && password.equals(params.get("password"))));
        } else if (path.equals("/users/reset") && "DELETE".equals(method)) {
            reply(exchange, 200, String.valueOf(users.remove(params.get("email")) != null));
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /** An empty body when the file has not changed since lastUpdated (seconds). */
    private void replyWithDataFile(HttpExchange exchange, String name, String lastUpdated) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            reply(exchange, 404, "not found");
        } else if (lastUpdated != null && file.lastModified() / 1000 <= Long.parseLong(lastUpdated)) {
            reply(exchange, 200, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
