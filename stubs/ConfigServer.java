/*
 * Stand-in for the SDK's config server, for tests and the example: the real server can't be had.
 * Run: java stubs/ConfigServer.java <port>   (listens on 127.0.0.1, reads stubs/data beside it)
 *   POST /api/services/Accessibility/Configuration/AppGetAll  body {appId, timestamp, ver, token}:
 *        the token must be the hex SHA-1 of appId + private key + timestamp (data/apps.properties),
 *        then it answers data/config.json as the result, else 401.
 *   GET  /api/services/Accessibility/Configuration/GetSites: data/sites.json as the result.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigServer {
    private static final String API = "/api/services/Accessibility/Configuration/";

    public static void main(String[] args) throws Exception {
        Path data = Path.of(System.getProperty("stub.data", "stubs/data"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(API + "AppGetAll", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Properties apps = new Properties();
            try (FileReader reader = new FileReader(data.resolve("apps.properties").toFile(), StandardCharsets.UTF_8)) {
                apps.load(reader);
            }
            String appId = field(body, "appId");
            String priKey = appId == null ? null : apps.getProperty(appId);
            if (!"POST".equals(exchange.getRequestMethod()) || priKey == null
                    || !sha1(appId + priKey + field(body, "timestamp")).equals(field(body, "token"))) {
                answer(exchange, 401, "{\"success\":false,\"result\":null}");
                return;
            }
            answer(exchange, 200, "{\"success\":true,\"result\":" + Files.readString(data.resolve("config.json")) + "}");
        });
        server.createContext(API + "GetSites", exchange ->
                answer(exchange, 200, "{\"success\":true,\"result\":" + Files.readString(data.resolve("sites.json")) + "}"));
        server.start();
        System.out.println("config server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * A top-level string or number field of the flat JSON request body.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
