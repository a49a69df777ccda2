/*
 * Stand-in for the remote WebDriver hub. The real hub starts browsers on remote machines; this one
 * starts none. It listens on 127.0.0.1 at the port given and answers the WebDriver calls that the
 * example makes: a new session (printed with the capabilities it received), navigate, current URL
 * and delete; any other command answers a null value. It uses Jackson from the agent jar:
 *
 *   java -cp target/javaagent.jar stubs/Hub.java 4445
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Hub {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern COMMAND = Pattern.compile(".*/session(?:/([^/]+)(/.*)?)?");
    private static final Map<String, String> currentUrls = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Hub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Hub stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/wd/hub");
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            Map<String, Object> body = bytes.length > 0 ? JSON.readValue(bytes, Map.class) : Map.of();
            Matcher command = COMMAND.matcher(exchange.getRequestURI().getPath());
            String method = exchange.getRequestMethod();
            if (!command.matches()) {
                respond(exchange, 404, error("unknown command", exchange.getRequestURI().getPath()));
            } else if (command.group(1) == null && method.equals("POST")) {
                newSession(exchange, body);
            } else if (command.group(2) == null && method.equals("DELETE")) {
                currentUrls.remove(command.group(1));
                respond(exchange, 200, null);
            } else if ("/url".equals(command.group(2)) && method.equals("POST")) {
                currentUrls.put(command.group(1), String.valueOf(body.get("url")));
                respond(exchange, 200, null);
            } else if ("/url".equals(command.group(2))) {
                respond(exchange, 200, currentUrls.get(command.group(1)));
            } else {
                respond(exchange, 200, null);
            }
        }
    }

    /** Takes W3C capabilities (alwaysMatch with the first firstMatch) or legacy desiredCapabilities. */
    @SuppressWarnings("unchecked")
    private static void newSession(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Map<String, Object> capabilities = new HashMap<>();
        Map<String, Object> w3c = (Map<String, Object>) body.getOrDefault("capabilities", Map.of());
        capabilities.putAll((Map<String, Object>) w3c.getOrDefault("alwaysMatch", Map.of()));
        List<Map<String, Object>> firstMatch = (List<Map<String, Object>>) w3c.getOrDefault("firstMatch", List.of());
        // Only the first firstMatch entry is merged over alwaysMatch, whereas W3C capability
        // processing tries each entry in turn against what the remote end offers.
        if (!firstMatch.isEmpty()) capabilities.putAll(firstMatch.get(0));
        if (capabilities.isEmpty()) capabilities.putAll((Map<String, Object>) body.getOrDefault("desiredCapabilities", Map.of()));

        Map<String, Object> options = (Map<String, Object>) capabilities.getOrDefault("bstack:options", Map.of());
        boolean w3cAccount = options.get("userName") != null && options.get("accessKey") != null;
        boolean legacyAccount = capabilities.get("browserstack.user") != null && capabilities.get("browserstack.key") != null;
        if (!w3cAccount && !legacyAccount) {
            respond(exchange, 500, error("session not created", "No account in the capabilities"));
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        currentUrls.put(sessionId, "about:blank");
        System.out.println("Session " + sessionId + " " + JSON.writeValueAsString(capabilities));
        respond(exchange, 200, Map.of("sessionId", sessionId, "capabilities", capabilities));
    }

    private static Map<String, Object> error(String error, String message) {
        return Map.of("error", error, "message", message, "stacktrace", "");
    }

    private static void respond(HttpExchange exchange, int status, Object value) throws IOException {
        Map<String, Object> answer = new HashMap<>();
        answer.put("value", value);
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
