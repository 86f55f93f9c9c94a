/*
 * Stand-in for the player's backend, which can't be had here: serves display data, queues remote
 * commands and takes health reports, on 127.0.0.1. JDK only; run from the project's root as
 *   java stubs/server/PlayerServer.java 8080
 * Displays are stubs/server/displays/<id>.json ({"code":…,"scene":…,"effect":…}); files to
 * download lie in stubs/server/files/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerServer {
    private static final Path ROOT = Path.of("stubs", "server").toAbsolutePath();

    record Command(String id, String name, String payload, long issuedAt, long expiresAt) {}

    /** Queued commands by display id; the server's one thread is the only one to touch them. */
    private static final Map<String, List<Command>> QUEUES = new HashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/display_data.php", exchange -> {
            Map<String, String> query = query(exchange);
            Path file = ROOT.resolve("displays").resolve(Integer.parseInt(query.getOrDefault("display_id", "0")) + ".json");
            Map<String, String> display = Files.isRegularFile(file) ? members(Files.readString(file)) : Map.of();
            boolean ok = display.containsKey("code") && text(display.get("code")).equals(query.get("code"));
            System.out.println("display data for " + query.get("display_id") + (ok ? ": sent" : ": refused"));
            json(exchange, ok ? "{\"ok\":true,\"scene\":" + display.getOrDefault("scene", "{}")
                    + ",\"effect\":" + display.getOrDefault("effect", "{}") + "}" : "{\"ok\":false}");
        });
        server.createContext("/queue", exchange -> {
            Map<String, String> query = query(exchange);
            long now = System.currentTimeMillis() / 1000;
            Command command = new Command("cmd-" + nextId++, query.getOrDefault("command", ""),
                    query.getOrDefault("payload", "{}"), now, now + 60);
            QUEUES.computeIfAbsent(query.getOrDefault("display_id", ""), id -> new ArrayList<>()).add(command);
            System.out.println("queued " + command);
            json(exchange, "{\"ok\":true,\"command_id\":\"" + command.id() + "\"}");
        });
        server.createContext("/display_remote_command.php", exchange -> {
            Map<String, String> query = query(exchange);
            String last = query.getOrDefault("last_command_id", "");
            long now = System.currentTimeMillis() / 1000;
            List<Command> queue = QUEUES.computeIfAbsent(query.getOrDefault("display_id", ""), id -> new ArrayList<>());
            if (queue.removeIf(command -> command.id().equals(last))) {
                System.out.println("command " + last + " reported " + query.get("last_command_status"));
            }
            queue.removeIf(command -> command.expiresAt() < now);
            Command next = queue.stream().filter(command -> !command.id().equals(last)).findFirst().orElse(null);
            json(exchange, next == null ? "{\"ok\":true,\"has_command\":false}"
                    : "{\"ok\":true,\"has_command\":true,\"command_id\":\"" + next.id() + "\",\"command\":"
                    + quote(next.name()) + ",\"payload\":" + next.payload() + ",\"issued_at\":" + next.issuedAt()
                    + ",\"expires_at\":" + next.expiresAt() + ",\"server_time\":" + now + "}");
        });
        server.createContext("/api/player_health.php", exchange -> {
            Map<String, String> report = members(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("health: display " + report.get("display_id") + (Boolean.parseBoolean(report.get("heartbeat"))
                    ? " heartbeat " + text(report.get("mode")) + "/" + text(report.get("state")) + " at " + report.get("position_ms") + " ms"
                    : " backlog"));
            List<String> accepted = new ArrayList<>();
            for (String event : items(report.getOrDefault("events", "[]"))) {
                Map<String, String> fields = members(event);
                System.out.println("  event " + text(fields.get("type")) + " " + fields.get("details"));
                accepted.add(fields.get("id"));
            }
            json(exchange, "{\"ok\":true,\"accepted\":[" + String.join(",", accepted) + "]}");
        });
        server.createContext("/files/", exchange -> {
            Path files = ROOT.resolve("files");
            Path file = files.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println("sending " + file.getFileName());
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        });
        server.start();
        System.out.println("Player backend stand-in on http://127.0.0.1:" + port);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The index just past the JSON value that starts at start. */
    private static int end(String json, int start) {
        char first = json.charAt(start);
        int index = start;
        if (first == '"') {
            for (index++; json.charAt(index) != '"'; index++) if (json.charAt(index) == '\\') index++;
            return index + 1;
        }
        if (first == '{' || first == '[') {
            int depth = 0;
            do {
                char c = json.charAt(index);
                if (c == '"') { index = end(json, index); continue; }
                if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
                index++;
            } while (depth > 0);
            return index;
        }
        while (index < json.length() && ",}] \t\r\n".indexOf(json.charAt(index)) < 0) index++;
        return index;
    }

    /** The raw values of an array, or the keys and raw values of an object in turn. */
    private static List<String> items(String json) {
        List<String> items = new ArrayList<>();
        json = json.trim();
        int index = 1;
        while (true) {
            while (Character.isWhitespace(json.charAt(index)) || json.charAt(index) == ',' || json.charAt(index) == ':') index++;
            if (json.charAt(index) == '}' || json.charAt(index) == ']') return items;
            int end = end(json, index);
            items.add(json.substring(index, end));
            index = end;
        }
    }

    private static Map<String, String> members(String json) {
        List<String> items = items(json);
        Map<String, String> members = new LinkedHashMap<>();
        for (int index = 0; index + 1 < items.size(); index += 2) members.put(text(items.get(index)), items.get(index + 1));
        return members;
    }

    /** A JSON string's text; escapes other than \" and \\ are not used by this server's data. */
    private static String text(String raw) {
        return raw == null || !raw.startsWith("\"") ? String.valueOf(raw)
                : raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
