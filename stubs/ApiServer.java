// Stand-in for the player's API server, for trying the bundled page in a browser. Not the real
// service: pairings live in memory, and the posters are the image files of one folder.
// Start: java stubs/ApiServer.java <port> <posters folder>   (from the project's root)
// TV side:    POST /api/pair, GET /api/manifest (Authorization: Bearer <token>),
//             GET /api/posters/<file>, and the allowlisted files of src/main/assets/player/ at /.
// Phone side: POST /api/pair/<code> with the screen's name as the body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ApiServer {
    private static final Path PLAYER = Path.of("src/main/assets/player");
    private static final SecureRandom RANDOM = new SecureRandom();
    // Code shown on the TV -> token the TV polls with, and token -> screen name once claimed.
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> screens = new ConcurrentHashMap<>();
    private static Path posters;
    private static List<String> allowlist;

    public static void main(String[] args) throws IOException {
        posters = Path.of(args[1]);
        allowlist = Files.readAllLines(PLAYER.resolve("allowlist.txt"));
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("Player at http://127.0.0.1:" + args[0] + "/player.php");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(method) && path.equals("/api/pair")) {
            String token = hex(32);
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            codes.put(code, token);
            send(exchange, 200, "application/json",
                    "{\"code\":\"" + code + "\",\"token\":\"" + token + "\"}");
        } else if ("POST".equals(method) && path.startsWith("/api/pair/")) {
            String token = codes.remove(path.substring("/api/pair/".length()));
            if (token == null) {
                send(exchange, 404, "text/plain", "Unknown code");
                return;
            }
            String screen = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8).trim();
            screens.put(token, screen.isEmpty() ? "Screen" : screen);
            send(exchange, 200, "text/plain", "Paired");
        } else if ("GET".equals(method) && path.equals("/api/manifest")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            String screen = screens.get(token);
            if (screen != null) {
                send(exchange, 200, "application/json", "{\"screen\":" + quote(screen)
                        + ",\"posters\":[" + posterUrls() + "]}");
            } else {
                send(exchange, codes.containsValue(token) ? 202 : 401, "application/json",
                        "{}");
            }
        } else if ("GET".equals(method) && path.startsWith("/api/posters/")) {
            // Posters may be cached, so the page can still show them while the API is down.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
            file(exchange, posters, path.substring("/api/posters/".length()));
        } else if ("GET".equals(method) && allowlist.contains(path.substring(1))) {
            exchange.getResponseHeaders().set("Content-Security-Policy", "default-src 'self'; "
                    + "script-src 'self'; style-src 'self' 'unsafe-inline'; "
                    + "img-src 'self' data: blob:; connect-src 'self'; font-src 'self'; "
                    + "object-src 'none'; base-uri 'none'; frame-src 'none'");
            file(exchange, PLAYER, path.substring(1));
        } else {
            send(exchange, 403, "text/plain", "Blocked");
        }
    }

    private static String posterUrls() throws IOException {
        try (Stream<Path> files = Files.list(posters)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString()).sorted()
                    .map(name -> quote("/api/posters/" + name))
                    .collect(Collectors.joining(","));
        }
    }

    private static void file(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (name.contains("/") || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String type = name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".webp") ? "image/webp"
                : name.endsWith(".svg") ? "image/svg+xml" : "text/html; charset=utf-8";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) text.append(String.format("%02x", b));
        return text.toString();
    }
}
