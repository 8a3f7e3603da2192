/*
 * Stand-in of the bug-report SDK's report server, for runs and tests on this machine. It answers
 * the calls that AuthApi and ShakeApi make: the client-credentials token, the app registration,
 * file and log uploads, reports, and the app's colours (REPORT_HIGHLIGHT_COLOR, by default
 * #1E6BB8). What it receives is kept under the data directory; every
 * call but the token call needs a token that this server issued.
 *
 * Start: java stubs/report-server/ReportServer.java [port] [data directory]
 * (defaults 8090 and target/report-server). The accepted client id and secret come from the
 * environment variables REPORT_CLIENT_ID and REPORT_CLIENT_SECRET, by default the values in
 * src/main/AndroidManifest.xml.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {

    private final String clientId;
    private final String clientSecret;
    private final Path dataDir;
    private final int port;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();

    ReportServer(int port, Path dataDir, String clientId, String clientSecret) {
        this.port = port;
        this.dataDir = dataDir;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "target/report-server");
        String id = System.getenv().getOrDefault("REPORT_CLIENT_ID", "redmine-android");
        String secret = System.getenv().getOrDefault("REPORT_CLIENT_SECRET", "local-report-secret");
        new ReportServer(port, dataDir, id, secret).start();
    }

    void start() throws IOException {
        for (String dir : new String[]{"files", "logs", "reports", "apps"}) {
            Files.createDirectories(dataDir.resolve(dir));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        server.start();
        System.out.println("report server on http://127.0.0.1:" + port + "/, data in " + dataDir.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + path + " (" + body.length + " bytes)");

        boolean branding = path.equals("/api/1.0/white_labeling");
        if (!"POST".equals(method) && !(branding && "GET".equals(method))) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (path.equals("/auth/oauth2/token")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            if ("client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
                    && clientSecret.equals(form.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\"}");
            } else {
                send(exchange, 401, "{\"error\":\"invalid_client\"}");
            }
        } else if (!tokens.contains(bearer(exchange))) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (branding) {
            send(exchange, 200, "{\"highlighted_text_color\":\""
                    + System.getenv().getOrDefault("REPORT_HIGHLIGHT_COLOR", "#1E6BB8") + "\"}");
        } else if (path.equals("/api/1.0/issue_tracking/apps")) {
            keep("apps", "app", ".json", body);
            send(exchange, 200, "{}");
        } else if (path.startsWith("/api/1.0/issue_tracking/apps/")) {
            keep("reports", path.substring(path.lastIndexOf('/') + 1) + "-report", ".json", body);
            send(exchange, 200, "{}");
        } else if (path.equals("/api/1.0/files") || path.equals("/api/1.0/files/crash_report")) {
            Part part = firstPart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (part == null) {
                send(exchange, 400, "{\"error\":\"no file part\"}");
                return;
            }
            boolean log = path.endsWith("crash_report");
            String name = keep(log ? "logs" : "files", "", "-" + part.fileName, part.content);
            send(exchange, 200, "{\"url\":\"http://127.0.0.1:" + port + "/" + (log ? "logs" : "files") + "/" + name + "\"}");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String keep(String dir, String prefix, String suffix, byte[] content) throws IOException {
        String name = prefix + counter.incrementAndGet() + suffix.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(dataDir.resolve(dir).resolve(name), content, StandardOpenOption.CREATE_NEW);
        return name;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static final class Part {
        final String fileName;
        final byte[] content;

        Part(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    /**
     * The first part of a multipart/form-data body that carries a file name.
     */
    private static Part firstPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("filename=\"");
            if (nameAt >= 0) {
                String fileName = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headersEnd + 4, next - headersEnd - 4);
                return new Part(fileName, content.toByteArray());
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
